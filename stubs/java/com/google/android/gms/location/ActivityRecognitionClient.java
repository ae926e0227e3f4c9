// Stand-in for Google Play services location
// (com.google.android.gms.location.ActivityRecognitionClient).
// Keeps the requested updates in memory, per application; it detects nothing and sends no
// results (a result is an intent with ActivityRecognitionResult's extras).
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Requests and removes activity updates to a PendingIntent.
 */
public class ActivityRecognitionClient {
    private static final Map<Context, Map<PendingIntent, Long>> REQUESTS =
            new WeakHashMap<Context, Map<PendingIntent, Long>>();

    private final Context appContext;

    ActivityRecognitionClient(Context context) {
        appContext = appContext(context);
    }

    private static Context appContext(Context context) {
        Context app = context.getApplicationContext();
        return app != null ? app : context;
    }

    /** Registers (or replaces) the request of updates every detectionIntervalMillis. */
    public void requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
        // Nothing is sent to Play services and no Task is returned, as the library's method does;
        // the request only stays in REQUESTS.
        synchronized (REQUESTS) {
            Map<PendingIntent, Long> requests = REQUESTS.get(appContext);
            if (requests == null) {
                requests = new LinkedHashMap<PendingIntent, Long>();
                REQUESTS.put(appContext, requests);
            }
            requests.put(callbackIntent, detectionIntervalMillis);
        }
    }

    public void removeActivityUpdates(PendingIntent callbackIntent) {
        synchronized (REQUESTS) {
            Map<PendingIntent, Long> requests = REQUESTS.get(appContext);
            if (requests != null) {
                requests.remove(callbackIntent);
            }
        }
    }

    /** The application's current requests: PendingIntent to interval in ms. */
    public static Map<PendingIntent, Long> getRequests(Context context) {
        // This is not a library method: it is a hook for reading the requests this stub keeps.
        synchronized (REQUESTS) {
            Map<PendingIntent, Long> requests = REQUESTS.get(appContext(context));
            return requests == null ? Collections.<PendingIntent, Long>emptyMap()
                    : Collections.unmodifiableMap(new LinkedHashMap<PendingIntent, Long>(requests));
        }
    }
}
