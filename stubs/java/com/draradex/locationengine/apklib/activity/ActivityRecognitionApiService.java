// Stand-in for the Draradex location engine
// (com.draradex.locationengine.apklib.activity.ActivityRecognitionApiService).
// Keeps each app's requests (one receiver per app and kind) and sends every detection to the
// registered receivers as an explicit broadcast (component = ApiClient packageName /
// receiverClassName) with these extras:
//   String[] "detectedActivities"           activity names, most probable first
//   double[] "detectedActivitiesConfidence"  their confidences, 0..1
//   long     "detectedActivitiesTime"        time of the fix, ms since the epoch
//   boolean  "deviceHolding"                 device-holding requests only
// Actions: ACTION_ACTIVITY_UPDATE (every detection), ACTION_ACTIVITY_CHANGE (when the most
// probable activity changes), ACTION_DEVICE_HOLDING (every detection).
package com.draradex.locationengine.apklib.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.draradex.locationengine.apklib.EngineComponent;
import com.draradex.locationengine.apklib.LocationEngineService;
import com.draradex.locationengine.apklib.model.ApiClient;
import com.draradex.locationengine.apklib.model.ApiResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The engine's activity-recognition API: activity updates, activity changes and device holding.
 */
public class ActivityRecognitionApiService extends EngineComponent {
    private static final String TAG = "ActivityRecognitionApi";

    public static final String ACTION_ACTIVITY_UPDATE = "com.draradex.locationengine.ACTIVITY_UPDATE";
    public static final String ACTION_ACTIVITY_CHANGE = "com.draradex.locationengine.ACTIVITY_CHANGE";
    public static final String ACTION_DEVICE_HOLDING = "com.draradex.locationengine.DEVICE_HOLDING";

    public static final String EXTRA_ACTIVITIES = "detectedActivities";
    public static final String EXTRA_CONFIDENCES = "detectedActivitiesConfidence";
    public static final String EXTRA_TIME = "detectedActivitiesTime";
    public static final String EXTRA_DEVICE_HOLDING = "deviceHolding";

    /** Requests by package name; a new request of an app replaces its earlier one. */
    private final Map<String, ApiClient> activityUpdates = new LinkedHashMap<String, ApiClient>();
    private final Map<String, ApiClient> activityChanges = new LinkedHashMap<String, ApiClient>();
    private final Map<String, ApiClient> deviceHolding = new LinkedHashMap<String, ApiClient>();

    private String lastMostProbable;

    public ActivityRecognitionApiService(LocationEngineService service) {
        super(service);
    }

    public ApiResult requestActivityUpdates(ApiClient client) {
        return add(activityUpdates, client);
    }

    public ApiResult removeActivityUpdates(ApiClient client) {
        return remove(activityUpdates, client);
    }

    public ApiResult requestActivityChanges(ApiClient client) {
        return add(activityChanges, client);
    }

    public ApiResult removeActivityChanges(ApiClient client) {
        return remove(activityChanges, client);
    }

    public ApiResult requestDeviceHolding(ApiClient client) {
        return add(deviceHolding, client);
    }

    public ApiResult removeDeviceHolding(ApiClient client) {
        return remove(deviceHolding, client);
    }

    @Override
    public synchronized void stop() {
        activityUpdates.clear();
        activityChanges.clear();
        deviceHolding.clear();
        lastMostProbable = null;
    }

    /** Whether any app has a request. */
    public synchronized boolean hasRequests() {
        return !activityUpdates.isEmpty() || !activityChanges.isEmpty() || !deviceHolding.isEmpty();
    }

    /**
     * Sends one detection to the receivers that asked for it.
     */
    public void onDetectedActivities(String[] activities, double[] confidences, long time) {
        List<ApiClient> updates;
        List<ApiClient> changes;
        List<ApiClient> holding;
        synchronized (this) {
            updates = new ArrayList<ApiClient>(activityUpdates.values());
            String mostProbable = activities.length > 0 ? activities[0] : null;
            boolean changed = mostProbable != null && !mostProbable.equals(lastMostProbable);
            lastMostProbable = mostProbable;
            changes = changed ? new ArrayList<ApiClient>(activityChanges.values()) : new ArrayList<ApiClient>();
            holding = new ArrayList<ApiClient>(deviceHolding.values());
        }
        for (ApiClient client : updates) {
            send(client, ACTION_ACTIVITY_UPDATE, activities, confidences, time, null);
        }
        for (ApiClient client : changes) {
            send(client, ACTION_ACTIVITY_CHANGE, activities, confidences, time, null);
        }
        if (!holding.isEmpty()) {
            // Holding shows as the most probable activity being a handheld one.
            String mostProbable = activities.length > 0 ? activities[0] : "";
            boolean held = "IN_VEHICLE_HOLDING".equals(mostProbable) || "TILTING".equals(mostProbable);
            for (ApiClient client : holding) {
                send(client, ACTION_DEVICE_HOLDING, activities, confidences, time, held);
            }
        }
    }

    private void send(ApiClient client, String action, String[] activities, double[] confidences, long time, Boolean held) {
        Intent intent = new Intent(action);
        intent.setClassName(client.packageName, client.receiverClassName);
        intent.setPackage(client.packageName);
        intent.putExtra(EXTRA_ACTIVITIES, activities);
        intent.putExtra(EXTRA_CONFIDENCES, confidences);
        intent.putExtra(EXTRA_TIME, time);
        if (held != null) {
            intent.putExtra(EXTRA_DEVICE_HOLDING, held.booleanValue());
        }
        try {
            service.sendBroadcast(intent);
        } catch (RuntimeException e) {
            Log.w(TAG, "Cannot deliver to " + client, e);
        }
    }

    private ApiResult add(Map<String, ApiClient> requests, ApiClient client) {
        if (client == null || TextUtils.isEmpty(client.packageName) || TextUtils.isEmpty(client.receiverClassName)) {
            return new ApiResult(ApiResult.STATUS_ERROR, "Missing parameter: receiver");
        }
        synchronized (this) {
            requests.put(client.packageName, client);
        }
        service.onRequestsChanged();
        return new ApiResult(ApiResult.STATUS_OK, "OK");
    }

    private ApiResult remove(Map<String, ApiClient> requests, ApiClient client) {
        if (client == null || TextUtils.isEmpty(client.packageName)) {
            return new ApiResult(ApiResult.STATUS_ERROR, "Missing parameter: packageName");
        }
        synchronized (this) {
            requests.remove(client.packageName);
        }
        service.onRequestsChanged();
        return new ApiResult(ApiResult.STATUS_OK, "OK");
    }
}
