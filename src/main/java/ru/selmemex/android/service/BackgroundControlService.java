/*
 * Foreground service that keeps recording video and showing sign and camera warnings while the app
 * has no visible screen. onCreate must run its steps in order: go foreground with the control
 * notification, start the application, register a receiver for this app's action broadcasts, add
 * the optional floating panel, then open the camera, bind the preview and start recording if
 * enabled. The notification buttons, the panel and other components then steer it through
 * broadcasts that toggle recording, refresh the notification, stop the service or drive the exit
 * countdown. Recording starts run on worker threads, guarded by a static atomic flag that the
 * receiver, the panel and onCreate all check; onDestroy undoes the setup.
 */
package ru.selmemex.android.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.Nullable;

import roboguice.inject.InjectResource;
import roboguice.service.RoboService;

import ru.selmemex.android.R;
import ru.selmemex.android.SelmemexApplication;
import ru.selmemex.android.activities.SelmemexActivity;

import unnamed.ApplicationEventManager;
import unnamed.CameraManager;
import unnamed.CameraService;
import unnamed.FormatUtils;
import unnamed.LocaleUtils;
import unnamed.Logger;
import unnamed.OverlayController;
import unnamed.ReportListener;
import unnamed.SettingsPreferences;
import unnamed.SettingsReaderImpl;
import unnamed.ShutterSoundPlayer;
import unnamed.SoundPlayer;
import unnamed.VideoRecorder;
import unnamed.WarningLauncher;

/**
 * Implementing ReportListener lets the recorder report status and errors, which are shown as a
 * separate status notification.
 */
public class BackgroundControlService extends RoboService implements ReportListener {
    private static final String TAG = "BackgroundControlService";

    /**
     * Two distinct ids let the control notification, which is also the foreground notification,
     * and the status-message notification coexist; notifying again with either id replaces that
     * notification.
     */
    private static final int NOTIFICATION_ID = 1294864;
    private static final int STATUS_NOTIFICATION_ID = 1284774;

    /**
     * Used by both the channel created on Android O and later and every notification builder
     * there; notifications posted with an id whose channel does not exist are not shown on those
     * versions.
     */
    private static final String CHANNEL_ID = "roadly_channel";

    /**
     * Set true at the end of onCreate and false in onDestroy; static, so other classes can read it
     * without a reference to the service.
     */
    public static boolean running = false;

    /**
     * Time the last countdown was cancelled; static, so the five-minute hold-off in
     * startDraradexExitTimer survives a restart of the service within the same process.
     */
    private static long lastExitTime = 0;

    @Inject
    private CameraService videoRecorder;

    @Inject
    private CameraManager cameraManager;

    @Inject
    private ShutterSoundPlayer recordIndicator;

    /**
     * Set only when background indication is on and both system services exist, so every use is
     * null-checked or inside that branch.
     */
    @Nullable
    private OverlayController overlayController;

    @Inject
    private SettingsReaderImpl settings;

    @Inject
    private ApplicationEventManager listenerRegistry;

    @Inject
    private WarningLauncher intentHandler;

    /**
     * The floating panel; stays null when the panel is disabled or inflation was skipped, which
     * removeOverlayView checks.
     */
    private View overlayView;

    /**
     * True while a countdown runs; prevents a second countdown from starting on top of it.
     */
    private boolean exitTimerActive = false;
    /**
     * Set by the break.exit broadcast and cleared by the two draradex exit broadcasts; blocks new
     * countdowns and suppresses the countdown toasts.
     */
    private boolean breakActive;
    /**
     * Latches true if a break was seen during a countdown, so the exit is cancelled even if the
     * break has ended by the time it finishes.
     */
    private boolean breakObserved;
    /**
     * Set only by the force-stop broadcast; onDestroy then leaves the recorder running and the
     * preview bound.
     */
    private boolean forceStopped = false;

    private NotificationManager notificationManager;
    private SelmemexApplication application;

    /**
     * Created in onCreate on the main thread; the panel timer posts UI updates through it, so it
     * must exist before addOverlayView runs.
     */
    private Handler mainHandler;

    @InjectResource(R.drawable.rec_on)
    Drawable recordOnIcon;

    @InjectResource(R.drawable.rec_off)
    Drawable recordOffIcon;

