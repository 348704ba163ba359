/*
 * Base fragment that shows and hides a waiting dialog and can pop itself off the back stack. Each
 * action is sent as a message to mHandler, so it runs on the thread whose looper that handler took
 * when the fragment was created. Subclasses call the post methods, and the handler dispatches to
 * returnSelf, showWaitingDialog or dismissWaitingDialog. The dialog is tracked in mFragment and
 * tagged TAG_WAITING_DIALOG.
 */
package com.melrolia.music.ui.fragments;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Handler;
import android.os.Message;

import com.melrolia.music.utls.MusicLog;

public class SubFragment extends Fragment {
    private static final String TAG = "Music@SubFragment";
    private static final String TAG_WAITING_DIALOG = "select";
    private static final int MSG_RETURN = 0;
    private static final int MSG_SHOW_WAITING_DIALOG = 1;
    private static final int MSG_DISMISS_WAITING_DIALOG = 2;

    protected Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case MSG_RETURN:
                    returnSelf();
                    break;
                case MSG_SHOW_WAITING_DIALOG:
                    showWaitingDialog();
                    break;
                case MSG_DISMISS_WAITING_DIALOG:
                    dismissWaitingDialog();
                    break;
                default:
                    // Any other message code throws. Subclasses may post Runnables here but must
                    // not send other codes.
                    throw new IllegalArgumentException("unknown message!");
            }
        }
    };

    protected void returnSelf(){
        // The pop happens only when the activity exists and reports itself resumed; otherwise the
        // message is dropped.
        if(getActivity() != null && getActivity().isResumed()) {
            getFragmentManager().popBackStackImmediate();
        }
    }

    private WaitDialogFragment mFragment;
    protected void showWaitingDialog(){
        MusicLog.d(TAG, "+ showWaitingDialog");
        // Nothing happens if a dialog is still added or the activity is gone or finishing, so a
        // second show while one is up is ignored.
        if((mFragment == null || !mFragment.isAdded()) && isActivityAvailable()){
            MusicLog.d(TAG, "@ showWaitingDialog");
            mFragment = WaitDialogFragment.newInstance();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            // A leftover fragment with the same tag is removed before adding, so at most one
            // waiting dialog is in the manager.
            Fragment prev = getFragmentManager().findFragmentByTag(TAG_WAITING_DIALOG);
            if (prev != null) {
                ft.remove(prev);
            }
            ft.add(mFragment,TAG_WAITING_DIALOG);
            // Allowing state loss lets the commit go through even after onSaveInstanceState.
            ft.commitAllowingStateLoss();
        }
        MusicLog.d(TAG, "- showWaitingDialog");
    }

    private boolean isActivityAvailable() {
        return getActivity() != null && !getActivity().isFinishing();
    }

    protected void dismissWaitingDialog(){
        MusicLog.d(TAG, "+ dismissWaitingDialog");
        // With no tracked dialog this is a no-op, so repeated dismiss messages are harmless.
        if(mFragment != null) {
            MusicLog.d(TAG, "@ dismissWaitingDialog");
            mFragment.dismissAllowingStateLoss();
            mFragment = null;
        }
        MusicLog.d(TAG, "- dismissWaitingDialog");
    }

    protected void postReturnMsg(){
        MusicLog.d(TAG, "+ postReturnMsg");
        mHandler.sendEmptyMessage(MSG_RETURN);
        MusicLog.d(TAG, "- postReturnMsg");
    }

    protected void postShowWaitingDialogMsg(){
        MusicLog.d(TAG, "+ postShowWaitingDialogMsg");
        mHandler.sendEmptyMessage(MSG_SHOW_WAITING_DIALOG);
        MusicLog.d(TAG, "- postShowWaitingDialogMsg");
    }

    protected void postDismissWaitingDialogMsg(){
        mHandler.sendEmptyMessage(MSG_DISMISS_WAITING_DIALOG);
    }
}
