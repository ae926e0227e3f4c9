/*
 * Builds a three-button alert and handles all of its buttons in one onClick; the fragment is also
 * its own OptOutKey, so the opt-out preference key comes from getPreferenceKey.
 */
package ru.selmemex.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.google.inject.Inject;

import roboguice.fragment.RoboDialogFragment;

import ru.selmemex.android.R;

import unnamed.AppConstants;
import unnamed.AppSettings;
import unnamed.OptOutKey;
import unnamed.ShareHelper;

/**
 * Invites the user to share the app with friends. Share opens the share chooser; "do not show
 * again" records an opt-out under this dialog's key, which the caller checks before showing it.
 */
public class ShareWithFriendsDialogFragment extends RoboDialogFragment
        implements OptOutKey, DialogInterface.OnClickListener {

    /**
     * Filled by RoboGuice, and SelmemexApplication.Module binds AppSettings to
     * SettingsPreferences.
     */
    @Inject
    private AppSettings settings;

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.share_with_friends_message)
                .setPositiveButton(R.string.share, this)
                .setNeutralButton(R.string.do_not_show_again, this)
                .setNegativeButton(R.string.cancel, this)
                .create();
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // getActivity() is null once the fragment is detached, and then Share does
                // nothing.
                if (getActivity() != null) {
                    ShareHelper.shareWithFriends(getActivity());
                }
                break;

            case DialogInterface.BUTTON_NEUTRAL:
                // Passes this fragment as the key holder; nothing is shared.
                settings.optOut(this);
                break;

            default:
                break;
        }
        // Every button, Cancel included, ends by dismissing the dialog; Cancel has no other
        // effect.
        dialog.dismiss();
    }

    @Override
    public String getPreferenceKey() {
        return AppConstants.AnalyticsKeys.OPT_OUT_SHARE_WITH_FRIENDS_KEY;
    }
}
