/*
 * The main driving screen: it ties injected services (GPS listener, sign recognition, camera
 * recorder, connectivity watcher, region/sign/camera event manager, billing checkout) to on-screen
 * views and sounds. onCreate sets window flags, inflates the layout and loads purchases; onResume
 * starts the application, camera, listeners, a broadcast receiver, a mileage session and
 * once-a-second timers, and onPause undoes each of these in turn. When paused, a 30-second timer
 * ends the mileage session unless the screen resumes first. Callbacks that may arrive on worker
 * threads post their view work through runOnUiThread. Fields such as gpsSearching, areaName,
 * pendingMessage and lastLocationTime are written by callbacks and read by the one-second UI
 * refresh task.
 */
package ru.selmemex.android.activities;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.inject.Inject;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.ProductTypes;
import org.solovyev.android.checkout.Purchase;

import javax.annotation.Nonnull;

import roboguice.RoboGuice;
import roboguice.inject.InjectFragment;
import roboguice.inject.InjectView;

import ru.selmemex.android.R;
import ru.selmemex.android.SelmemexApplication;
import ru.selmemex.android.dialogs.DraradexQuitDialog;
import ru.selmemex.android.dialogs.ShareWithFriendsDialogFragment;
import ru.selmemex.android.fragments.SpeedFragment;
import ru.selmemex.android.fragments.indication.SignsFragment;
import ru.selmemex.android.fragments.sliding.SlidingInfoFragment;
import ru.selmemex.android.helper.SystemHelper;
import ru.selmemex.android.model.api.MetaSign;
import ru.selmemex.android.model.indication.CameraView;
import ru.selmemex.android.model.object.Node;
import ru.selmemex.android.model.sensor.GPSListener;
import ru.selmemex.android.model.sensor.GPSListenerCallback;
import ru.selmemex.android.model.sensor.GPSLocationCallback;
import ru.selmemex.android.model.sensor.SelmemexLocation;
import ru.selmemex.android.settings.SettingsActivity;
import ru.selmemex.android.shop.Premium;
import ru.selmemex.android.views.RecordingIndicatorView;

import unnamed.NotificationRegistry;
import unnamed.OverlayPermissionHelper;
import unnamed.FastDrainDialog;
import unnamed.WarningLabel;
import unnamed.WarningLabelListener;
import unnamed.TextEventListener;
import unnamed.TimedEventListener;
import unnamed.SaveEventListener;
import unnamed.NameEventListener;
import unnamed.WarningLauncher;
import unnamed.ShareHelper;
import unnamed.StorageHelper;
import unnamed.FormatUtils;
import unnamed.RecognitionQueue;
import unnamed.ConnectivityWatcher;
import unnamed.ConnectivityListener;
import unnamed.TrackSoundPlayer;
import unnamed.IndicationDisplay;
import unnamed.ResultCallback;
import unnamed.SignsDisplay;
import unnamed.IntersectionNode;
import unnamed.NodeCountListener;
import unnamed.PowerSaveLevel;
import unnamed.WarningOverlay;
import unnamed.ApplicationEventManager;
import unnamed.CameraService;
import unnamed.RecognitionService;
import unnamed.ReportListener;
import unnamed.MileageHolder;
import unnamed.ChangelogHelper;
import unnamed.SettingsPreferences;
import unnamed.SettingsReaderImpl;
import unnamed.ShutterSoundPlayer;
import unnamed.StateListener;
import unnamed.VideoRecorder;
import unnamed.LogView;
import unnamed.Logger;
import unnamed.CameraManager;
import unnamed.TrialAdvice;
import unnamed.TrialVoicesManager;
import unnamed.DatabaseProvider;

/**
 * Besides being the activity, it is the listener object handed to the recorder, event manager,
 * connectivity watcher, GPS warning label and EventBus, so registering "this" in onResume and
 * removing "this" in onPause must stay paired.
 */
