/*
 * Builds a plain alert from the description kept in the argument bundle, and shows an empty
 * message when none was set.
 */
package ru.selmemex.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import ru.selmemex.android.R;

/**
 * Shows the description of a shop item with an OK button. Call setDescription before show; the
 * text is kept in the fragment arguments, so it survives a recreation.
 */
public class PurchaseInfoDialog extends DialogFragment {

    private static final String ARG_DESCRIPTION = "description";

    /**
     * The framework recreates fragments through a public no-argument constructor, which is why the
     * text travels in the arguments and not in a constructor parameter.
     */
    public PurchaseInfoDialog() {
    }

    public void setDescription(final String description) {
        // Each call replaces the whole argument bundle.
        Bundle args = new Bundle();
        args.putString(ARG_DESCRIPTION, description);
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        String description = getArguments() != null ? getArguments().getString(ARG_DESCRIPTION) : null;
        return new AlertDialog.Builder(getActivity())
                .setMessage(description != null ? description : "")
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
