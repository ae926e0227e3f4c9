/*
 * Shows Google Play services error dialogs and a generic error dialog for one Activity. Both show
 * methods post their dialog work to that activity's UI thread, so they may be called from other
 * threads. checkPlayServices connects them by showing the recovery dialog when the user can fix
 * the error.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

import com.google.android.gms.common.GooglePlayServicesUtil;

import ru.selmemex.android.R;

public class ErrorDialogHelper {
    /**
     * The recovery dialog's result comes back to the activity's onActivityResult under this
     * request code.
     */
    public static final int REQUEST_RECOVER_PLAY_SERVICES = 1001;

    private Activity activity;

    public ErrorDialogHelper(Activity activity) {
        this.activity = activity;
    }

    public void showErrorDialog(final int errorCode) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(errorCode, activity,
                        REQUEST_RECOVER_PLAY_SERVICES);
                errorDialog.show();
            }
        });
    }

    /**
     * Shows a plain error dialog with an OK button, posted to the UI thread like showErrorDialog.
     */
    public void showError() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.error)
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        });
    }

    public boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
            showErrorDialog(resultCode);
            return false;
        }
        // Returns true both when services are available and when the user cannot recover the
        // error. It returns false only after a recovery dialog has been shown.
        return true;
    }

}
