/*
 * Shows a two-button message dialog. Each button records an opt-out through SettingsPreferences,
 * passing this object as the OptOutKey. The positive button also opens FAQActivity with the stored
 * context. The key returned by getPreferenceKey identifies this dialog's opt-out.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import ru.selmemex.android.R;
import ru.selmemex.android.activities.FAQActivity;

public class FastDrainDialog implements OptOutKey {

    private final Context context;
    private SettingsPreferences settings;

    public FastDrainDialog(Context context, SettingsPreferences settings) {
        this.context = context;
        this.settings = settings;
    }

    public void showFastDrainDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setMessage(R.string.fast_drain_description)
                .setPositiveButton(R.string.fast_drain_advice, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The opt-out is recorded before the activity starts, so following the
                        // advice also counts as declining future showings.
                        settings.optOut(FastDrainDialog.this);
                        Intent intent = new Intent(context, FAQActivity.class);
                        context.startActivity(intent);
                    }
                }).setNegativeButton(R.string.do_not_show_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // This button only records the opt-out and starts nothing.
                        settings.optOut(FastDrainDialog.this);
                    }
                });
        alertDialogBuilder.create().show();
    }

    @Override
    public String getPreferenceKey() {
        // Changing this string would separate the opt-out from any value already saved under the
        // old key.
        return "OPT_OUT_FAST_DRAIN";
    }
}
