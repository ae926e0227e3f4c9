// Stand-in for the Draradex location engine (com.draradex.locationengine.apklib.LocationEngineService).
// A foreground service that holds the engine components (here the activity-recognition API) and
// the engine, which derives the activities from the device's location speed (see
// lib.LocationEngine). The engine runs while any app has a request.
package com.draradex.locationengine.apklib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.draradex.locationengine.apklib.activity.ActivityRecognitionApiService;
import com.draradex.locationengine.lib.LocationEngine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The location engine's service. Clients start it with startForegroundService, so it enters the
 * foreground as soon as it is started, and bind to it in-process through InternalLocalBinder.
 */
public class LocationEngineService extends Service {
    private static final String TAG = "LocationEngineService";
    private static final String CHANNEL_ID = "location_engine";
    private static final int DEFAULT_NOTIFICATION_ID = 0x10CA7E;

    private static int foregroundNotificationId = DEFAULT_NOTIFICATION_ID;
    private static Notification foregroundNotification;

    /** The components by their class. */
    public final Map<Class<? extends EngineComponent>, EngineComponent> services =
            Collections.synchronizedMap(new HashMap<Class<? extends EngineComponent>, EngineComponent>());
    public LocationEngine engine;

    /**
     * The notification shown while the engine runs in the foreground; without one, a plain
     * notification with the app's name and icon is shown.
     */
    public static void setForegroundNotification(int id, Notification notification) {
        foregroundNotificationId = id;
        foregroundNotification = notification;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        final ActivityRecognitionApiService activityRecognition = new ActivityRecognitionApiService(this);
        services.put(ActivityRecognitionApiService.class, activityRecognition);
        engine = new LocationEngine(this, new LocationEngine.Listener() {
            @Override
            public void onDetectedActivities(String[] activities, double[] confidences, long time) {
                activityRecognition.onDetectedActivities(activities, confidences, time);
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        enterForeground();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new InternalLocalBinder(this);
    }

    @Override
    public void onDestroy() {
        stopAllServices();
        super.onDestroy();
    }

    /**
     * Called by a component when its requests change: the engine runs while any component has a
     * request.
     */
    public void onRequestsChanged() {
        boolean wanted = false;
        for (EngineComponent component : components()) {
            if (component instanceof ActivityRecognitionApiService
                    && ((ActivityRecognitionApiService) component).hasRequests()) {
                wanted = true;
            }
        }
        if (engine != null) {
            if (wanted) {
                engine.start();
            } else {
                engine.stop();
            }
        }
    }

    /** Stops the engine and every component, which forget their requests. */
    public void stopAllServices() {
        if (engine != null) {
            engine.stop();
        }
        for (EngineComponent component : components()) {
            component.stop();
        }
    }

    private List<EngineComponent> components() {
        synchronized (services) {
            return new ArrayList<EngineComponent>(services.values());
        }
    }

    private void enterForeground() {
        Notification notification = foregroundNotification != null ? foregroundNotification : buildNotification();
        startForeground(foregroundNotificationId, notification);
        Log.v(TAG, "in foreground");
    }

    @SuppressWarnings("deprecation")
    private Notification buildNotification() {
        ApplicationInfo info = getApplicationInfo();
        CharSequence label = info.loadLabel(getPackageManager());
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, label, NotificationManager.IMPORTANCE_MIN));
            }
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder
                .setSmallIcon(info.icon != 0 ? info.icon : android.R.drawable.ic_menu_mylocation)
                .setContentTitle(label)
                .setOngoing(true)
                .build();
    }
}
