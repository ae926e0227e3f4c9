/*
 * Shows a trial advice as an alert dialog with the given message and three buttons. The purchase
 * and extend buttons dismiss the dialog and open the activity's shop or social screen. Only the
 * cancel button reports back, calling the listener with the request code and ACTION_CANCEL. The
 * activity is held through a weak reference, so purchase and extend do nothing once it has been
 * collected.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.lang.ref.WeakReference;

import ru.selmemex.android.R;
import ru.selmemex.android.activities.SelmemexActivity;

public class TrialAdviceDialog extends TrialAdvice{
    public static final int ACTION_CONFIRM = 1;
    public static final int ACTION_CANCEL = 2;
    /**
     * Set on each show and read by the button handlers when clicked.
     */
    WeakReference<SelmemexActivity> activityRef;
    private int messageResId;

    public TrialAdviceDialog(int requestCode, ResultListener listener, int messageResId) {
        super(requestCode, listener);
        this.messageResId = messageResId;
    }

    @Override
    public void show(SelmemexActivity activity) {
        activityRef = new WeakReference<SelmemexActivity>(activity);
        // The activity passed in is still strongly referenced here, so get() cannot return null at
        // this point.
        AlertDialog.Builder builder = new AlertDialog.Builder(activityRef.get());
        builder.setMessage(messageResId)
               .setPositiveButton(R.string.trialAdvicePurchase, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        final SelmemexActivity current = activityRef.get();
                        dialog.dismiss();
                        if (current != null) {
                            // The shop opens only while the activity is still reachable, with
                            // runOnUiThread running it on that activity's UI thread.
                            current.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    current.openShop();
                                }
                            });
                        }
                    }
               })
               .setNegativeButton(R.string.trialAdviceCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        SelmemexActivity current = activityRef.get();
                        // The listener is called even if the activity has been collected, since
                        // this path does not use current.
                        listener.onResult(requestCode, ACTION_CANCEL);
                        dialog.dismiss();
                    }
               })
               .setNeutralButton(R.string.trialAdviceExtend, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        final SelmemexActivity current = activityRef.get();
                        dialog.dismiss();
                        if (current != null) {
                            current.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    current.openSocial();
                                }
                            });
                        }
                    }
               });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
