/*
 * Shows a one-message alert dialog for a TrialAdvice and sends the user's answer to the listener,
 * tagged with the request code given at construction. Pressing OK reports ACTION_OK. Cancelling,
 * by back key or by touching outside the dialog, reports ACTION_CANCEL. In both cases the dialog
 * is then dismissed.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;

import ru.selmemex.android.R;
import ru.selmemex.android.activities.SelmemexActivity;

public class DialogNotification extends TrialAdvice {

    /**
     * Action codes passed to ResultListener.onResult as its second argument, next to the request
     * code.
     */
    public static final int ACTION_OK = 1;
    public static final int ACTION_CANCEL = 2;

    /**
     * String resource id for the dialog text, passed directly to setMessage.
     */
    private int messageId;

    /**
     * The request code and listener go to TrialAdvice and are used by the click and cancel
     * handlers below.
     */
    public DialogNotification(int requestCode, ResultListener listener, int messageId) {
        super(requestCode, listener);

        this.messageId = messageId;
    }

    @Override
    public void show(SelmemexActivity activity) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder
                .setMessage(messageId)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onResult(requestCode, ACTION_OK);
                        dialog.dismiss();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        listener.onResult(requestCode, ACTION_CANCEL);
                        dialog.dismiss();
                    }
                });
        alertDialogBuilder.create().show();
    }
}
