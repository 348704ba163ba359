package com.melrolia.music.ui.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.melrolia.music.R;

/**
 * The spinner a page shows while its online list loads; SubFragment adds and dismisses it.
 */
public class WaitDialogFragment extends DialogFragment {

    public static WaitDialogFragment newInstance() {
        return new WaitDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setMessage(getString(R.string.inprogress_waiting));
        // Back still cancels it; a stray touch beside it does not.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
