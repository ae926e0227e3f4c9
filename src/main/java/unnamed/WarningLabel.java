/*
 * Adds a tappable text label to a ViewGroup and removes it again, posting every view change
 * through a shared Handler. The view is inflated on the first show and reused after that. Its text
 * joins the message resource with a "hide" string. Tapping it notifies the optional listener and
 * hides the label. show, hide and setRotation are synchronized on the instance, and the shown flag
 * turns repeated show or hide calls into no-ops. showForSeconds schedules a hide on a shared Timer
 * thread.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.Nullable;

import ru.selmemex.android.R;

public class WarningLabel {

    private static final String TAG = "WarningLabelTag";

    private boolean shown;
    @Nullable private View labelView;
    private int messageResId;
    private WarningLabelListener listener;

    /**
     * One Timer thread and one Handler are shared by every label. The no-argument Handler binds to
     * the Looper of the thread that loads this class, so that thread must have one.
     */
    private static final Timer TIMER = new Timer();
    private static final Handler HANDLER = new Handler();

    public WarningLabel(int messageResId, WarningLabelListener listener) {
        this.messageResId = messageResId;
        this.listener = listener;
    }

    public WarningLabel(int messageResId) {
        this (messageResId, null);
    }

    public synchronized void show(final ViewGroup container) {
        // Further show calls while shown do nothing, so this method never adds the view twice.
        if (shown) {
            return;
        }

        shown = true;
        // If createView returns null, shown still becomes true but no view is posted.
        if (labelView == null) {
            labelView = createView(container);
        }
        if (labelView != null) {
            // The view is added on the Handler's thread rather than the caller's, so show can run
            // on the Timer thread.
            HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    container.addView(labelView);
                }
            });
        }
    }

    public synchronized void hide(final ViewGroup container) {
        // Calling hide before show, or twice in a row, returns at once.
        if (!shown) {
            return;
        }

        shown = false;
        // The view is kept after removal, so the next show reuses it without inflating again.
        if (labelView != null) {
            HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    container.removeView(labelView);
                }
            });
        }
    }

    public synchronized void setRotation(final int rotation) {
        // Does nothing until a show has created the view. The rotation is applied on the Handler's
        // thread.
        if (labelView != null) {
            HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    labelView.setRotation(rotation);
                }
            });

        }
    }

    @Nullable
    private View createView(final ViewGroup container) {
        TextView view = null;

        LayoutInflater inflater =
                (LayoutInflater) container.getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            // The view is inflated with no parent, so layout params are set explicitly below.
            view = (TextView) inflater.inflate(R.layout.warning_label, null);
            if (view != null) {
                view.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                Logger.getInstance().info(TAG, "res: " + messageResId);
                // Example: a message "No signal" and a hide string "hide" give "No signal (hide)".
                view.setText(String.format(Locale.ENGLISH, "%s (%s)",
                        container.getContext().getString(messageResId),
                        container.getContext().getString(R.string.hide)));
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.onHideClicked();
                        }

                        // Uses the container captured when the view was created, which is the one
                        // from the first show.
                        hide(container);
                    }
                });
            }
        }

        return view;
    }

    public void showForSeconds(final ViewGroup container, int seconds) {
        show(container);
        // Example: seconds 5 gives a 5000 ms delay. A hide is scheduled even if the label was
        // already shown. An earlier timer can therefore remove a label that was shown again later.
        TIMER.schedule(new TimerTask() {
            @Override
            public void run() {
                hide(container);
            }
        }, seconds * 1000);
    }

    public boolean isShown() {
        // Reports the requested state, which can change before the posted add or remove has
        // actually run.
        return shown;
    }
}
