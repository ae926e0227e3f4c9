package ru.selmemex.android.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.os.Handler;
import android.widget.Toast;

import ru.selmemex.android.R;
import ru.selmemex.android.activities.SelmemexActivity;

import static ru.selmemex.android.activities.RoboBindToServiceFragmentActivity.serviceBinder;

import unnamed.SettingsReaderImpl;
import unnamed.SoundPlayer;

/**
 * All state is static and shared by every caller, so at most one quit dialog and one pending
 * scheduled show exist at a time. A non-null handler means a show is already armed, and
 * scheduleQuitDialog will not arm another until handler is cleared.
 */
public abstract class DraradexQuitDialog {
    private static AlertDialog dialog;
    private static Handler handler;
    private static Runnable timeoutRunnable;
    private static long lastCancelTime;
    private static boolean cancelled;
    private static CountDownTimer countdown;

    public static void showQuitDialog(final Context context) {
        // Skip while a dialog is already showing, or within 5 minutes (1000 * 5 * 60 = 300000 ms)
        // of the last cancel.
        if (dialog != null && dialog.isShowing() ||
                (System.currentTimeMillis() - lastCancelTime) < (1000 * 5 * 60)) {
            handler = null;
            return;
        }
        if (((SelmemexActivity) context).isFinishing()) {
            handler = null;
            return;
        }
        if (System.currentTimeMillis() - lastCancelTime < 60 * 1000) {
            handler = null;
            return;
        }

        dialog = new AlertDialog.Builder(context)
                .create();
        // Reset here so the countdown's onFinish closes the activity unless the cancel button,
        // onVehicle or cancelDialog sets this flag again.
        cancelled = false;
        String message = SelmemexActivity.getInstance().getApplicationContext().getString(R.string.draradex_off_dialog);
        dialog.setMessage(message);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Отмена", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                cancelled = true;
                // Stamping the cancel time suppresses the dialog for the next 5 minutes.
                lastCancelTime = System.currentTimeMillis();
                handler = null;
                Toast.makeText(context, SelmemexActivity.getInstance().getApplicationContext().getString(R.string.draradex_detection_cancelled), Toast.LENGTH_LONG).show();
            }
        });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "30", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Closing now ends the countdown too, so it cannot close a later screen.
                countdown.cancel();
                quit();
            }
        });
        if (((Activity) context).isFinishing())
            return;
        if (SelmemexActivity.getInstance().isFinishing()) {
            return;
        }
        dialog.show();
        final SoundPlayer soundPlayer = new SoundPlayer(context);
        soundPlayer.playResource(R.raw.draradex_exit_timer, true);

        // A 30 s countdown with 1 s ticks relabels the negative button, e.g. "OK (29)". When it
        // ends without a cancel, it plays the exit sound and closes through quit.
        countdown = new CountDownTimer(30000, 1000) {
            @Override
            public void onTick(long l) {
                if (dialog != null)
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText(String.format("OK (%d)", (l / 1000)));
            }

            @Override
            public void onFinish() {
                if (!cancelled) {
                    soundPlayer.playResource(R.raw.draradex_exit, true);
                    quit();
                }
            }
        }.start();
    }


    /**
     * The immediate show, for a definite stop (standing or walking): drops any pending delayed
     * show and shows the dialog now.
     */
    public static void showForceQuitDialog(final Context context) {
        if (handler != null)
            handler.removeCallbacks(timeoutRunnable);
        handler = null;
        showQuitDialog(context);
    }

    /**
     * Driving again (or back in the app): drops the pending show and closes the dialog without
     * quitting. Unlike the cancel button, this does not suppress later dialogs.
     */
    public static void dismissDialog() {
        onVehicle();
    }

    /**
     * For a new main screen: closes the previous screen's dialog, forgets its pending show, and
     * keeps a countdown still running for it from quitting. The time of the last cancel is kept.
     */
    public static void reset() {
        if (handler != null)
            handler.removeCallbacks(timeoutRunnable);
        handler = null;
        timeoutRunnable = null;
        cancelled = true;
        try {
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
        } catch (IllegalArgumentException e) {
            // The previous screen's window is already gone.
        }
        dialog = null;
    }

    /**
     * Whether the user cancelled the quit dialog within the last 5 minutes, the time during which
     * it is not shown again.
     */
    public static boolean wasCancelledRecently() {
        return (System.currentTimeMillis() - lastCancelTime) < (1000 * 5 * 60);
    }

    /**
     * Drops the pending delayed show, then cancels any visible dialog.
     */
    public static void onVehicle() {
        if (handler != null)
            handler.removeCallbacks(timeoutRunnable);
        cancelDialog();
    }

    public static void cancelDialog() {
        handler = null;
        cancelled = true;
        if (dialog != null)
            dialog.cancel();
    }

    /**
     * Arms a show 2 minutes (120000 ms) ahead, but only when auto-off is enabled and nothing is
     * armed yet.
     */
    public static void scheduleQuitDialog(final Context context) {
        if (!new SettingsReaderImpl(context).isAutoOffDraradexEnabled()) {
            return;
        }
        if (handler != null)
            return;

        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                showQuitDialog(context);
            }
        };
        handler = new Handler();

        handler.postDelayed(timeoutRunnable, 1000 * 60 * 2);
    }

    /**
     * Clearing dialog and handler lets a later schedule arm again. This also finishes the
     * activity instance.
     */
    public static void quit() {
        if (dialog != null && dialog.isShowing() && !SelmemexActivity.getInstance().isFinishing()) {
            dialog.dismiss();
        }
        dialog = null;
        if (serviceBinder != null) {
            serviceBinder.unbind();
        }
        handler = null;
        SelmemexActivity.getInstance().finish();
    }
}
