/*
 * Sets up the process when the Android runtime creates the application. onCreate builds the
 * RoboGuice injector from the default module plus Module, and every later lookup goes through
 * RoboGuice.getInjector(this). initialize runs the one-time setup and queues background work.
 * start and stop attach and detach, as a pair, the GPS callbacks, connectivity watching, event
 * routing and the shake and download listeners. The initialized and started flags are read under
 * the object's own lock through synchronized methods, which makes repeated calls harmless, and
 * Module picks the concrete classes behind interfaces, including video, audio and billing objects
 * chosen from device abilities and stored data.
 */
package ru.selmemex.android;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.draradex.android.sdk.location.DraradexLocationProviderApi;
import com.google.inject.AbstractModule;
import com.google.inject.Injector;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.name.Names;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.path.android.jobqueue.JobManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.solovyev.android.checkout.Billing;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.ProductTypes;
import org.solovyev.android.checkout.Products;

import roboguice.RoboGuice;

import ru.selmemex.android.model.api.Voice;
import ru.selmemex.android.model.sensor.GPSListener;
import ru.selmemex.android.model.sensor.GPSRealSpeed;
import ru.selmemex.android.receivers.DraradexActivityUpdateBroadcastReceiver;
import ru.selmemex.android.service.AutoStartService;
import ru.selmemex.android.shop.Premium;

import unnamed.AppSettings;
import unnamed.ApplicationEventManager;
import unnamed.BuildConfig;
import unnamed.CameraManager;
import unnamed.ConnectivityWatcher;
import unnamed.DeviceInfoReporter;
import unnamed.DirectoryChangeListener;
import unnamed.EventRouter;
import unnamed.FetchVoicesJob;
import unnamed.LocaleUtils;
import unnamed.ShakeDetector;
import unnamed.SunlightChecker;
import unnamed.TrackRecorder;
import unnamed.VoiceDownloadNotifier;
import unnamed.AudioMuxer;
import unnamed.AudioRecorder;
import unnamed.AvcEncoderSelector;
import unnamed.BackgroundJobHelper;
import unnamed.BackgroundJobHelperImpl;
import unnamed.CameraDao;
import unnamed.CityDao;
import unnamed.CrashHandler;
import unnamed.DatabaseProvider;
import unnamed.JcodecMp4Muxer;
import unnamed.JpegVideoEncoder;
import unnamed.JobQueueManager;
import unnamed.Logger;
import unnamed.MediaAudioRecorder;
import unnamed.MediaCodecVideoEncoder;
import unnamed.MetaSignDao;
import unnamed.MileageHolder;
import unnamed.MjpegAviWriter;
import unnamed.Mp4AudioMuxer;
import unnamed.NodeDatabaseHelper;
import unnamed.NullAudioMuxer;
import unnamed.RecognitionQueue;
import unnamed.RegionDao;
import unnamed.RegionRulesDao;
import unnamed.SelmemexInitializer;
import unnamed.SelmemexOrmHelper;
import unnamed.SettingsPreferences;
import unnamed.SettingsReaderImpl;
import unnamed.VideoDao;
import unnamed.VideoDaoImpl;
import unnamed.VideoEncoder;
import unnamed.VideoMuxer;
import unnamed.VoiceDao;

/**
 * The application: builds the injector, runs the one-time initialization and starts and stops the
 * parts that run while a screen or the background service is up.
 */
public class SelmemexApplication extends Application {
    private static final String TAG = "SelmemexApplication";
    /**
     * The largest preview the camera may choose, in pixels.
     */
    private static final int MAXIMUM_CAMERA_RESOLUTION_PIXELS = 1920 * 1080;

    /**
     * Set in onCreate, so getInstance returns null to any caller that runs before the application
     * object is created.
     */
    private static SelmemexApplication instance;