    /**
     * Created by addOverlayView and cancelled in removeOverlayView; null when no panel was added.
     */
    private Timer recordingTimer;

    /**
     * True while a worker thread is inside videoRecorder.startRecording. Static and atomic because
     * the receiver, the panel button and onCreate can all request a start from different threads.
     */
    private static AtomicBoolean recordingStarting = new AtomicBoolean(false);

    /**
     * Runs on the main thread for each registered action. The exit check is a separate if, while
     * the checks from draradex.exit.force onward form one else-if chain.
     */
    private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Created per broadcast so the toggle branch can persist the user's recording choice.
            final SettingsPreferences settingsPreferences = new SettingsPreferences(context);
            if (action != null) {
                // Full exit: stops the application and then this service.
                if ("ru.selmemex.android.exit".equals(action)) {
                    application.stop();
                    stopSelf();
                }
                // Clears any break and asks for the exit countdown two minutes later instead of
                // immediately.
                if ("ru.selmemex.android.draradex.exit".equals(action)) {
                    breakActive = false;
                    scheduleExitCheck();
                }
                // Clears any break and starts the countdown now, still subject to its own guards.
                if ("ru.selmemex.android.draradex.exit.force".equals(action)) {
                    breakActive = false;
                    startDraradexExitTimer();
                }
                else if ("ru.selmemex.android.break.exit".equals(action)) {
                    breakActive = true;
                } else if ("ru.selmemex.android.video_record_start".equals(action) ||
                        action.equals("ru.selmemex.android.video_record_stop")) {
                    updateNotification();
                } else if (action.equals("ru.selmemex.android.toggle_video_record")) {
                    // Same toggle as the panel button: it persists the new choice, then stops
                    // synchronously or starts on a worker thread, and plays the matching sound.
                    if (videoRecorder.isRecording()) {
                        settingsPreferences.setRecordVideo(false);
                        videoRecorder.stopRecording();
                        recordIndicator.playStopSound();
                    }
                    else {
                        // Skips the request while a start is already in flight, so repeated taps
                        // cannot launch a second start.
                        if (!recordingStarting.get()) {
                            settingsPreferences.setRecordVideo(true);
                            startRecording();
                            recordIndicator.playStartSound();
                        }
                    }
                }
                else if ("ru.selmemex.android.background_service_force_stop".equals(action)) {
                    forceStopped = true;
                    stopForeground(true);
                    stopSelf();
                }
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent goes to the warning launcher first; the return value is whatever
        // RoboService's default returns.
        intentHandler.handleAutoStartIntent(intent);

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * On Android O and later a notification only appears on an existing channel, so the
     * low-importance channel, visible on the lock screen, is created before the foreground
     * notification is built. notificationManager must be assigned first because buildNotification
     * returns null without it.
     */
    private void startForegroundWithChannel() {
        CharSequence name = "Roadly Channel";
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(mChannel);
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    @Override
    public void onCreate() {
        Logger.getInstance().info(TAG, "BackgroundControlService.onCreate");
        super.onCreate();

        // Going foreground first in onCreate satisfies the platform rule that a service started
        // with startForegroundService must call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundWithChannel();
        } else {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            startForeground(NOTIFICATION_ID, buildNotification());
        }

        // Bound to the main thread's looper because onCreate runs there.
        mainHandler = new Handler();

        application = SelmemexApplication.getInstance();

        // The application must be initialized before it is started.
        application.initialize();
        application.start();

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // Rebuilds the control notification now that the application is running; buildNotification
        // reads the recorder state for the button label.
        updateNotification();

        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("ru.selmemex.android.toggle_video_record");
        intentFilter.addAction("ru.selmemex.android.draradex.exit");
        intentFilter.addAction("ru.selmemex.android.exit");
        intentFilter.addAction("ru.selmemex.android.break.exit");
        intentFilter.addAction("ru.selmemex.android.video_record_start");
        intentFilter.addAction("ru.selmemex.android.video_record_stop");
        intentFilter.addAction("ru.selmemex.android.background_service_force_stop");
        intentFilter.addAction("ru.selmemex.android.draradex.exit.force");

        // From Android 13 a runtime-registered receiver must declare whether it is exported;
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app, which includes the
        // notification's PendingIntent broadcasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(actionReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(actionReceiver, intentFilter);
        }

        // If the panel cannot be added because of missing overlay permission, onCreate stops here:
        // the camera is not opened, no warning overlay is created and running stays false.
        if (settings.isFloatPanelEnabled() && !addOverlayView()) {
            return;
        }

        // Started with no screen before ("start in background"), the camera is not open yet.
        cameraManager.initCamera();
        // Restarts the recorder, registers this service for its reports, then binds the preview to
        // the window manager; the camera must already be open for this.
        videoRecorder.restart();
        videoRecorder.addListener(BackgroundControlService.this);
        videoRecorder.bindPreviewPresenter(windowManager);

        // Starting here reuses the same guarded worker-thread path as the button and broadcast
        // toggles.
        if (settings.isRecordingEnabled()) {
            startRecording();
        }

        // stopSelf only requests the stop; the rest of onCreate still runs.
        if (!cameraManager.isCameraOpen()) {
            Toast.makeText(BackgroundControlService.this, R.string.camera_not_available, Toast.LENGTH_LONG).show();
            stopSelf();
        }

        Handler handler = new Handler();
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        // The warning overlay needs both system services and the background-indication setting;
        // sign and camera listeners are then added according to their own settings.
        if (windowManager != null && inflater != null && settings.isBackgroundIndication()) {
            overlayController = new OverlayController(this, windowManager, handler);
            if (settings.isWarnAboutSigns()) {
                listenerRegistry.addSignListener(overlayController);
            }

            if (settings.isWarnAboutCameras()) {
                listenerRegistry.addCameraListener(overlayController);
            }
            // Recognition is started whenever the overlay is created, even if neither listener was
            // added.
            listenerRegistry.startRecognition();

            // Posting defers addOverlay to a later pass of the main loop, after onCreate returns.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    overlayController.addOverlay();
                }
            });
        }
        // Reached on every path except the early return when the panel could not be added.
        running = true;
    }

    @Override
    public void onDestroy() {
        Logger.getInstance().info(TAG, "BackgroundControlService.onDestroy");
        super.onDestroy();

        // The panel and its timer go first, then the receiver, so no broadcast or timer tick
        // touches the service while it is being torn down.
        removeOverlayView();
        unregisterReceiver(actionReceiver);
        cancelNotification();
        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);

        // The listener is always removed; stopping the recorder and unbinding the preview are
        // skipped after a force stop.
        videoRecorder.removeListener(this);
        if (!forceStopped) {
            videoRecorder.stop();
            videoRecorder.unbindPreviewPresenter(windowManager);
        }

        // Null when background indication was off or onCreate returned early, in which case no
        // listeners were added.
        if (overlayController != null) {
            overlayController.removeOverlay();

            listenerRegistry.removeSignListener(overlayController);
            listenerRegistry.removeCameraListener(overlayController);
        }
        running = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind; the service is controlled only through start
        // intents and broadcasts.
        return null;
    }

    /**
     * Inflates the floating panel, wires its record, open-app and drag handlers, starts a
     * once-per-second refresh timer and adds the panel as an overlay window. Returns false only
     * when adding the window throws; in that case it shows a toast and opens the overlay
     * permission screen. It also returns true when a system service is missing and nothing was
     * added.
     */
    private boolean addOverlayView() {
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        if (windowManager != null && inflater != null) {
            // Shared by the click and drag handlers to persist the recording choice and the panel
            // position.
            final SettingsPreferences settingsPreferences = new SettingsPreferences(this);

            overlayView = inflater.inflate(R.layout.background_control_view, null);

            final RelativeLayout videoButtonRegion = overlayView.findViewById(R.id.videoButtonRegion);
            final ImageView imageView = overlayView.findViewById(R.id.videoImage);

            // Mirrors the broadcast toggle but also switches the icon at once instead of waiting
            // for the next timer tick.
            videoButtonRegion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (videoRecorder.isRecording()) {
                        settingsPreferences.setRecordVideo(false);
                        videoRecorder.stopRecording();
                        recordIndicator.playStopSound();
                        imageView.setImageDrawable(recordOffIcon);
                    }
                    else {
                        // While a start is in flight the tap is ignored; the icon is already shown
                        // as on by the timer in that state.
                        if (!recordingStarting.get()) {
                            settingsPreferences.setRecordVideo(true);
                            startRecording();
                            recordIndicator.playStartSound();
                            imageView.setImageDrawable(recordOnIcon);
                        }
                    }
                }
            });

            // Long press brings the main activity to the front; NEW_TASK is needed to start an
            // activity from a service, and SINGLE_TOP reuses an existing top instance.
            videoButtonRegion.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    Logger.getInstance().info(TAG, "BackgroundControlService.onLongClick");
                    Intent startIntent = new Intent(BackgroundControlService.this, SelmemexActivity.activityClass);
                    startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(startIntent);
                    return true;
                }
            });
            
            RelativeLayout dragButtonRegion = overlayView.findViewById(R.id.dragButtonRegion);

            // Drags the whole panel. DOWN records the finger's offset from the window origin, MOVE
            // keeps that offset, and UP saves the final position. Returning true consumes every
            // event, so the drag region never passes touches to other handlers.
            dragButtonRegion.setOnTouchListener(new View.OnTouchListener() {
                private int dragOffsetX;
                private int dragOffsetY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int x = (int) event.getRawX();
                    int y = (int) event.getRawY();

                    WindowManager.LayoutParams params =
                            (WindowManager.LayoutParams) overlayView.getLayoutParams();

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Example: a touch at raw (500, 300) on a panel at (100, 50) stores an
                            // offset of (400, 250); moving to (520, 310) then places the panel at
                            // (120, 60).
                            dragOffsetX = x - params.x;
                            dragOffsetY = y - params.y;
                            break;
                        // Only the final position is persisted, not every intermediate move.
                        case MotionEvent.ACTION_UP:
                            settingsPreferences.setBackgroundPanelPosition(params.x, params.y);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            params.x = x - dragOffsetX;
                            params.y = y - dragOffsetY;
                            // Repositions the existing window without removing and re-adding it.
                            windowManager.updateViewLayout(overlayView, params);
                            break;
                    }
                    return true;
                }
            });

            final TextView timeView = overlayView.findViewById(R.id.recordingTime);

            // Runs on its own timer thread with no initial delay and a 1000 ms period; since views
            // may only be touched on the main thread, each tick posts its work through
            // mainHandler.
            recordingTimer = new Timer();
            recordingTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // We must post a message to thread of UI to update timer
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // Three display states: recording shows the elapsed time and the on
                            // icon; a start in flight shows the on icon but leaves the time alone;
                            // idle shows the off icon and resets the time to 00:00.
                            if (videoRecorder.isRecording()) {
                                timeView.setText(FormatUtils.formatMinutesSeconds((int) videoRecorder.getRecordingDuration()));
                                imageView.setImageDrawable(recordOnIcon);
                            } else if (recordingStarting.get()) {
                                imageView.setImageDrawable(recordOnIcon);
                            } else {
                                imageView.setImageDrawable(recordOffIcon);
                                timeView.setText("00:00");
                            }
                        }
                    });
                }
            }, 0, 1000);

            // Both dimensions wrap the inflated layout, so the window is only as large as the
            // panel.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            // From Android O apps must use TYPE_APPLICATION_OVERLAY for windows drawn over other
            // apps; earlier versions use TYPE_SYSTEM_ALERT.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            }
            // NOT_FOCUSABLE keeps key input with the app underneath, and NOT_TOUCH_MODAL lets
            // touches outside the panel reach the windows behind it.
            params.flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED |
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

            // Translucent format allows the panel's transparent areas to show what lies
            // underneath.
            params.format = PixelFormat.TRANSLUCENT;
            // Restores the position saved by the last drag.
            params.x = settingsPreferences.getBackgroundPanelX();
            params.y = settingsPreferences.getBackgroundPanelY();

            try {
                // addView throws when the app may not draw overlays, which is what the catch
                // handles.
                windowManager.addView(overlayView, params);
            }
            catch (RuntimeException e) {
                Toast.makeText(this, R.string.systemWindowsPermissionRequest, Toast.LENGTH_LONG).show();

                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return false;
            }
        }
        return true;
    }

    private void removeOverlayView() {
        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);

        // Clearing the touch listener first means a late touch event cannot call updateViewLayout
        // on a removed view.
        if (windowManager != null && overlayView != null) {
            RelativeLayout dragButtonRegion = overlayView.findViewById(R.id.dragButtonRegion);
            dragButtonRegion.setOnTouchListener(null);
            try {
                windowManager.removeView(overlayView);
            }
            catch (Exception e) {
                // Already removed
            }
        }
        // Stops the once-per-second UI refresh; the timer exists only if a panel was built.
        if (recordingTimer != null) {
            recordingTimer.cancel();
        }
    }

    /**
     * Builds the ongoing control notification with buttons to open the app, toggle recording and
     * exit, each wired to an intent the receiver or the system handles. The record button label
     * reflects the recorder state at build time. Returns null when notificationManager is not set
     * yet.
     */
    private Notification buildNotification() {
        // Applies the saved language so the getString labels below come out in the user's chosen
        // locale.
        LocaleUtils.setLocaleFromDefaultPrefs(this, "pref_selmeMexLanguage");
        NotificationCompat.Builder mNotifyBuilder;

        if (notificationManager != null ) {
            Intent startIntent = new Intent(this, SelmemexActivity.activityClass);
            Intent videoIntent = new Intent("ru.selmemex.android.toggle_video_record");
            Intent exitIntent = new Intent("ru.selmemex.android.exit");

            // The two buttons send broadcasts to the receiver; the body opens the main activity.
            // All use request code 0 and no flags.
            PendingIntent videoPendingIntent = PendingIntent.getBroadcast(this, 0, videoIntent, 0);
            PendingIntent exitPendingIntent = PendingIntent.getBroadcast(this, 0, exitIntent, 0);
            PendingIntent startPendingIntent = PendingIntent.getActivity(this, 0, startIntent, 0);

            RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification_control_view);
            remoteViews.setOnClickPendingIntent(R.id.parentView, startPendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.videoButton, videoPendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.exitButton, exitPendingIntent);
            remoteViews.setCharSequence(R.id.exitButton, "setText", getString(R.string.exit));

            if (videoRecorder.isRecording()) {
                remoteViews.setCharSequence(R.id.videoButton, "setText", getString(R.string.stopRecord));
            }
            else {
                remoteViews.setCharSequence(R.id.videoButton, "setText", getString(R.string.startRecord));
            }

            // The branches differ only in the constructor: O and later must name the channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mNotifyBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
                mNotifyBuilder.setContent(remoteViews).setOngoing(true)
                        .setSmallIcon(R.drawable.ic_launcher);
                return mNotifyBuilder.build();
            }
            else {
                mNotifyBuilder = new NotificationCompat.Builder(this);
                mNotifyBuilder.setContent(remoteViews).setOngoing(true)
                        .setSmallIcon(R.drawable.ic_launcher);
                return mNotifyBuilder.build();
            }
        }
        else {
            return null;
        }
    }

    /**
     * Reuses NOTIFICATION_ID, so the foreground notification is replaced in place rather than a
     * second one added.
     */
    private void updateNotification() {
        LocaleUtils.setLocaleFromDefaultPrefs(this, "pref_selmeMexLanguage");
        Notification notification = buildNotification();
        if (notificationManager != null && notification != null) {
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }

    private void cancelNotification() {
        // Cancels only the control notification; a status message posted by onMessage stays.
        if (notificationManager != null ) {
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }

    /**
     * Posts each recorder report as a status notification under its own id, so it never replaces
     * the control notification and each new message replaces the previous one.
     */
    @Override
    public void onMessage(String message) {
        if (notificationManager != null) {
            NotificationCompat.Builder notificationBuilder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
                notificationBuilder
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle("SelmeMex")
                        .setContentText(message);
                notificationManager.notify(STATUS_NOTIFICATION_ID, notificationBuilder.getNotification());
            } else {
                notificationBuilder = new NotificationCompat.Builder(this);
                notificationBuilder
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle("SelmeMex")
                        .setContentText(message);

                notificationManager.notify(STATUS_NOTIFICATION_ID, notificationBuilder.getNotification());
            }
        }
    }

    /**
     * Errors use the same status notification, showing only the exception's message.
     */
    @Override
    public void onError(Exception e) {
        onMessage(e.getMessage());
    }

    /**
     * Lets background threads, such as the panel timer, hand UI work to the main thread.
     */
    private void runOnMainThread(Runnable run) {
        mainHandler.post(run);
    }

    /**
     * Starts recording on a new thread so the main thread is not blocked. Each call spawns a
     * thread, but the guard inside means at most one start runs at a time.
     */
    public void startRecording() {
        Runnable recordingTask = new Runnable() {
            @Override
            public void run() {
                // The compare-and-set lets only one thread flip the flag from false to true; a
                // second caller that loses the race, or finds recording already running, does
                // nothing.
                if (!videoRecorder.isRecording() && recordingStarting.compareAndSet(false, true)) {
                    try {
                        videoRecorder.startRecording();
                    } catch (VideoRecorder.RecordException e) {
                        e.printStackTrace();
                        onMessage(e.getMessage());
                    }
                    finally {
                        // Always cleared, on success or failure, so a failed start does not block
                        // later attempts.
                        recordingStarting.set(false);
                    }
                }
            }
        };
        Thread recordingThread = new Thread(recordingTask);
        recordingThread.start();
    }
    
    /**
     * Runs a 30-second countdown after which the application exits unless the driver reacts,
     * either by moving the floating panel away from the position recorded at the start or by a
     * break broadcast arriving. A cancelled countdown starts a hold-off during which new
     * countdowns are ignored.
     */
    public void startDraradexExitTimer() {
        // Skips when a countdown is already running, a break is active, or less than 300 000 ms
        // (five minutes) have passed since the last cancellation. lastExitTime starts at 0, so the
        // first call is never held off.
        if (exitTimerActive || breakActive || System.currentTimeMillis() - lastExitTime < 300_000) return;

        // Position snapshot compared on every tick and at the end; any change in the stored
        // position counts as the driver's response.
        final int panelX = settings.getBackgroundPanelX();
        final int panelY = settings.getBackgroundPanelY();

        // Cleared for each new countdown so a break from an earlier one cannot cancel this one.
        exitTimerActive = true;
        breakObserved = false;

        // Immediately start DraraDex exit timer sound
        final SoundPlayer soundPlayer = new SoundPlayer(this);
        soundPlayer.playResource(R.raw.draradex_exit_timer, true);

        // Runs 30 000 ms with a tick every 2 000 ms, so about fifteen ticks; on a tick with 28 000
        // ms left the toast shows 28 seconds.
        CountDownTimer timer = new CountDownTimer(30_000, 2_000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The reminder toast is shown only while the panel is unmoved and no break is
                // active.
                if (panelX == settings.getBackgroundPanelX() && panelY == settings.getBackgroundPanelY() && !breakActive) {
                    Toast.makeText(BackgroundControlService.this, String.format(getString(R.string.draradex_off_floating_panel_dialog), millisUntilFinished / 1000), Toast.LENGTH_SHORT).show();
                }

                // Records a break seen at any tick, even if it ends before onFinish.
                if (breakActive) {
                    breakObserved = true;
                }
            }

            @Override
            public void onFinish() {
                // Exits only when the panel never moved and no break was active at the end or seen
                // during the countdown.
                if (panelX == settings.getBackgroundPanelX() && panelY == settings.getBackgroundPanelY() && !breakActive && !breakObserved) {
                    soundPlayer.playResource(R.raw.draradex_exit, true);
                    finishAndStop();
                }
                else {
                    // On cancellation the countdown flag is released and the time is stored, which
                    // starts the five-minute hold-off checked above.
                    Toast.makeText(BackgroundControlService.this, getString(R.string.draradex_detection_cancelled), Toast.LENGTH_LONG).show();
                    exitTimerActive = false;
                    lastExitTime = System.currentTimeMillis();
                }
            }
        };
        timer.start();

    }
    
    /**
     * Closes the main activity if one is alive, stops the application and then this service.
     */
    public void finishAndStop() {
        if (SelmemexActivity.getInstance() != null) {
            SelmemexActivity.getInstance().finish();
        }
        application.stop();
        stopSelf();
    }

    /**
     * Each call posts its own delayed check, so several broadcasts can queue several checks; the
     * guards in startDraradexExitTimer keep them from overlapping.
     */
    public void scheduleExitCheck() {
        // Run it two minutes later
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                startDraradexExitTimer();
            }
        };
        // The Handler uses the calling thread's looper, which is the main thread when called from
        // the receiver.
        Handler checkHandler = new Handler();
        checkHandler.postDelayed(task, 120_000);
    }

}
