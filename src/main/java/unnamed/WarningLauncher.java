/*
 * Removes the auto-start notification when a screen or service was started by auto-start or from
 * that notification. The start mode is read from one extra of the start intent. Both modes lead to
 * the same cancel call, and any other start leaves the notification alone.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import com.google.inject.Inject;

import ru.selmemex.android.service.AutoStartIntentService;

/**
 * Handles the start intent of the main screen and of the background service: when the app was
 * opened by auto-start or from the auto-start notification, that notification has done its job
 * and is removed.
 */
public class WarningLauncher {
    private static final String TAG = "WarningLauncher";

    private final Context context;

    @Inject
    public WarningLauncher(Context context) {
        // The application context is kept, so a launcher held by a service or a long-lived object
        // does not hold an Activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Reads the START_MODE extra. A null intent (a service restarted by the system) or one without
     * the extra is a normal start and changes nothing.
     */
    public void handleAutoStartIntent(Intent intent) {
        String startMode = intent != null ? intent.getStringExtra(AppConstants.IntentActions.START_MODE_KEY) : null;
        // The constants are on the left of equals, so a null startMode simply gives false.
        if (AppConstants.IntentActions.AUTO_START_MODE_VALUE.equals(startMode)
                || AppConstants.IntentActions.NOTIFICATION_START_MODE_VALUE.equals(startMode)) {
            Logger.getInstance().info(TAG, "Started in mode " + startMode);
            AutoStartIntentService.cancelNotification(context);
        }
    }
}
