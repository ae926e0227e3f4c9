/*
 * Wraps a spinner-style progress dialog in a dialog fragment. The text given to setMessage is read
 * only when onCreateDialog builds the dialog, so it must be set before the fragment is shown.
 */
package ru.selmemex.android.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import roboguice.fragment.RoboDialogFragment;

public class SocialNetworkProgressDialog extends RoboDialogFragment {

    private String message;

    public void setMessage(String text) {
        message = text;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }
}
