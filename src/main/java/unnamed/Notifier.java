/*
 * Writes one info line to the shared Logger each time a component reports that its auto-start
 * notification is shown again. The caller's tag goes into the message text, while the entry itself
 * is logged under this class's TAG, so all such lines share one tag.
 */
package unnamed;

import com.google.inject.Inject;

/**
 * Reports auto-start events to the app log: each time the auto-start notification is shown again
 * once its postpone time has passed.
 */
public class Notifier {
    private static final String TAG = "Notifier";

    @Inject
    public Notifier() {
    }

    /**
     * Records that the postpone time has passed and the auto-start notification is shown again.
     *
     * @param tag the tag of the component that shows it
     */
    public void notifyPostponed(String tag) {
        Logger.getInstance().info(TAG, tag + ": postpone time passed, showing the auto-start notification");
    }
}
