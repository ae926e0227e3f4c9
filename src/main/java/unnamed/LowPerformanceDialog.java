/*
 * Shows the low-performance warning as a dialog with three buttons. The positive button opens
 * SettingsActivity, and the neutral one records an opt-out keyed by the injected
 * PerformanceMonitor through a new SettingsPreferences. The negative button only dismisses the
 * dialog. A new dialog is built on every show call and no reference to it is kept.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.google.inject.Inject;

import ru.selmemex.android.R;
import ru.selmemex.android.settings.SettingsActivity;

public class LowPerformanceDialog {

    private final PerformanceMonitor performanceMonitor;
    private final Context context;

    @Inject
    public LowPerformanceDialog(Context context, PerformanceMonitor performanceMonitor) {
        this.performanceMonitor = performanceMonitor;
        this.context = context;
    }

    public void show() {

        // AlertDialog needs an Activity context, and so does startActivity without
        // FLAG_ACTIVITY_NEW_TASK. With an application context, showing the dialog or pressing the
        // settings button can fail.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.lowPerformance)
                .setMessage(R.string.lowFps)
                .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                                       @Override
                                       public void onClick(DialogInterface dialog, int which) {
                                           Intent intent = new Intent(context, SettingsActivity.class);
                                           context.startActivity(intent);
                                       }
                                   }
                )
                .setNeutralButton(R.string.do_not_show_again, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SettingsPreferences settingsPreferences = new SettingsPreferences(context);
                        // PerformanceMonitor implements OptOutKey, which is why it can be passed
                        // here as the key.
                        settingsPreferences.optOut(performanceMonitor);
                    }
                })
                .setNegativeButton(R.string.cancel, null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

}