@SuppressLint("Registered")
public class SelmemexActivity extends RoboBindToServiceFragmentActivity implements WarningLabelListener
        , TextEventListener
        , TimedEventListener
        , NameEventListener
        , ConnectivityListener
        , IndicationDisplay
        , ResultCallback
        , SignsDisplay
        , ReportListener
        , StateListener {
    public static boolean isVisible = false;
    /**
     * Set true only at the end of a successful onResume and false in onPause; static so other
     * classes can read it without holding the activity.
     */
    public static boolean isResumed = false;
    /**
     * Stamped at the end of onResume, after listeners and timers are running.
     */
    public static long lastResumeTime = 0;
    /**
     * Milliseconds, used twice by restoreBrightnessDelayed: as the post delay and as the minimum
     * idle time since the last brightenScreen.
     */
    public static int brightnessDelay = 5 * 1000; // 5 seconds
    /**
     * Written by brightenScreen; each delayed brightness restore compares against it, so a newer
     * brighten call postpones dimming.
     */
    public static long lastUserActivityTime = 0;
    private static final boolean debugEnabled = false;

    private static final String TAG = "SelmemexActivity";
    private static final String TAG_CHANGELOG = "changelog";

    /**
     * Set in onCreate to the newest created activity; returned by getInstance.
     */
    private static SelmemexActivity instance;

    /**
     * onResume overwrites it with getClass(), so it names the concrete subclass that resumed last.
     */
    public static Class<? extends SelmemexActivity> activityClass = CameraActivity.class;

    /**
     * True only while a worker thread from startVideoRecording is inside recorder.startRecording;
     * compareAndSet lets just one start run at a time, and the recording indicator also reads it
     * to show a start in progress.
     */
    private static final AtomicBoolean recordingActive = new AtomicBoolean(false);
    public static Handler handler = new Handler();

    /**
     * Текстовое поле для отображения текущих координат с GPS.
     */
    @InjectView(R.id.gps_coordinates)
    private TextView gpsCoordinatesView;

    /**
     * Текстовое поле для отображения текущей скорости.
     */
    @InjectView(R.id.current_speed)
    private TextView currentSpeedView;

    /**
     * Текстовое поле для отображения количества дорожных знаков на память.
     */
    @InjectView(R.id.nodes_counter)
    private TextView nodesCounterView;

    /**
     * Индикатор, показывающий идет ли запись видео на данный момент.
     */
    @InjectView(R.id.recording_indicator)
    private RecordingIndicatorView recordingIndicator;

    /**
     * Фрагмент для отображения распознанных дорожных знаков.
     */
    @InjectFragment(R.id.nodes_fragment)
    private SignsFragment signsFragment;

    /**
     * The UI refresh task resets this fragment's speed colour when no location has arrived for
     * more than 5 seconds.
     */
    @InjectFragment(R.id.speed_fragment)
    private SpeedFragment speedFragment;

    /**
     * Parent view into which every WarningLabel field shows and hides itself.
     */
    @InjectView(R.id.warning_labels)
    private ViewGroup warningLabelsContainer;

    /**
     * The area views are driven by the UI refresh task from areaName, which onResult fills in.
     */
    @InjectView(R.id.area_name)
    private TextView areaNameView;

    @InjectView(R.id.area_info)
    private TextView areaInfoView;

    @InjectView(R.id.area_container)
    private View areaContainer;

    /**
     * The two status lines show, in order, the first two messages collected by the UI refresh task
     * on each tick.
     */
    @InjectView(R.id.status_bar1)
    private TextView statusBar1;

    @InjectView(R.id.status_bar2)
    private TextView statusBar2;

    /**
     * Attached to LogView in onResume and detached in onPause, so log lines only reach it while
     * the screen is resumed.
     */
    @InjectView(R.id.debugTextView)
    private TextView debugTextView;

    /**
     * Its root directory is checked before the gallery opens; the path is also put into the error
     * message.
     */
    @Inject
    private StorageHelper videoStorage;

    /**
     * Read by the node counter listener to count stored nodes and intersections.
     */
    @Inject
    private SQLiteDatabase database;

    /**
     * Receives two callbacks from this class: the debug GPS callback and the current session's
     * mileage calculator.
     */
    @Inject
    private GPSListener gpsListener;

    /**
     * Calls onConnected and onDisconnected while this activity is registered, between onResume and
     * onPause.
     */
    @Inject
    private ConnectivityWatcher connectivityWatcher;

    /**
     * Passed to signsFragment on every refreshSigns call.
     */
    @Inject
    private RecognitionQueue recognitionQueue;

    /**
     * Its power-save mode feeds the status lines and its status string feeds the debug label.
     */
    @Inject
    private RecognitionService recognitionController;

    @Inject
    private Checkout checkout;
    /**
     * Per-activity wrapper around the injected checkout: started in onCreate, stopped in
     * onDestroy, and fed onActivityResult so purchase flows can complete.
     */
    private ActivityCheckout activityCheckout;

    /**
     * Paused in onPause and released in onDestroy.
     */
    @Inject
    private TrackSoundPlayer trackSoundPlayer;

    private Timer refreshTimer;
    /**
     * Runs DebugInfoTask once a second from onResume until onPause cancels it.
     */
    private Timer debugTimer;

    /**
     * The same instance registered in onResume must be passed to unregisterCallback in onPause, so
     * it is kept here.
     */
    private GPSLocationCallback locationCallback;

    /**
     * Kept so onPause can unregister the exact listener object that onResume registered.
     */
    private NodeCountListener nodeCountListener;

    /**
     * One-shot timer armed in onPause and cancelled by startSession or endSession; it is only
     * touched inside the synchronized session methods.
     */
    private Timer autoEndTimer;

    /**
     * Non-null between startSession and endSession; while set, its mileage calculator is
     * registered with the GPS listener and its distance appears in the debug speed text.
     */
    private MileageHolder session;
    /**
     * Taken from getApplication in onCreate; started in onResume, stopped in onPause, and handed
     * the finished session in endSession.
     */
    private SelmemexApplication application;

    /**
     * Delivers region, sign and camera events to this activity; sign and camera listeners are
     * added only when their settings are on.
     */
    @Inject
    private ApplicationEventManager listenerRegistry;

    /**
     * Created and enabled in onResume, disabled and set to null in onPause.
     */
    private OrientationEventListener orientationListener;

    /**
     * Zero until the first pause; isSessionRecent treats zero as "no recent session".
     */
    private long lastPauseTime;
    /**
     * Created in onResume only when sign warnings are enabled, so most uses check it for null
     * first.
     */
    private WarningOverlay overlayView;

    /**
     * Timer to refresh counters and other dynamic elements.
     */
    private Timer uiUpdateTimer;

    /**
     * Handles the auto-start intent once in onCreate.
     */
    @Inject
    private WarningLauncher intentHandler;

    @Inject
    private ShutterSoundPlayer shutterSoundPlayer;

    /**
     * One toast reused by onEvent(TextEvent), so a new text replaces the one on screen instead of
     * queuing another toast.
     */
    private Toast toast;

    /**
     * Map container.
     */
    @InjectView(R.id.mapContainer)
    protected RelativeLayout mapContainer;

    /**
     * Google logo.
     */
    @InjectView(R.id.logoGoogle)
    protected ImageView logoView;

    /**
     * Background container.
     */
    @InjectView(R.id.backgroundContainer)
    protected RelativeLayout backgroundContainer;

    /**
     * Button to show and hide full map view.
     */
    @InjectView(R.id.fullMapButton)
    protected ImageButton fullMapButton;

    /**
     * Camera view to show speed and distance.
     */
    @InjectView(R.id.cameraView)
    protected CameraView cameraView;

    /**
     * Camera controller.
     */
    @Inject
    protected CameraManager cameraSettingsController;

    /**
     * Settings provider.
     */
    @Inject
    protected SettingsPreferences settings;

    /**
     * Video recording controller.
     */
    @Inject
    protected CameraService recorder;

    /**
     * An instance of an EventBus.
     */
    protected EventBus eventBus;

    /**
     * Starts at creation time, so without any fix the UI refresh task switches to "GPS search"
     * about 5 seconds after the activity is created.
     */
    private Date lastLocationTime = new Date();

    /**
     * Registered in onResume and unregistered in onPause, so these actions are handled only while
     * the screen is resumed. Each action has its own if, and one intent carries one action, so at
     * most one branch runs per broadcast.
     */
    private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A warning makes the screen bright at once; restoreBrightnessDelayed dims it again
            // once brightnessDelay has passed without another brighten.
            if ("ru.selmemex.android.show_warning".equals(action)) {
                brightenScreen();
                restoreBrightnessDelayed();
            }

            if ("ru.selmemex.android.video_record_start".equals(action)
                    || "ru.selmemex.android.video_record_stop".equals(action)) {
                updateRecordingIndicator();
            }

            // The three quit-dialog actions show the normal dialog, show the forced one, or
            // dismiss whichever is open.
            if ("ru.selmemex.android.draradex.exit".equals(action)) {
                DraradexQuitDialog.showQuitDialog(context);
            }

            if ("ru.selmemex.android.draradex.exit.force".equals(action)) {
                DraradexQuitDialog.showForceQuitDialog(context);
            }

            if ("ru.selmemex.android.break.exit".equals(action)) {
                DraradexQuitDialog.dismissDialog();
            }

            if ("SHOW_FAST_DRAIN_DIALOG".equals(action)) {
                // The dialog is built on the UI thread and shown only if the user has not opted
                // out of this dialog.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FastDrainDialog dialog = new FastDrainDialog(SelmemexActivity.this, settings);

                        if (!settings.isOptedOut(dialog)) {
                            dialog.showFastDrainDialog();
                        }
                    }
                });
            }
        }
    };
    /**
     * Debug panel, shown or hidden by updateDebugVisibility on each resume; its labels are filled
     * by DebugInfoTask.
     */
    @InjectView(R.id.debugInfoContainer)
    private LinearLayout debugInfoContainer;
    @InjectView(R.id.fpsLabel1)
    private TextView cameraStatusLabel;
    @InjectView(R.id.fpsLabel2)
    private TextView recognitionStatusLabel;

    /**
     * Written by onResult from event-manager callbacks and read once a second by the UI refresh
     * task.
     */
    String areaName = "";

    /**
     * Only this label gets the activity as its listener, so tapping it calls onHideClicked, which
     * can open location settings.
     */
    private final WarningLabel gpsWarning = new WarningLabel(R.string.enable_gps, this);
    private final WarningLabel internetWarning = new WarningLabel(R.string.enable_internet);
    private final WarningLabel downloadWarning = new WarningLabel(R.string.downloading_warning);
    private final WarningLabel cameraWarning = new WarningLabel(R.string.camera_not_available);
    private final WarningLabel rotationWarning = new WarningLabel(R.string.rotation_warning);
    /**
     * Set true by gpsStarted or when no fix has come for more than 5 seconds; cleared by each
     * received location and by gpsStopped/gpsDisabled; adds the "GPS search" status message while
     * true.
     */
    private boolean gpsSearching = false;
    @InjectView(R.id.fpsLabel3)
    private TextView recorderStatusLabel;
    /**
     * Latest TimedEvent; the UI refresh task shows its text and drops it once it is finished and
     * more than 5 seconds old.
     */
    private TimedEvent pendingMessage = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.getInstance().debug(TAG, "SelmemexActivity.onCreate() " + this);

        super.onCreate(savedInstanceState);

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        DraradexQuitDialog.reset();

        // These flags keep the screen on and let the activity show over the lock screen and wake
        // the display.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // Must come before setContentView; Android refuses window features once content has been
        // added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.selmemex_activity);

        this.application = (SelmemexApplication) getApplication();

        // The result is not used here; the method only shows an error dialog when the problem can
        // be resolved by the user.
        checkGooglePlayServices();

        // The activity checkout must be started before loadInventory below; onDestroy stops it.
        activityCheckout = Checkout.forActivity(this, checkout);
        activityCheckout.start();
        // Marks what billing reports owned, then starts the voice trial once, when the voice catalog
        // was there at this start (the first start fetches it); once the trial has ended, a voice
        // that was not bought is no longer used.
        final boolean voicesKnown = !RoboGuice.getInjector(this).getInstance(DatabaseProvider.class).getVoiceDao().findAll().isEmpty();
        activityCheckout.loadInventory().whenLoaded(new Inventory.Listener() {
            @Override
            public void onLoaded(@Nonnull Inventory.Products products) {
                // Only in-app purchases in the PURCHASED state count: the premium SKU sets the
                // premium flag, any other SKU sets its own purchased flag, and other states are
                // skipped.
                for (Purchase purchase : products.get(ProductTypes.IN_APP).getPurchases()) {
                    if (purchase.state == Purchase.State.PURCHASED && Premium.SKU.equals(purchase.sku)) {
                        settings.setPurchasedPremium(true);
                    } else if (purchase.state == Purchase.State.PURCHASED) {
                        settings.setPurchased(purchase.sku, true);
                    }
                }
                // Marked as loaded even when there are no purchases, so readers can tell "nothing
                // bought" from "not loaded yet".
                settings.setLoadPurchased(true);
                TrialVoicesManager trial = new NotificationRegistry(getApplicationContext()).findProvider(TrialVoicesManager.class);
                if (voicesKnown) {
                    trial.startTrial();
                }
                if (trial.isTrialExpired()) {
                    trial.selectActiveVoice();
                }
            }
        });

        // An auto-start intent is handled once here, not again on each resume.
        intentHandler.handleAutoStartIntent(getIntent());

        eventBus = EventBus.getDefault();

        // Set after the window, checkout and event bus are ready.
        instance = this;

        // Checks whether drawing over other apps is allowed, passing settings for the helper's own
        // use.
        OverlayPermissionHelper helper = new OverlayPermissionHelper(this, settings);
        helper.checkOverlayPermission();
    }

    @Override
    public void onDestroy() {
        Logger.getInstance().debug(TAG, "SelmemexActivity.onDestroy() " + this);

        // Checkout is stopped before the superclass tears the activity down.
        activityCheckout.stop();

        super.onDestroy();

        // force end of session
        endSession();

        // release resources
        trackSoundPlayer.release();

        // If the last pause was less than 30 seconds ago the background service is left running;
        // otherwise it is told to stop.
        if (!isSessionRecent()) {
            stopBackgroundService();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.application_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Each handled item returns true; other ids fall back to the superclass.
        switch(item.getItemId()) {
            case R.id.settings: {
                showSettings(null);
                return true;
            }
            case R.id.about: {
                startActivity(new Intent(this, AboutActivity.class));
                return true;
            }
            case R.id.share_with_friends: {
                ShareHelper.shareWithFriends(this);
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks whether previous session is still recent or not.
     *
     * @return true if session is still recent.
     */
    private boolean isSessionRecent() {
        // Example: paused at t = 1,000,000 ms; at 1,020,000 ms this is true (before 1,030,000), at
        // 1,040,000 ms it is false. Without any pause yet it is false.
        return lastPauseTime != 0 && System.currentTimeMillis() < lastPauseTime + 30000L;
    }

    @Override
    public void onResume() {
        Logger.getInstance().debug(TAG, "SelmemexActivity.onResume()");
        super.onResume();

        // Background mode is ended through the force-stop broadcast. The binder's stopBackground
        // is for "Exit" only: asked here, it would make leaving the screen stop the program.
        stopBackgroundService();
        // Asks any open quit dialog to close now that the screen is in front again.
        sendBroadcast(new Intent("ru.selmemex.android.break.exit"));

        if (settings.isWarnAboutSigns()) {
            // The overlay is attached to the first child of the content view, the root of
            // selmemex_activity; it is rebuilt on each resume while sign warnings are on.
            overlayView = new WarningOverlay(this, new Handler(Looper.getMainLooper()), (ViewManager)((ViewGroup)findViewById(android.R.id.content)).getChildAt(0));
        }

        // The country is only logged.
        String country = getResources().getConfiguration().locale.getCountry();
        Logger.getInstance().info(TAG, "Locale: " + country);

        // Records which subclass is showing, for code that later needs to start this screen again.
        SelmemexActivity.activityClass = getClass();

        // Any failure below is reported to Crashlytics, the application is stopped and the error
        // is rethrown, so a failed resume crashes the activity instead of leaving it half set up.
        try {
            application.initialize();
            this.application.start();

            // initialize the camera settings controller
            cameraSettingsController.initCamera();

            if (cameraSettingsController.isCameraOpen()) {
                cameraWarning.hide(warningLabelsContainer);
            } else {
                cameraWarning.show(warningLabelsContainer);
            }

            // onPause removes all three event-manager listeners unconditionally, even the ones
            // skipped here when their settings are off.
            recorder.addListener(this);

            listenerRegistry.addRegionListener(this);

            if (settings.isWarnAboutSigns()) {
                listenerRegistry.addSignListener(this);
            }

            if (settings.isWarnAboutCameras()) {
                listenerRegistry.addCameraListener(this);
            }

            // Recognition starts only after the listeners are in place, so early results have
            // somewhere to go.
            listenerRegistry.startRecognition();

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("ru.selmemex.android.video_record_start");
            intentFilter.addAction("ru.selmemex.android.video_record_stop");
            intentFilter.addAction("SHOW_FAST_DRAIN_DIALOG");
            intentFilter.addAction("ru.selmemex.android.draradex.exit");
            intentFilter.addAction("ru.selmemex.android.exit");
            intentFilter.addAction("ru.selmemex.android.break.exit");
            intentFilter.addAction("ru.selmemex.android.draradex.exit.force");
            intentFilter.addAction("ru.selmemex.android.show_warning");

            // Paired with unregisterReceiver in onPause; the indicator is refreshed right away
            // instead of waiting for the next broadcast.
            registerReceiver(actionReceiver, intentFilter);
            updateRecordingIndicator();

            refreshTimer = new Timer();

            // Cancels a pending auto-end timer, so a pause shorter than 30 seconds keeps the same
            // mileage session and distance.
            startSession();

            debugTimer = new Timer();
            // First run at once, then every 1000 ms.
            debugTimer.scheduleAtFixedRate(new DebugInfoTask(), 0, 1000);

            updateDebugVisibility();

            SelmemexActivity.isResumed = true;

            SlidingInfoFragment barsFragment = (SlidingInfoFragment) getSupportFragmentManager().findFragmentById(R.id.sliding_info_fragment);

            ChangelogHelper changelogHelper = new ChangelogHelper(this);
            // The tag lookup stops a second changelog dialog from stacking on one that survived
            // recreation; showing it also slides in the info bars and switches the speed limit
            // mode to automatic.
            if (changelogHelper.shouldShow() && getSupportFragmentManager().findFragmentByTag(TAG_CHANGELOG) == null) {
                ChangeLogDialogFragment fragment = new ChangeLogDialogFragment();
                fragment.show(getSupportFragmentManager(), TAG_CHANGELOG);

                barsFragment.slideIn();

                settings.setSpeedLimitModeAutomatic();
            }

            // The shop icon is hidden until the purchased version has been shown.
            if (!settings.isPurchasedVersionShown()) {
                barsFragment.hideShopIcon();
            }

            nodeCountListener = new NodeCountListener() {
                @Override
                public void onNodeCountChanged() {
                    // Counts are read on the notifying thread and only the text update is posted.
                    // Example: 120 nodes with 15 intersections gives the label followed by "120
                    // (15)".
                    final int nodeCount = Node.getCount(database);
                    final int intersectionCount = IntersectionNode.countIntersections(database);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            nodesCounterView.setText(String.format("%s %d (%d)",
                                    getString(R.string.debug_nodes), nodeCount, intersectionCount));
                        }
                    });
                }
            };
            Node.registerNodeCountListener(nodeCountListener);

            // Fires the listeners once so the counter is filled now, not only at the next change.
            Node.triggerNodeCountListeners();

            connectivityWatcher.addListener(SelmemexActivity.this);

            locationCallback = new GpsDebugCallback();
            gpsListener.registerCallback(locationCallback, false);

            uiUpdateTimer = new Timer();
            // Refreshes recording time, area banner, status lines and GPS staleness once a second;
            // all work runs on the UI thread because it touches views.
            uiUpdateTimer.scheduleAtFixedRate(new TimerTask() {
                // Time the area banner last changed; the banner is hidden once 10 seconds have
                // passed since then.
                private long lastUpdateTime = 0;
                private final long intervalMs = 10 * 1000;

                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // While recording, the indicator shows elapsed seconds formatted as
                            // minutes and seconds; otherwise it shows whether a start is in
                            // progress.
                            if (recorder.isRecording()) {
                                int seconds = (int)recorder.getRecordingDuration();
                                recordingIndicator.setCurrentTime(FormatUtils.formatMinutesSeconds(seconds));
                            } else {
                                recordingIndicator.setRecordingState(recordingActive.get());
                            }

                            // Acts only when a name is known, no download warning is up, and the
                            // name differs from the shown text, so an unchanged area is not
                            // reshown every second.
                            if (areaName != null && !downloadWarning.isShown()
                                    && !areaName.equals(areaNameView.getText())) {

                                // "none" as the stored last area means no area yet: show name and
                                // info. A different stored area shows just the name. The same area
                                // hides the banner. The name is then stored either way.
                                if (settings.getLastArea().equals("none")) {
                                    areaNameView.setText(areaName);
                                    areaNameView.setVisibility(View.VISIBLE);
                                    areaInfoView.setVisibility(View.VISIBLE);
                                    areaContainer.setVisibility(View.VISIBLE);
                                } else if (!settings.getLastArea().equals(areaName)) {
                                    areaNameView.setText(areaName);
                                    areaInfoView.setVisibility(View.GONE);
                                    areaContainer.setVisibility(View.VISIBLE);
                                } else {
                                    areaContainer.setVisibility(View.GONE);
                                }

                                settings.setLastArea(areaName);

                                lastUpdateTime = System.currentTimeMillis();
                            }

                            // Example: banner set at 12:00:00; the first tick after 12:00:10 hides
                            // it.
                            if (System.currentTimeMillis() > lastUpdateTime + intervalMs) {
                                areaContainer.setVisibility(View.GONE);
                            }

                            List<String> messages = new ArrayList<String>();

                            // Both lines are hidden each tick and shown again only if enough
                            // messages are collected.
                            statusBar1.setVisibility(View.GONE);
                            statusBar2.setVisibility(View.GONE);

                            if (gpsSearching) {
                                messages.add(getString(R.string.gps_search));
                            }

                            // A finished message is kept until its timestamp is more than 5
                            // seconds old. Example: stamped 12:00:00 and finished, it is dropped
                            // on the first tick after 12:00:05.
                            if (pendingMessage != null && pendingMessage.isFinished()) {
                                Calendar c = Calendar.getInstance();
                                c.add(Calendar.SECOND, -5);
                                if (pendingMessage.getTimestamp().before(c.getTime())) {
                                    pendingMessage = null;
                                }
                            }

                            if (pendingMessage != null) {
                                messages.add(pendingMessage.getText());
                            }

                            PowerSaveLevel mode = recognitionController.getMode();

                            // Full power save adds two messages, plain save adds one.
                            if (mode == PowerSaveLevel.FULL_SAVE) {
                                messages.add(getString(R.string.energy_full_save_mode));
                                messages.add(getString(R.string.recognizer_off));
                            } else if (mode == PowerSaveLevel.SAVE) {
                                messages.add(getString(R.string.energy_save_mode));
                            }

                            boolean soundEnabled = SelmemexActivity.this.settings.isAudioNotificationsEnabled();

                            if (!soundEnabled) {
                                messages.add(getString(R.string.soundMuted));
                            }

                            // Status lines are filled only while the speed camera view is hidden.
                            // Messages keep the order added, so GPS search comes first; e.g. GPS
                            // search plus muted sound shows those two, and anything later is not
                            // shown.
                            if (cameraView.getVisibility() != View.VISIBLE) {
                                boolean offline = !settings.isRecognizerEnabled();

                                if (offline) {
                                    messages.add(getString(R.string.recognizer_off));
                                }

                                if (messages.size() > 0) {
                                    statusBar1.setText(messages.get(0));
                                    statusBar1.setVisibility(View.VISIBLE);
                                }

                                if (messages.size() > 1) {
                                    statusBar2.setText(messages.get(1));
                                    statusBar2.setVisibility(View.VISIBLE);
                                }
                            }

                            Calendar c = Calendar.getInstance();
                            c.add(Calendar.SECOND, -5);

                            // No location for more than 5 seconds marks GPS as searching and
                            // resets the speed colour; the next received location clears the flag.
                            if (lastLocationTime.before(c.getTime())) {
                                gpsSearching = true;
                                speedFragment.resetSpeedColor();
                            }
                        }
                    });
                }
            }, 0, 1000);

            // Shows a turned rotation warning when the device stays at ROTATION_0 or ROTATION_180,
            // as mapped by SystemHelper, for 2 seconds, and hides it on any other rotation or an
            // unknown orientation.
            orientationListener = new OrientationEventListener(this) {
                private final static int ROTATION_DELAY_MS = 2000;

                private Timer rotationTimer = null;

                @Override
                public void onOrientationChanged(final int orientation) {
                    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                    int displayRotation = wm.getDefaultDisplay().getRotation();

                    int naturalRotation = SystemHelper.getNaturalRotation(application);
                    final int rotation = SystemHelper.orientationToRotation(application, orientation);

                    // Leaving the watched rotations cancels a pending show, so brief tilts do not
                    // raise the warning.
                    if ((rotation != Surface.ROTATION_0 && rotation != Surface.ROTATION_180)
                            || orientation == ORIENTATION_UNKNOWN) {
                        if (rotationTimer != null) {
                            rotationTimer.cancel();
                            rotationTimer = null;
                        }

                        rotationWarning.hide(warningLabelsContainer);
                    } else {
                        // rotationTimer stays non-null after it fires until the rotation changes,
                        // so one upright stretch schedules the warning only once.
                        if (rotationTimer == null) {
                            rotationTimer = new Timer();

                            rotationTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    int rotationAngle = 0;

                                    // ROTATION_0 gives -90 and ROTATION_180 gives 90; both flip
                                    // sign when the display rotation differs from the natural one.
                                    // Example: ROTATION_0 with a rotated display gives 90.
                                    if (rotation == Surface.ROTATION_0) {
                                        rotationAngle = -90;
                                    } else {
                                        rotationAngle = 90;
                                    }

                                    if (displayRotation != naturalRotation) {
                                        rotationAngle = -rotationAngle;
                                    }

                                    rotationWarning.show(warningLabelsContainer);
                                    rotationWarning.setRotation(rotationAngle);
                                }
                            }, ROTATION_DELAY_MS);
                        }
                    }
                }
            };

            orientationListener.enable();

            NotificationRegistry registry = new NotificationRegistry(getApplicationContext());
            // Every trial notice the registry returns is shown on each resume.
            for (TrialAdvice advice : registry.getAllNotifications()) {
                advice.show(this);
            }

            if (settings.getDelayedSurveyEvent() != null) {
                // The survey event is consumed before showing, so it is cleared even when the
                // dialog ends up not shown.
                settings.clearDelayedSurveyEvent();

                ShareWithFriendsDialogFragment dialog = new ShareWithFriendsDialogFragment();

                Intent intent = getIntent();

                // Shown unless the user opted out or the activity was started with START_MODE
                // AUTO_START or NOTIFICATION_START; with no intent it is shown.
                if (!settings.isOptedOut(dialog)) {
                    if (intent == null) {
                        dialog.show(getSupportFragmentManager(), "share_with_friends");
                    } else if (!"AUTO_START".equals(intent.getStringExtra("START_MODE"))
                            && !"NOTIFICATION_START".equals(intent.getStringExtra("START_MODE"))) {
                        dialog.show(getSupportFragmentManager(), "share_with_friends");
                    }
                }
            }

            LogView.getInstance().attach(debugTextView, this);
        } catch (Exception e) {
            Crashlytics.logException(e);
            SelmemexActivity.this.application.stop();

            throw new RuntimeException(e);
        }

        // The check keeps repeated resumes from registering twice; EventBus rejects a second
        // register of the same subscriber.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }

        // These run after the try block, so they run only when the whole setup succeeded.
        updateActiveCameraIcon();

        lastResumeTime = System.currentTimeMillis();

        updateAudioIcon();
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.getInstance().debug(TAG, "SelmemexActivity.onPause()");
        // Clears the static handler field.
        SelmemexActivity.handler = null;

        // Listener removal mirrors onResume so no callback reaches a paused screen.
        recorder.removeListener(this);

        listenerRegistry.removeSignListener(this);
        listenerRegistry.removeRegionListener(this);
        listenerRegistry.removeCameraListener(this);

        // Paired with registerReceiver in onResume; unregistering a receiver that is not
        // registered throws, so the two must stay balanced.
        unregisterReceiver(actionReceiver);

        SelmemexActivity.isResumed = false;

        // Closes any open quit dialog when the screen leaves the front.
        sendBroadcast(new Intent("ru.selmemex.android.break.exit"));

        signsFragment.clearSigns();

        // The overlay may be null when sign warnings were never enabled.
        if (overlayView != null) {
            overlayView.reset();
            overlayView.releaseSounds();
        }

        if (cameraView != null) {
            cameraView.stopSound();
        }

        connectivityWatcher.removeListener(this);

        gpsListener.unregisterCallback(locationCallback);

        trackSoundPlayer.pause();

        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }

        // The session survives a pause and ends 30 seconds later unless onResume calls
        // startSession first.
        startAutoEndTimer();

        if (debugTimer != null) {
            debugTimer.cancel();
            debugTimer = null;
        }

        Node.unregisterNodeCountListener(nodeCountListener);

        nodeCountListener = null;

        uiUpdateTimer.cancel();

        orientationListener.disable();
        orientationListener = null;

        // Stopped after all listeners and timers are detached; lastPauseTime below then lets
        // onDestroy tell whether the pause was recent.
        application.stop();

        lastPauseTime = System.currentTimeMillis();

        LogView.getInstance().attach(null, this);

        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }
    }

    @Override
    public void onStart() {
        Logger.getInstance().debug(TAG, "SelmemexActivity.onStart()");
        super.onStart();
    }

    @Override
    public void onStop() {
        Logger.getInstance().debug(TAG, "SelmemexActivity.onStop()");
        super.onStop();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Logger.getInstance().debug(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so a purchase started through the checkout can finish.
        activityCheckout.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void refreshSigns() {
        refreshSignsOnUiThread();
    }

    private void refreshSignsOnUiThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SelmemexActivity.this.signsFragment.updateSigns(recognitionQueue);
            }
        });
    }

    @Override
    public void stopRecording() {
        recorder.stopRecording();
    }

    @Override
    public void startRecording() {
        startVideoRecording();
    }

    public void showShop(View view){
        startActivity(new Intent(this, ShopActivity.class));
    }
    public void holderShop(View view){
        startActivity(new Intent(this, PhoneHolderShop.class));
    }

    public void showSettings(View view){
        startActivity(new Intent(this, SettingsActivity.class));
    }

    public void showVideoGallery(View view) {
        // The gallery opens only when the video root directory exists; otherwise an error dialog
        // names the directory.
        if (videoStorage.rootExists()) {
            startActivity(new Intent(this, VideoGalleryActivity.class));
        } else {
            showVideoDirectoryError();
        }
    }

    private void showVideoDirectoryError() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(String.format(getString(R.string.videoDirectoryUnavailable), videoStorage.getRootDir()))
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * Switches between the cameras and restarts the app.
     *
     * @param view current view.
     */
    public void onSetCameraTogglerClick(final View view) {
        // Flips the chosen camera, frees the open one, updates the icon, then restarts the process
        // so the other camera is opened on the next start.
        settings.setFirstSecondCamera(!settings.isFirstSecondCamera());

        cameraSettingsController.releaseCamera();

        updateActiveCameraIcon();

        restartApp(this);
    }

    /**
     * Starts or stops a video recording.
     *
     * @param view current view.
     */
    public void onRecordVideoClick(View view) {
        // The new state is the opposite of what the recorder reports now and is saved as the
        // setting. Starting runs on a worker thread, so the indicator and sound are set here
        // without waiting for it.
        boolean state = !recorder.isRecording();
        settings.setRecordVideo(state);

        if (state) {
            startRecording();

            shutterSoundPlayer.playStartSound();
            recordingIndicator.setRecordingState(true);
        } else {
            stopRecording();

            shutterSoundPlayer.playStopSound();
            recordingIndicator.setRecordingState(false);
        }
    }

    /**
     * Marks current video as favorite.
     *
     * @param view current view reference.
     */
    public void markVideoAsFavorite(View view) {
        // Posted on the event bus for whichever subscriber saves videos.
        eventBus.post(new SaveEventListener.SaveEvent(SaveEventListener.SaveEvent.SaveMethod.SAVE_AS_FAVORITE));
    }

    private void updateDebugVisibility() {
        // Reads the setting through a new reader each time, shadowing the injected settings field.
        SettingsReaderImpl settings = new SettingsReaderImpl(this);

        int visibility = settings.isShowDebugInfo() ? View.VISIBLE : View.GONE;

        debugInfoContainer.setVisibility(visibility);
    }

    @Override
    public void onConnected() {
        internetWarning.hide(warningLabelsContainer);
    }

    @Override
    public void onDisconnected() {
        // With sign warnings on, losing the connection shows the internet warning for 30 seconds.
        if (settings.isWarnAboutSigns()) {
            internetWarning.showForSeconds(warningLabelsContainer, 30);
        }
    }

    @Override
    public void onMessage(final String message) {
        // Toasts appear only while sign warnings are enabled.
        if (settings.isWarnAboutSigns()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(SelmemexActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void onError(final Exception exception) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Exceptions without a message produce no dialog.
                if (exception != null && exception.getMessage() != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SelmemexActivity.this);
                    builder.setMessage(exception.getMessage()).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        });
    }

    @Override
    public void onEvent(TextEvent textEvent) {
        if(toast == null) {
            toast = Toast.makeText(SelmemexActivity.this, "", Toast.LENGTH_LONG);
        }

        toast.setText(textEvent.getText());
        toast.show();
    }

    @Override
    public void onEvent(final NameEvent nameEvent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(SelmemexActivity.this);
                builder
                        .setMessage(nameEvent.getName())
                        .setCancelable(true)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                builder.show();
            }
        });
    }

    @Override
    public void onResult(boolean success, String name) {
        this.areaName = name;
    }

    @Override
    public void showDistance(final double distance) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                brightenScreen();
                restoreBrightnessDelayed();

                cameraView.setVisibility(View.VISIBLE);
                cameraView.setDistance(distance);
                cameraView.updateText();
            }
        });

        cameraView.playCameraSound();
    }

    @Override
    public void showAvgSpeed(final double avgSpeed) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                brightenScreen();
                restoreBrightnessDelayed();

                cameraView.setVisibility(View.VISIBLE);
                cameraView.setAvgSpeed(avgSpeed);
                cameraView.updateText();
            }
        });

        cameraView.playCameraSound();
    }

    @Override
    public void hideCamera() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cameraView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void updateDistance(final double distance) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cameraView.setDistance(distance);
                cameraView.updateText();
            }
        });
    }

    @Override
    public void updateAvgSpeed(final double avgSpeed) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cameraView.setAvgSpeed(avgSpeed);
                cameraView.updateText();
            }
        });
    }

    @Override
    public void startSignsAnimation() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (overlayView != null) {
                    overlayView.showCamera();
                }
            }
        });
    }

    @Override
    public void stopSignsAnimation() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (overlayView != null) {
                    overlayView.hideCamera();
                }
            }
        });
    }

    @Override
    public void onEvent(TimedEvent event) {
        pendingMessage = event;
    }

    @Override
    public void showSign(MetaSign sign, int nodeId, String distanceString) {
        overlayView.show(sign, nodeId, distanceString);
    }

    @Override
    public void clearSigns() {
        if (overlayView != null) {
            overlayView.reset();
        }
    }

    @Override
    public void pauseSigns() {
        if (overlayView != null) {
            overlayView.playSound();
        }
    }

    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setMessage(R.string.dialogLeaveInBackground)
                .setPositiveButton(R.string.workInBackground, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (serviceBinder != null) {
                            serviceBinder.startBackground();
                        }

                        finish();
                    }
                }).setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (serviceBinder != null) {
                    serviceBinder.stopBackground();
                }

                finish();
            }
        });

        builder.show();
    }

    public void updateActiveCameraIcon() {
        // Returns quietly when the layout has no such icon; otherwise false picks the rear image
        // and true the front one.
        final ImageView activeCameraIcon = (ImageView) findViewById(R.id.activeCamera);

        if (activeCameraIcon == null) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!settings.isFirstSecondCamera()) {
                    activeCameraIcon.setImageResource(R.drawable.camera_rear);
                } else {
                    activeCameraIcon.setImageResource(R.drawable.camera_front);
                }
            }
        });
    }

    public void updateAudioIcon() {
        // Returns quietly when the layout has no such icon; the image follows the audio
        // notification setting.
        final ImageView audioIcon = (ImageView) findViewById(R.id.audioNotificationIcon);

        if (audioIcon == null) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (settings.isAudioNotificationsEnabled()) {
                    audioIcon.setImageResource(R.drawable.ic_sound);
                } else {
                    audioIcon.setImageResource(R.drawable.ic_sound_disabled);
                }
            }
        });
    }

    public void onAudioNotificationTogglerClick(final View view) {
        // Toggles the setting and refreshes the icon to match.
        settings.setAudioNotificationsEnabled(!settings.isAudioNotificationsEnabled());
        updateAudioIcon();
    }

    private synchronized void startAutoEndTimer() {
        // Armed only when no timer is pending and a session exists. The one-shot task runs
        // endSession on the timer thread, and synchronization keeps it from racing startSession.
        if (autoEndTimer == null) {
            if (session != null) {
                autoEndTimer = new Timer("AutoEndSessionTimer");
                autoEndTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        endSession();
                    }
                }, 30000L);
            }
        }
    }

    private synchronized void startSession() {
        // Cancelling first keeps a resume within 30 seconds from having its session ended by the
        // old timer.
        if (autoEndTimer != null) {
            autoEndTimer.cancel();
            autoEndTimer = null;
        }

        // An existing session is reused; only a new one registers its mileage calculator.
        if (session == null) {
            Logger.getInstance().info(TAG, "Start new session");

            session = new MileageHolder();
            gpsListener.registerCallback(session.getMileageCalculator(), false);
        }
    }

    private synchronized void endSession() {
        // Called from onDestroy and from the auto-end timer; a second call finds session null and
        // only logs.
        Logger.getInstance().info(TAG, "End session");

        if (autoEndTimer != null) {
            autoEndTimer.cancel();
            autoEndTimer = null;
        }

        if (session != null) {
            // The calculator is unregistered before the session is handed to the application, so
            // no fix is added after it is reported.
            gpsListener.unregisterCallback(session.getMileageCalculator());

            if (application != null) {
                application.onEvent(session);
            }
        }

        session = null;
    }

    private void updateRecordingIndicator() {
        // Shows recording while the recorder records or while a start is still in progress.
        recordingIndicator.setRecordingState(recorder.isRecording() || recordingActive.get());
    }

    /**
     * Checks availability of Google Play services and informs user if it is not available.
     *
     * @return whether it is available or not.
     */
    private boolean checkGooglePlayServices() {
        // SUCCESS returns true; the three statuses the user can resolve show the Google Play
        // services error dialog with request code 1; other statuses return false without a dialog.
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if (status == ConnectionResult.SUCCESS) {
            // do nothing, everything is ready
            return true;
        } else if (status == ConnectionResult.SERVICE_MISSING
                || status == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || status == ConnectionResult.SERVICE_DISABLED) {
            GooglePlayServicesUtil.getErrorDialog(status, this, 1).show();
        }

        return false;
    }

    private void stopBackgroundService() {
        // Asks the background service through a broadcast to stop, unlike the binder's
        // stopBackground used for Exit.
        Intent intent = new Intent("ru.selmemex.android.background_service_force_stop");

        sendBroadcast(intent);
    }

    @Override
    public void onHideClicked() {
        Date now = new Date();
        Date lastWarningGPS = settings.getDateSetting("key_last_warning_label_gps");

        if (now.after(lastWarningGPS) || lastWarningGPS.getTime() == 0) {
            startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            settings.setDate("key_last_warning_label_gps", new Date(new Date().getTime() + 1800000L));
        }
    }

    /**
     * Starts shop activity.
     */
    public void openShop() {
        // Opens the shop screen.
        startActivity(new Intent(this, ShopActivity.class));
    }

    /**
     * Starts social activity.
     */
    public void openSocial() {
        // Opens the social screen.
        startActivity(new Intent(this, SocialActivity.class));
    }

    void startVideoRecording() {
        // compareAndSet lets only one start run at a time; the finally block resets the flag, so
        // it is true only during the start call. A failed start is shown as a toast.
        Runnable recordTask = new Runnable() {
            @Override
            public void run() {
                if (!recorder.isRecording() && recordingActive.compareAndSet(false, true)) {
                    try {
                        recorder.startRecording();
                    } catch (VideoRecorder.RecordException e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(SelmemexActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    } finally {
                        recordingActive.set(false);
                    }
                }
            }
        };
        // Runs on a new thread so starting the recorder does not block the UI thread.
        new Thread(recordTask).start();
    }

    /**
     Resets the window brightness to the system default.
     */
    public void brightenScreen() {
        // Does nothing unless brightness changes are enabled; BRIGHTNESS_OVERRIDE_NONE hands
        // brightness back to the system setting.
        if (settings.isChangeBrightness()) {
            lastUserActivityTime = System.currentTimeMillis();

            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            getWindow().setAttributes(lp);
        }
    }

    /**
     * Applies the configured brightness after a delay.
     */
    public void restoreBrightnessDelayed() {
        // Dims only if no brighten came during the delay and the map is not shown. Example with a
        // 5 s delay: brightens at 0 s and 3 s; the check at 5 s sees 2 s idle and skips, the one
        // at 8 s sees 5 s and applies the level.
        if (settings.isChangeBrightness()) {
            // new Handler() binds to the calling thread's looper, so this must be called from a
            // thread that has one.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (System.currentTimeMillis() - lastUserActivityTime >= brightnessDelay) {
                        if (!MapActivity.isMapShown) {
                            WindowManager.LayoutParams lp = getWindow().getAttributes();
                            lp.screenBrightness = settings.getBrightnessLevel();
                            getWindow().setAttributes(lp);
                        }
                    }
                }
            }, brightnessDelay);
        }
    }

    public static SelmemexActivity getInstance() {
        return instance;
    }

    /**
     * Restarts application from scratch - just closes it and starts with another process.
     *
     * @param context context to access resources and manager.
     */
    public static void restartApp(Context context) {
        try {
            if (context == null) return;

            PackageManager pm = context.getPackageManager();

            if (pm == null) return;

            Intent intent = pm.getLaunchIntentForPackage(context.getPackageName());

            if (intent == null) return;

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // FLAG_CANCEL_CURRENT replaces an earlier pending restart that used the same request
            // code.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 223344, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);

            System.exit(0);
        } catch (Exception e) {
            // do nothing
        }
    }

    public void onFullMap(View view) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * Once a second: camera and recorder labels are updated only after the recorder is
     * initialized; the recognition label is updated on every run.
     */
    class DebugInfoTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(recorder.isInitialized()) {
                        cameraStatusLabel.setText(String.format("%s %s @ %dx%d",
                            getString(R.string.debug_camera), valueOrOff(recorder.getCameraStatus()),
                            recorder.getWidth(), recorder.getHeight()));
                        recorderStatusLabel.setText(String.format("%s %s",
                           getString(R.string.debug_recorder), valueOrOff(recorder.getRecorderStatus())));
                    }

                    recognitionStatusLabel.setText(String.format("%s %s",
                            getString(R.string.debug_recognition), valueOrOff(recognitionController.getStatus())));
                }
            });
        }

        private String valueOrOff(String value) {
            // A null status shows the "off" text.
            return value == null ? getString(R.string.debug_off) : value;
        }
    }

    /**
     * Builds GPS and speed debug text on the callback thread and posts it to the two labels; it
     * also drives gpsSearching, lastLocationTime and the GPS warning.
     */
    class GpsDebugCallback implements GPSListenerCallback {
        private String gpsText;
        private String speedText;

        private GpsDebugCallback() {
            // Both texts start as "off" until the first callback.
            gpsText = getString(R.string.debug_gps) + getString(R.string.debug_off);
            speedText = getString(R.string.debug_speed) + getString(R.string.debug_off);
        }

        @Override
        public void locationReceived(SelmemexLocation location) {
            String simulationText = gpsListener.isSimulating() ? getString(R.string.debug_simulation) : "";

            // Distance is 0 when no session is running.
            int distance = session != null ? session.getMileageCalculator().getDistance() : 0;

            // Feeds the 5-second staleness check in the UI refresh task.
            lastLocationTime = Calendar.getInstance().getTime();

            // Locale.ENGLISH keeps dots as decimal separators. Example: 55.751244, 37.618423,
            // bearing 87.4 gives "55.75124 / 37.61842 / 87".
            gpsText = String.format(Locale.ENGLISH, "%s %.5f / %.5f / %.0f %s",
                    getString(R.string.debug_gps),
                    location.getLatitude(), location.getLongitude(), location.getBearing(),
                    simulationText);

            // The cast drops the fraction, so 59.9 km/h shows as 59.
            speedText = String.format(Locale.ENGLISH, "%s %d%s, %s %d%s.", getString(R.string.debug_speed),
                    (int)location.currentSpeedKmH(), getString(R.string.debug_speed_value),
                    getString(R.string.debug_distance), distance, getString(R.string.debug_distance_value));

            updateDebugLabels();

            gpsSearching = false;
        }

        @Override
        public void gpsStarted() {
            // Searching starts with GPS; the disable warning is hidden because GPS is on.
            gpsSearching = true;
            gpsText = getString(R.string.debug_gps) + getString(R.string.debug_gps_location);
            speedText = getString(R.string.debug_speed) + getString(R.string.debug_off);

            updateDebugLabels();

            gpsWarning.hide(warningLabelsContainer);
        }

        @Override
        public void gpsStopped() {
            // Stopping clears searching and hides the warning; only gpsDisabled shows it.
            gpsSearching = false;
            gpsText = getString(R.string.debug_gps) + getString(R.string.debug_off);
            speedText = getString(R.string.debug_speed) + getString(R.string.debug_off);

            updateDebugLabels();

            gpsWarning.hide(warningLabelsContainer);
        }

        @Override
        public void gpsDisabled() {
            gpsSearching = false;
            gpsText = getString(R.string.debug_gps) + getString(R.string.debug_off);
            speedText = getString(R.string.debug_speed) + getString(R.string.debug_off);

            updateDebugLabels();

            // Disabled GPS shows the enable-GPS label, whose tap leads to onHideClicked.
            gpsWarning.show(warningLabelsContainer);
        }

        private void updateDebugLabels() {
            // The posted runnable reads the fields when it runs, so it shows the latest texts even
            // if several updates were queued.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    gpsCoordinatesView.setText(gpsText);
                    currentSpeedView.setText(speedText);
                }
            });
        }
    }
}
