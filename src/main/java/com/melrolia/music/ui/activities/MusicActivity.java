/*
 * Tells MediaPlaybackService whether this screen is in front, setting the flag true in onResume
 * and false in onPause, and opens per-track dialogs and the cut screen. Each dialog method wraps
 * the track id in a Bundle and shows a MusicDialogFragment picked by its type code. The cut screen
 * gets the id as the "audioid" extra of an explicit intent.
 */
package com.melrolia.music.ui.activities;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;

import com.melrolia.music.CutActivity;
import com.melrolia.music.MediaPlaybackService;
import com.melrolia.music.MusicDialogFragment;

public class MusicActivity extends Activity {
    @Override
    protected void onPause() {
        super.onPause();
        // This is paired with onResume, so the flag is true only while this activity is resumed.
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
        // Both ringtone dialogs use the fragment tag "select" and differ only in type code: 2
        // here, 3 in showAsRingtoneType.
        DialogFragment selectDialog = MusicDialogFragment.newInstance(2, arguments);
        selectDialog.show(getFragmentManager(), "select");
    }

    public void showAddToPlaylistDialog(long audioid) {
        Bundle arguments = new Bundle();
        // The add dialog gets a long array, here holding just this track, unlike the single long
        // the ringtone dialogs get.
        arguments.putLongArray("track_id", new long[] {
            audioid
        });
        DialogFragment addDialog = MusicDialogFragment.newInstance(1, arguments);
        addDialog.show(getFragmentManager(), "add");
    }

    public void showAsRingtoneType(long audioId) {
        Bundle arguments = new Bundle();
        arguments.putLong("track_id", audioId);
        DialogFragment selectDialog = MusicDialogFragment.newInstance(3, arguments);
        selectDialog.show(getFragmentManager(), "select");
    }

    public void showCutActivity(long audioId) {
        Intent intent = new Intent();
        intent.putExtra("audioid", audioId);
        intent.setClass(this, CutActivity.class);
        startActivity(intent);
    }
}
