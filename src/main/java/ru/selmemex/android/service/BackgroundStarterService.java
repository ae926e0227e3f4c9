/*
 * Bound service used to detect when the app's UI leaves or returns. Binding cancels any pending
 * background start and broadcasts a force stop to BackgroundControlService; unbinding either
 * schedules BackgroundControlService to start after DELAY_MS or stops the application. The client
 * steers that choice by setting flags through LocalBinder before it unbinds, and overlay
 * permission is checked first because the background service needs it for its floating panel.
 */
package ru.selmemex.android.service;

import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import com.google.inject.Inject;

import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.Nullable;

import roboguice.service.RoboService;

import ru.selmemex.android.SelmemexApplication;

import unnamed.CameraManager;
import unnamed.Logger;
import unnamed.SettingsPreferences;

public class BackgroundStarterService extends RoboService {
    private static final String TAG = "BackgroundStarterService";
    /**
     * Milliseconds between the last unbind and the start of BackgroundControlService; a rebind
     * within this time cancels the start.
     */
    public static final int DELAY_MS = 1000;

    @Inject
    private CameraManager cameraManager;

    @Inject
    private SettingsPreferences recordingPrefs;

    private final IBinder binder = new LocalBinder();

    /**
     * Static, so a start scheduled by one instance of this service can still be cancelled by the
     * next.
     */
    private static Timer startTimer;

    /**
     * Set by the client through startBackground; keeps the app running in the background even when
     * video recording is off.
     */
    private boolean returnRequested;
    /**
     * Set through stopBackground or unbind; overrides both recording and a return request, so the
     * next unbind stops the application.
     */
    private boolean forceStopRequested;

    /**
     * Given to bound clients so they can set the leave-or-continue flags before unbinding.
     */
    public class LocalBinder extends Binder {
        public void stopBackground() {
            forceStopRequested = true;
        }

        public void startBackground() {
            returnRequested = true;
        }

        /**
         * Leaving for good: the last unbind stops the application instead of going to background.
         */
        public void unbind() {
            stopBackground();
        }
    }

    /**
     * A client binding means the UI is back, so any scheduled background start is dropped and a
     * running control service is told to stop.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Logger.getInstance().info(TAG, "onBind " + intent);
        cancelStartTimer();
        logReturnedToApp();
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.getInstance().info(TAG, "onUnbind " + intent);
        // From Android M drawing overlays needs explicit permission; without it the application is
        // stopped instead of being moved to the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            SelmemexApplication application = (SelmemexApplication)getApplication();
            if (application != null) {
                application.stop();
            }
            logLeftApp();
            return false;
        }
        // Continue running if video recording is enabled or a return was requested, unless a force stop was requested.
        if ((recordingPrefs.isRecordVideo() || returnRequested) && !forceStopRequested) {
            // Both flags are cleared only on this path, before the delayed start is scheduled.
            forceStopRequested = false;
            returnRequested = false;
            scheduleServiceStart();
        } else {
            // Reached when recording is off and no return was requested, or when a force stop was
            // requested.
            SelmemexApplication application = (SelmemexApplication)getApplication();
            if (application != null) {
                application.stop();
            }
            logLeftApp();
        }

        return false;
    }

    /**
     * Always broadcasts the force stop, even when no timer was pending, so a control service that
     * is already running stops too.
     */
    private synchronized void cancelStartTimer() {
        if (startTimer != null) {
            Logger.getInstance().info(TAG, "cancel");
            startTimer.cancel();
        }
        Intent forceStopIntent = new Intent("ru.selmemex.android.background_service_force_stop");
        sendBroadcast(forceStopIntent);
    }

    /**
     * Cancels any earlier timer first, so several unbinds in quick succession lead to only one
     * start.
     */
    private synchronized void scheduleServiceStart() {
        if (startTimer != null) {
            startTimer.cancel();
        }
        startTimer = new Timer();
        // The task runs once on the timer's own thread after DELAY_MS.
        startTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Logger.getInstance().info(TAG, "exec");
                Intent intent = new Intent(BackgroundStarterService.this, BackgroundControlService.class);
                // From Android O a background app must use startForegroundService, which requires
                // the started service to call startForeground promptly, as
                // BackgroundControlService does in onCreate.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent);
                }
                else {
                    startService(intent);
                }
            }
        }, DELAY_MS);
    }

    private void logLeftApp() {
        Log.i(TAG, "left app");
    }

    private void logReturnedToApp() {
        Log.i(TAG, "returned to the app");
    }

}
