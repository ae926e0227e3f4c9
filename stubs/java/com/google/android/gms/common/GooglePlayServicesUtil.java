// Stand-in for Google Play services (com.google.android.gms.common.GooglePlayServicesUtil).
// Play services count as present here: the check answers SUCCESS; the error dialog is a plain
// AlertDialog.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/**
 * Checks for Play services on the device.
 */
public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    /** Always {@link ConnectionResult#SUCCESS}. */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** True for the codes the user can fix: missing, outdated or disabled services. */
    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING
                || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == ConnectionResult.SERVICE_DISABLED;
    }

    /** A plain dialog that names the error; its button only closes it. */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        // requestCode is unused: the library's dialog starts the fix with it, for
        // onActivityResult, while this dialog starts nothing.
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services are not available (error " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
