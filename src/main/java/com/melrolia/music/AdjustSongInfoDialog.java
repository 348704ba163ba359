/*
 * Shows a dialog with three edit fields for song, artist and album, prefilled from the arguments
 * bundle, and writes the edited values back as tags through MusicUtils.modifyMp3Tag. newInstance
 * packs the audio id, names and url into the arguments. onCreateDialog reads them into fields,
 * inflates the layout and wires the buttons. The positive button rejects an empty field with a
 * toast, and otherwise sends MSG_MODIFY_MP3TAG to mHandler, which checks the context and fields
 * again before the write and confirms it with a toast. The context sits in a static field shared
 * by all instances.
 */
package com.melrolia.music;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.melrolia.music.utls.MusicLog;

public class AdjustSongInfoDialog extends DialogFragment {
    public static final String KEY_AUDIO_ID = "audio_id";

    private static final String KEY_URL = "url";
    public static final String KEY_SONG_NAME = "song_name";
    public static final String KEY_ARTIST_NAME = "artist_name";
    public static final String KEY_ALBUM_NAME = "album_name";

    /**
     * Used only between the positive button and handleMessage.
     */
    private static final int MSG_MODIFY_MP3TAG = 1;

    /**
     * Filled in onCreateDialog from the arguments and read later by handleMessage when the tags
     * are written.
     */
    private long mAudioId;
    private String mUrl;

    private static final String TAG = "AdjustSongInfoDialog";

    private EditText mAlbumNameEt;
    private EditText mArtistNameEt;
    private EditText mSongNameEt;

    /**
     * Built without a Looper argument, so it is bound to the looper of the thread that creates the
     * fragment, and the tag write in handleMessage runs on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
            case MSG_MODIFY_MP3TAG:
                MusicLog.i(TAG, "MSG_MODIFY_MP3TAG");
                // The context or the edit fields can be null if the view was not built. In that
                // case it logs and skips the write.
                if ((mContext == null) || (mSongNameEt == null) || (mAlbumNameEt == null)
                        || (mArtistNameEt == null) || (mSongNameEt.getText() == null)
                        || (mAlbumNameEt.getText() == null) || (mArtistNameEt.getText() == null)) {
                    // Logs every checked value in one line, so it shows which of them was missing.
                    MusicLog.e(TAG,
                            "MSG_MODIFY_MP3TAG,somethings wrong mContext:" + mContext
                                    + " mSongNameEt:" + mSongNameEt + " mAlbumNameEt:"
                                    + mAlbumNameEt + " mArtistNameEt:" + mArtistNameEt
                                    + " mSongNameEt.getText():" + mSongNameEt.getText()
                                    + " mAlbumNameEt.getText():" + mAlbumNameEt.getText()
                                    + " mArtistNameEt.getText():" + mArtistNameEt.getText());
                    break;
                }

                // Passes the application context, the id and url from the arguments, and the
                // current text of each field as it is when the message is handled.
                MusicUtils.modifyMp3Tag(mContext.getApplicationContext(), mAudioId, mUrl,
                        mSongNameEt.getText().toString(), mAlbumNameEt.getText().toString(),
                        mArtistNameEt.getText().toString());
                // Shown only after modifyMp3Tag returns, as confirmation of the write.
                Toast.makeText(mContext, R.string.edit_manually_finish, Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
            }
        }
    };
    /**
     * This is static, so every instance uses the application context from the latest newInstance
     * or onCreateDialog call. It is not stored in the arguments bundle.
     */
    private static Context mContext;

    /**
     * audio_id is unboxed by putLong, so it must not be null. context is also dereferenced here.
     */
    public static AdjustSongInfoDialog newInstance(Context context, Long audio_id, String songName,
            String artistName, String albumName, String url) {
        AdjustSongInfoDialog adjustSongInfoDialog = new AdjustSongInfoDialog();
        Bundle args = new Bundle();
        args.putLong(KEY_AUDIO_ID, audio_id);
        args.putString(KEY_SONG_NAME, songName);
        args.putString(KEY_ARTIST_NAME, artistName);
        args.putString(KEY_ALBUM_NAME, albumName);
        args.putString(KEY_URL, url);
        adjustSongInfoDialog.setArguments(args);
        // Overwrites the static context for every instance, not just this one.
        mContext = context.getApplicationContext();

        return adjustSongInfoDialog;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        Bundle params = getArguments();
        String songName = params.getString(KEY_SONG_NAME);
        String artistName = params.getString(KEY_ARTIST_NAME);
        String albumName = params.getString(KEY_ALBUM_NAME);
        mAudioId = params.getLong(KEY_AUDIO_ID);
        mUrl = params.getString(KEY_URL);
        // Sets the static context again whenever the dialog is built, so it is refreshed when the
        // fragment is recreated without a call to newInstance.
        mContext = getActivity().getApplicationContext();

        LayoutInflater factory = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        final View adjustDialog = factory.inflate(R.layout.adjust_songinfo_dialog, null);
        mSongNameEt = (EditText) adjustDialog.findViewById(R.id.adjust_song_name);
        mArtistNameEt = (EditText) adjustDialog.findViewById(R.id.adjust_artist_name);
        mAlbumNameEt = (EditText) adjustDialog.findViewById(R.id.adjust_album_name);

        // A null argument leaves that field blank, and the positive button then refuses to save
        // until the user fills it in.
        if (songName != null) {
            mSongNameEt.setText(songName);
        }
        if (artistName != null) {
            mArtistNameEt.setText(artistName);
        }
        if (albumName != null) {
            mAlbumNameEt.setText(albumName);
        }
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.edit_manually)
                .setView(adjustDialog)
                .setPositiveButton(R.string.delete_confirm_button_text, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int whichButton) {
                        // Checks song, then artist, then album, and only the first empty one gets
                        // a toast. For example, with song "A" and artist and album empty, only the
                        // artist message appears and nothing is written. AlertDialog closes on a
                        // button click either way.
                        if (mSongNameEt.getText().toString().equals("")) {
                            Toast.makeText(mContext, R.string.songname_is_not_empty,
                                    Toast.LENGTH_SHORT).show();
                        } else if (mArtistNameEt.getText().toString().equals("")) {
                            Toast.makeText(mContext, R.string.artistname_is_not_empty,
                                    Toast.LENGTH_SHORT).show();
                        } else if (mAlbumNameEt.getText().toString().equals("")) {
                            Toast.makeText(mContext, R.string.albumname_is_not_empty,
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            // The write is handed to the handler rather than done inside the click
                            // listener.
                            mHandler.sendEmptyMessage(MSG_MODIFY_MP3TAG);
                        }
                    }
                }).setNegativeButton(R.string.cancel, null).create();
    }
}
