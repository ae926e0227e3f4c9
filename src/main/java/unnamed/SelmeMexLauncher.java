/*
 * Brings the app to the foreground from a non-activity context by sending an intent to the splash
 * screen with the auto-start mode extra. It keeps the application context, so an injected instance
 * does not hold on to a short-lived activity or service.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import com.google.inject.Inject;

import ru.selmemex.android.activities.SplashActivity;

/**
 * Starts the app from the background when auto-start finds the device in a vehicle. The start
 * mode extra tells the screens that no user opened the app.
 */
public class SelmeMexLauncher {
    private static final String TAG = "SelmeMexLauncher";

    private final Context context;

    @Inject
    public SelmeMexLauncher(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Opens the splash screen in a new task with START_MODE set to AUTO_START.
     */
    public void launch() {
        Logger.getInstance().info(TAG, "Auto-starting the app");
        Intent intent = new Intent(context, SplashActivity.class);
        intent.putExtra(AppConstants.IntentActions.START_MODE_KEY, AppConstants.IntentActions.AUTO_START_MODE_VALUE);
        // Needed because the stored context is the application context, not an activity; starting
        // an activity from it without FLAG_ACTIVITY_NEW_TASK throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
