/*
 * Asks for confirmation before deleting a list of tracks by id, with the count text passed to
 * newInstance shown in the prompt. On confirm it starts a DeleteThread, which calls
 * MusicUtils.deleteTracks off the UI thread and sends message 0 to the caller's handler. The
 * thread then posts to the main looper a plural toast with the number deleted and a change
 * notification for the media content URI. Cancel pops the fragment back stack at once. The
 * caller's handler and the latest thread are kept in static fields shared by all instances.
 */
package com.melrolia.music;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class DeleteSongsDialog extends DialogFragment {
    public static final String KEY_SONG_ID_LIST = "songid_list";

    public static final String KEY_SONG_NUMBER = "songid_numbert";

    /**
     * Replaced by every newInstance call and passed to each new DeleteThread.
     */
    private static Handler mHandler;

    public static DeleteSongsDialog newInstance(Context context, long[] songlist, String number,
            Handler handler) {
        DeleteSongsDialog deleteSongsDialog = new DeleteSongsDialog();
        Bundle args = new Bundle();
        args.putLongArray(KEY_SONG_ID_LIST, songlist);
        args.putString(KEY_SONG_NUMBER, number);
        deleteSongsDialog.setArguments(args);
        mHandler = handler;

        return deleteSongsDialog;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        Bundle params = getArguments();
        LayoutInflater factory = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        final View deleteSongsDialog = factory.inflate(R.layout.delete_songs_dialog, null);
        TextView promote = (TextView) deleteSongsDialog.findViewById(R.id.promot);
        final long[] songlist = params.getLongArray(KEY_SONG_ID_LIST);
        String number = params.getString(KEY_SONG_NUMBER);
        // The count text is the caller's string, formatted into the prompt as it is and not
        // derived from songlist.
        String text = getString(R.string.delete_songs_desc, number);
        promote.setText(text);
        return new AlertDialog.Builder(getActivity())
                .setView(deleteSongsDialog)
                .setPositiveButton(R.string.delete_confirm_button_text, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int whichButton) {
                        // If the fragment is no longer attached, the click does nothing and no
                        // tracks are deleted.
                        if (getActivity() != null) {
                            // The application context outlives the activity, and the thread keeps
                            // using it after the dialog is gone.
                            mDeleteThread = new DeleteThread(getActivity().getApplicationContext(),
                                    songlist, mHandler);
                            mDeleteThread.start();
                        }
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int whichButton) {
                        getFragmentManager().popBackStackImmediate();
                    }
                }).create();
    }

    /**
     * Inner class, so each thread also holds a reference to its dialog instance.
     */
    class DeleteThread extends Thread {

        private long[] mSonglist;
        private Context mContext;
        private Handler mHandler;

        public DeleteThread(Context context, long[] songlist, Handler handler) {
            mSonglist = songlist;
            mContext = context;
            mHandler = handler;
        }

        @Override
        public void run() {
            // The dialog may already be detached here, so use the context handed in
            MusicUtils
                    .deleteTracks(mContext, mSonglist);
            // The caller's handler is optional, and only the message code 0 is sent, with no
            // payload.
            if (mHandler != null) {
                mHandler.sendEmptyMessage(0);
            }
            // Toast needs a looper thread, so the toast and the notification are posted to the
            // main looper instead of running on this worker thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    // The array length chooses the plural form and fills its number. With 3 ids
                    // this yields the "3 tracks" form.
                    String f = mContext.getResources().getQuantityString(
                            R.plurals.NNNtracksdeleted, mSonglist.length, mSonglist.length);
                    // 0 is the value of Toast.LENGTH_SHORT.
                    Toast.makeText(mContext, f, 0).show();
                    // Tells observers of the media content URI that data changed, with no observer
                    // excluded.
                    mContext.getContentResolver().notifyChange(Uri.parse("content://media"), null);
                }
            });
        }
    }

    /**
     * Holds only the most recently started thread, assigned in the confirm handler.
     */
    private static DeleteThread mDeleteThread = null;
}
