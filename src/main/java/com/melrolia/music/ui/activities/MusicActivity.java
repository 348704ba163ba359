package com.melrolia.music.ui.activities;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;

import com.melrolia.music.MediaPlaybackService;
import com.melrolia.music.MusicDialogFragment;

public class MusicActivity extends Activity {
    /**
     * The foreground flag is true only between onResume and onPause, so these two overrides must
     * stay paired.
     */
    @Override
    protected void onPause() {
        super.onPause();
        MediaPlaybackService.setMusicForeground(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MediaPlaybackService.setMusicForeground(true);
    }

    public void showSelectRingtoneType(long audioId) {
        Bundle arguments = new Bundle();
        arguments.putLong("track_id", audioId);
        DialogFragment selectDialog = MusicDialogFragment.newInstance(2, arguments);
        selectDialog.show(getFragmentManager(), "select");
    }

}
