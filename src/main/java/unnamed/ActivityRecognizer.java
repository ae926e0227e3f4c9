/*
 * Uses the Google Play services activity-recognition client with one lazily created PendingIntent
 * aimed at AutoStartIntentService. activate requests updates at an interval and records that
 * interval as currentMode. deactivate removes updates for the same PendingIntent and clears the
 * mode. The public methods synchronize on the instance, so mode reads and changes from different
 * threads see one state.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import ru.selmemex.android.service.AutoStartIntentService;

/**
 * Requests Google activity-recognition results for auto-start, delivered to
 * AutoStartIntentService at a chosen interval. A singleton, so the current mode outlives each
 * short-lived AutoStartIntentService instance.
 */
@Singleton
public class ActivityRecognizer {
    private static final String TAG = "ActivityRecognizer";

    private final Context context;
    private PendingIntent pendingIntent;
    private boolean active = false;
    private int currentMode = 0;

    @Inject
    public ActivityRecognizer(Context context) {
        // Keeps the application context, so the singleton does not hold on to an activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Requests results every intervalMs milliseconds; the interval becomes the current mode.
     */
    public synchronized void activate(int intervalMs) {
        Logger.getInstance().info(TAG, "activate " + intervalMs);
        ActivityRecognitionClient client = ActivityRecognition.getClient(context);
        // A repeated call reuses the same cached PendingIntent, the handle that deactivate later
        // removes.
        client.requestActivityUpdates(intervalMs, getPendingIntent());
        active = true;
        currentMode = intervalMs;
    }

    /**
     * Stops the requested results; the mode returns to 0.
     */
    public synchronized void deactivate() {
        Logger.getInstance().info(TAG, "deactivate");
        // Without a PendingIntent no request was ever made, so there is nothing to remove.
        if (pendingIntent != null) {
            ActivityRecognition.getClient(context).removeActivityUpdates(pendingIntent);
        }
        active = false;
        currentMode = 0;
    }

    public synchronized boolean isActive() {
        return active;
    }

    /**
     * The interval in milliseconds of the current request, or 0 when none is active.
     */
    public synchronized int getCurrentMode() {
        return currentMode;
    }

    private PendingIntent getPendingIntent() {
        if (pendingIntent == null) {
            Intent intent = new Intent(context, AutoStartIntentService.class);
            // Request code 0 with FLAG_UPDATE_CURRENT always addresses the same PendingIntent.
            // Caching it gives activate and deactivate one shared instance.
            pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return pendingIntent;
    }
}
