/*
 * Asks the user to grant permission to draw over other apps. checkOverlayPermission continues only
 * on API 23 or later and when settings.isAlertPermissionWindow() is true.
 * showOverlayPermissionDialog does nothing if the permission is already granted. Otherwise it
 * shows a non-cancelable dialog with a checkbox. OK starts the request through
 * requestOverlayPermission, and both buttons close the dialog.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import ru.selmemex.android.R;

public class OverlayPermissionHelper {

    private final Context context;
    private final SettingsPreferences settings;

    public OverlayPermissionHelper(Context context, SettingsPreferences settings) {
        this.context = context;
        this.settings = settings;
    }

    public void checkOverlayPermission() {
        // Settings.canDrawOverlays exists only from API 23 (M). That is why the version check
        // comes before the dialog method. Code that calls showOverlayPermissionDialog directly
        // must already be on API 23 or later.
        if (!settings.isAlertPermissionWindow() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        showOverlayPermissionDialog();
    }

    public void showOverlayPermissionDialog() {
        if (Settings.canDrawOverlays(context)) {
            return;
        }

        // add a checkbox to "alert_dialog"
        View checkboxLayout = View.inflate(context, R.layout.alert_dialog_permission_checkbox_layout, null);
        final CheckBox checkBox = (CheckBox) checkboxLayout.findViewById(R.id.alert_dialog_permission_checkbox);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Only a check sets the value through setAlertPermissionWindowShown(false).
                // Unchecking the box writes nothing.
                if (isChecked) {
                    settings.setAlertPermissionWindowShown(false);
                }
            }
        });

        final AlertDialog.Builder permissionDialog = new AlertDialog.Builder(context);
        permissionDialog.setMessage(context.getString(R.string.systemWindowsPermissionRequest))
                .setView(checkboxLayout).setCancelable(false)
                .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The cast requires the stored context to be an Activity. Any other
                        // context throws ClassCastException here.
                        requestOverlayPermission((Activity) context);

                        dialog.cancel();
                    }
                })
                .setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        permissionDialog.create().show();
    }

    public static void requestOverlayPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            // Request code 3 lets the activity recognise this result when the settings screen
            // returns.
            activity.startActivityForResult(intent, 3);
        } else {
            // On versions before M, the permission is requested through ActivityCompat with the
            // same request code, 3.
            ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.SYSTEM_ALERT_WINDOW}, 3);
        }
    }
}