    /**
     * Becomes true only after SelmemexInitializer reports success, so a failed run is tried again
     * on the next initialize call.
     */
    private boolean initialized;
    /**
     * True between a start and the matching stop; both methods read and flip it under the same
     * lock.
     */
    private boolean started;
    /**
     * Created in onCreate with new rather than taken from the injector; start registers and stop
     * unregisters this same reference, so both must see one object.
     */
    private TrackRecorder trackRecorder;

    public static SelmemexApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published before anything else, so code reached during injector creation or later can
        // already find the application.
        instance = this;
        // Installed before the injector is built, so an exception thrown while building it reaches
        // CrashHandler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        // Configures RoboGuice before the base injector exists; the setting has to be in place
        // when that injector is created.
        RoboGuice.setUseAnnotationDatabases(false);
        // Creates the base injector from RoboGuice's default module and Module;
        // RoboGuice.getInjector(this) elsewhere returns this injector.
        RoboGuice.getOrCreateBaseApplicationInjector(this, RoboGuice.DEFAULT_STAGE,
                RoboGuice.newDefaultRoboModule(this), new Module(this));
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        // Applies the language saved under AppSettings.ROAD_AR_LANGUAGE before any activity builds
        // its views.
        LocaleUtils.setLocaleFromDefaultPrefs(this, AppSettings.ROAD_AR_LANGUAGE);
        Injector injector = RoboGuice.getInjector(this);
        // Attaches DirectoryChangeListener to the SettingsPreferences instance the injector
        // returns, which needs the injector created above.
        injector.getInstance(SettingsPreferences.class)
                .registerPreferenceListener(injector.getInstance(DirectoryChangeListener.class));
        trackRecorder = new TrackRecorder();
    }

    /**
     * Runs SelmemexInitializer once; later calls return at once. Throws when it fails.
     */
    public synchronized void initialize() {
        if (initialized) {
            return;
        }
        SelmemexInitializer initializer = RoboGuice.getInjector(this).getInstance(SelmemexInitializer.class);
        // A false result throws and leaves initialized false, so the next call runs the
        // initializer again.
        if (!initializer.initialize()) {
            throw new RuntimeException("Initialization failed");
        }
        // Set before the steps below, so once the initializer has succeeded these follow-up steps
        // run at most once, even if one of them throws.
        initialized = true;

        Injector injector = RoboGuice.getInjector(this);
        SettingsPreferences settings = injector.getInstance(SettingsPreferences.class);
        BackgroundJobHelper jobs = injector.getInstance(BackgroundJobHelper.class);
        // Queues a FetchVoicesJob on the injected BackgroundJobHelper, built with the server
        // address read from settings.
        jobs.addJob(new FetchVoicesJob(settings.getServerUrl("https://api.example")));
        new DeviceInfoReporter(this, injector.getInstance(CameraManager.class), settings, jobs)
                .reportDeviceInfo();
        // Activity updates are requested when either of the two automatic settings checked here is
        // on, and they are delivered to DraradexActivityUpdateBroadcastReceiver.
        if (settings.isAutoStartDraradexEnabled() || settings.isAutoOffDraradexEnabled()) {
            DraradexLocationProviderApi.getInstance(this)
                    .requestActivityUpdates(DraradexActivityUpdateBroadcastReceiver.class);
        }
        // AutoStartService is started only when some automatic start setting is on.
        if (settings.isAutoStartAny()) {
            startService(new Intent(this, AutoStartService.class));
        }
    }

    /**
     * Starts what runs while the program is in use; repeated calls do nothing more.
     */
    public synchronized void start() {
        if (started) {
            return;
        }
        // Set before the steps below, so if one of them throws, a later start() does nothing and
        // stop() still runs its full teardown.
        started = true;
        Logger.getInstance().info(TAG, "start");
        Injector injector = RoboGuice.getInjector(this);
        GPSListener gpsListener = injector.getInstance(GPSListener.class);
        // The GPS listener and real-speed tracking start before callbacks are attached; stop()
        // detaches the callbacks first and stops these two last, the reverse order.
        gpsListener.start();
        injector.getInstance(GPSRealSpeed.class).start();
        gpsListener.registerCallback(injector.getInstance(ApplicationEventManager.class), false);
        gpsListener.registerCallback(injector.getInstance(SunlightChecker.class), false);
        gpsListener.registerCallback(trackRecorder, false);
        injector.getInstance(ConnectivityWatcher.class).start();
        injector.getInstance(EventRouter.class).register();
        // ShakeDetector is paired with release() in stop rather than an unregister call.
        injector.getInstance(ShakeDetector.class).register();
        injector.getInstance(VoiceDownloadNotifier.class).register();
    }

    /**
     * Stops what start() started; repeated calls do nothing more.
     */
    public synchronized void stop() {
        if (!started) {
            return;
        }
        started = false;
        Logger.getInstance().info(TAG, "stop");
        Injector injector = RoboGuice.getInjector(this);
        GPSListener gpsListener = injector.getInstance(GPSListener.class);
        gpsListener.unregisterCallback(injector.getInstance(ApplicationEventManager.class));
        gpsListener.unregisterCallback(injector.getInstance(SunlightChecker.class));
        gpsListener.unregisterCallback(trackRecorder);
        injector.getInstance(GPSRealSpeed.class).stop();
        gpsListener.stop();
        injector.getInstance(ConnectivityWatcher.class).stop();
        injector.getInstance(EventRouter.class).unregister();
        injector.getInstance(ShakeDetector.class).release();
        injector.getInstance(VoiceDownloadNotifier.class).unregister();
    }

    /**
     * A drive has ended.
     */
    public void onEvent(MileageHolder session) {
        // Builds one log line by concatenating the distance from the mileage calculator and the
        // recognition count, each followed by its label.
        Logger.getInstance().info(TAG, "Drive ended: " + session.getMileageCalculator().getDistance()
                + " m, " + session.getCount() + " recognitions");
    }

    public RecognitionQueue getRecognitionsCache() {
        // Asks the injector on every call, so it works only after onCreate has built the injector.
        return RoboGuice.getInjector(this).getInstance(RecognitionQueue.class);
    }

    /**
     * Gives each injected interface, abstract class and library type the class that fills it.
     */
    static class Module extends AbstractModule {
        /**
         * Kept for the providers below, which need a Context to open the job queue, the databases
         * and billing.
         */
        private final Application application;

        Module(Application application) {
            this.application = application;
        }

        @Override
        protected void configure() {
            // Anything injecting AppSettings receives SettingsPreferences, and DatabaseProvider
            // resolves to the singleton SelmemexOrmHelper from provideOrmHelper.
            bind(AppSettings.class).to(SettingsPreferences.class);
            bind(BackgroundJobHelper.class).to(BackgroundJobHelperImpl.class);
            bind(DatabaseProvider.class).to(SelmemexOrmHelper.class);
            // Binds the process-wide default bus, so injected users and callers of
            // EventBus.getDefault() share one bus.
            bind(EventBus.class).toInstance(EventBus.getDefault());
            // Injection points marked with this name get 1920 * 1080 = 2073600.
            bindConstant().annotatedWith(Names.named("maximum camera resolution pixels"))
                    .to(MAXIMUM_CAMERA_RESOLUTION_PIXELS);
        }

        @Provides
        @Singleton
        JobManager provideJobManager() {
            // Singleton scope gives one JobQueueManager for the whole injector.
            return new JobQueueManager(application);
        }

        @Provides
        @Singleton
        SelmemexOrmHelper provideOrmHelper() {
            // One ORM helper for the injector, obtained through OpenHelperManager; the DAO
            // providers below all draw from it.
            return OpenHelperManager.getHelper(application, SelmemexOrmHelper.class);
        }

        @Provides
        @Singleton
        SQLiteDatabase provideNodeDatabase() {
            // Opens a writable database through NodeDatabaseHelper once, and the same
            // SQLiteDatabase is handed to every injection point.
            return new NodeDatabaseHelper(application).getWritableDatabase();
        }

        @Provides
        VideoDaoImpl provideVideoDao(SelmemexOrmHelper helper) {
            // Unscoped, so each injection asks the shared helper for its DAO; VideoDaoImpl and
            // VideoDao both come from getVideoDao.
            return helper.getVideoDao();
        }

        @Provides
        VideoDao provideVideos(SelmemexOrmHelper helper) {
            return helper.getVideoDao();
        }

        @Provides
        CityDao provideCityDao(SelmemexOrmHelper helper) {
            return helper.getCityDao();
        }

        @Provides
        RegionDao provideRegionDao(SelmemexOrmHelper helper) {
            return helper.getRegionDao();
        }

        @Provides
        CameraDao provideCameraDao(SelmemexOrmHelper helper) {
            return helper.getCameraDao();
        }

        @Provides
        RegionRulesDao provideRegionRulesDao(SelmemexOrmHelper helper) {
            return helper.getRegionRulesDao();
        }

        @Provides
        VoiceDao provideVoiceDao(SelmemexOrmHelper helper) {
            return helper.getVoiceDao();
        }

        @Provides
        MetaSignDao provideMetaSignDao(SelmemexOrmHelper helper) {
            return helper.getMetaSignDao();
        }

        /**
         * A new encoder per recording: H.264 through MediaCodec when the device has an AVC
         * encoder, otherwise JPEG frames.
         */
        @Provides
        VideoEncoder provideVideoEncoder() {
            // Unscoped, so the encoder test runs again for every injection. provideVideoMuxer and
            // provideAudioMuxer use the same AvcEncoderSelector test, which keeps the three
            // choices in step as long as that test gives the same answer.
            return AvcEncoderSelector.create().isAvailable() ? new MediaCodecVideoEncoder() : new JpegVideoEncoder();
        }

        /**
         * A new muxer per file, matching the encoder: MP4 for H.264, AVI for JPEG frames.
         */
        @Provides
        VideoMuxer provideVideoMuxer() {
            return AvcEncoderSelector.create().isAvailable() ? new JcodecMp4Muxer() : new MjpegAviWriter();
        }

        /**
         * Sound is added only to MP4 videos; the JPEG path's AVI videos stay silent.
         */
        @Provides
        AudioMuxer provideAudioMuxer(SettingsReaderImpl settings) {
            // Both conditions are needed: with audio on but no AVC encoder, NullAudioMuxer is
            // returned, and with audio off it is returned as well.
            return settings.isAudioRecordEnabled() && AvcEncoderSelector.create().isAvailable()
                    ? new Mp4AudioMuxer() : new NullAudioMuxer();
        }

        @Provides
        AudioRecorder provideAudioRecorder() {
            return new MediaAudioRecorder();
        }

        /**
         * In-app billing for the shop: the premium sku and each voice sku stored when billing is
         * first needed, verified with the program's public key.
         */
        @Provides
        @Singleton
        Checkout provideCheckout(SelmemexOrmHelper helper) {
            // The premium sku comes first, then one sku per stored voice in findAll order; with no
            // voices stored, the list holds only Premium.SKU.
            final List<String> skus = new ArrayList<String>();
            skus.add(Premium.SKU);
            for (Voice voice : helper.getVoiceDao().findAll()) {
                skus.add(voice.getSku());
            }
            // The anonymous DefaultConfiguration supplies only the public key, and every other
            // setting stays at the library's defaults.
            final Billing billing = new Billing(application, new Billing.DefaultConfiguration() {
                @Override
                public String getPublicKey() {
                    return BuildConfig.PUBLIC_KEY;
                }
            });
            // All skus are registered as in-app products; because the provider is a singleton, the
            // list is built once and voices stored later are not added to it.
            return Checkout.forApplication(billing, Products.create().add(ProductTypes.IN_APP, skus));
        }
    }
}
