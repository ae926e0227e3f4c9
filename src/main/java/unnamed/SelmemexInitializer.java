/*
 * Prepares the app at startup. The injected constructor fills preference defaults and applies the
 * stored locale. initialize then works in order: it inflates the warning view, sets the storage
 * root, loads OpenCV and the helper library, then the recognizer library with its models and
 * optional Caffe2 network, then the engine library. After that it runs first-run setup once, snaps
 * the resolution setting to a supported size, configures file logging and clears recognized photos
 * after a version change. It returns false when OpenCV loading fails or when recognizer or engine
 * initialization throws.
 */
package unnamed;

import android.app.Application;
import android.content.Context;
import android.hardware.Camera;
import android.util.TimingLogger;
import android.view.LayoutInflater;

import com.crashlytics.android.Crashlytics;
import com.google.inject.Inject;

import java.io.IOException;
import java.util.Date;

import org.opencv.android.OpenCVLoader;

import ru.selmemex.android.helper.SystemHelper;
import ru.selmemex.android.model.recognizer.NativeTrafficSignRecognizer;

public class SelmemexInitializer {
    private static final boolean DEBUG = false;
    private static final String TAG = "SelmemexInitializer";

    private final Application application;
    private final SettingsPreferences preferences;
    private final NativeTrafficSignRecognizer recognizer;
    private final EngineService engine;
    private final StorageHelper storage;
    private final VideoDaoImpl videoRepository;
    private final CameraManager cameraHolder;
    private final DeviceInfo deviceInfo;

    @Inject
    public SelmemexInitializer(Application application, SettingsPreferences preferences,
                             NativeTrafficSignRecognizer recognizer, EngineService engine,
                             StorageHelper storage, VideoDaoImpl videoRepository,
                             DeviceInfo deviceInfo, CameraManager cameraHolder)
            throws IOException {
        this.application = application;
        this.preferences = preferences;
        this.recognizer = recognizer;
        this.engine = engine;
        this.storage = storage;
        this.videoRepository = videoRepository;
        this.cameraHolder = cameraHolder;
        this.deviceInfo = deviceInfo;

        preferences.initDefaultValues(application);

        LanguageSetup languageSetup = new LanguageSetup(preferences);

        // since default locale is not set, apply locale specified in user preferences
        if (!languageSetup.isLocaleSet()) {
            languageSetup.applyLocale();
        }
    }

    public boolean initialize() {
        TimingLogger logger = new TimingLogger("dashcam", "SelmemexInitializer.initialize");

        // inflate warning view
        LayoutInflater layoutInflater =
                (LayoutInflater) application.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (layoutInflater != null) {
            WarningOverlay.inflateWarningView(layoutInflater);
        }

        // The root is set before anything below asks storage for paths such as the neuron
        // directory or the log path.
        storage.setRootFrom(preferences);

        logger.addSplit("Other stuff");

        if (!loadOpenCv()) {
            return false;
        } else {
            if (!loadRecognizerLib()) {
                // TODO: no library!
            } else {
                try {
                    recognizer.loadModels(application.getResources());

                    // init neural network if it was downloaded
                    if (!preferences.getNeuronDownloadedDate().equals(new Date(0))) {
                        // Reached only when the stored download date is not the epoch, Date(0),
                        // which marks the network as not downloaded.
                        recognizer.initCaffe2(storage.getNeuronDir());
                    }
                } catch (Exception e) {
                    // Any failure in model loading or Caffe2 setup ends initialize with false
                    // before the engine and the later steps run.
                    Crashlytics.logException(e);
                    e.printStackTrace();

                    // TODO: broken library!
                    return false;
                }
            }

            // A missing engine library is reported by loadEngineLib and does not stop
            // initialization; only an exception from engine.init does.
            if (!loadEngineLib()) {
                // TODO: no library!
            } else {
                try {
                    engine.init();
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();

                    // TODO: broken library
                    return false;
                }
            }

            logger.addSplit("Init NativeTrafficSignRecognizer");

            // The run time is saved after onFirstRun returns, so if onFirstRun throws, the next
            // start runs it again.
            if (!preferences.hasAppLastRunTime()) {
                onFirstRun();

                preferences.saveLastRunTime();
            }

            // When the camera holder returns a size for the configured width and height, the
            // setting is rewritten as WIDTHxHEIGHT, for example "1280x720". On null the setting is
            // left unchanged.
            Camera.Size bestPreviewSize =
                    cameraHolder.findBestPreviewSize(
                            preferences.getResolutionWidth(),
                            preferences.getResolutionHeight());

            if (bestPreviewSize != null) {
                String resolution = String.format("%dx%d",
                        bestPreviewSize.width,
                        bestPreviewSize.height);

                // fix default resolution setting
                preferences.setResolution(resolution);
            }

            // The log file path is set before the preference switches file logging on.
            Logger.getInstance().setLogFilePath(storage.getDebugLogPath());
            Logger.getInstance().setFileLogging(preferences.isLogToFile());

            // clean recognized photos if the app version changed
            if (!preferences.getAppVersion().equals(deviceInfo.getAppVersion())) {
                storage.cleanRecognizedPhotos();
            }

            // The stored version is overwritten on each successful start, so photos are cleared
            // only on the first start after a version change.
            preferences.setAppVersion(deviceInfo.getAppVersion());

            return true;
        }
    }

    /**
     * Loads helper-lib only after OpenCV initializes. On an UnsatisfiedLinkError it reports to
     * Crashlytics and rethrows in debug builds; otherwise it returns false.
     */
    private boolean loadOpenCv() {
        try {
            boolean initialized = OpenCVLoader.initDebug();

            if (initialized) {
                System.loadLibrary("helpers-lib");

                Logger.getInstance().info("dashcam", "Helper libs loaded successfully");
                return true;
            } else {
                Logger.getInstance().error("dashcam", "Error initializing OpenCV");
            }
        } catch (UnsatisfiedLinkError e) {
            Crashlytics.logException(e);

            if (SystemHelper.isDebug()) {
                throw e;
            }
        }

        return false;
    }

    private boolean loadRecognizerLib() {
        System.loadLibrary("recognition-lib");

        Logger.getInstance().info("dashcam", "NativeTrafficSignRecognizer lib loaded successfully");
        return true;
    }

    /**
     * Catches both Exception and UnsatisfiedLinkError, reporting them and returning false instead
     * of throwing.
     */
    private boolean loadEngineLib() {
        try {
            System.loadLibrary("engine-lib");

            Logger.getInstance().info("dashcam", "NativeEngine lib loaded successfully");
            return true;
        } catch (Exception | UnsatisfiedLinkError e) {
            Crashlytics.logException(e);
        }

        return false;
    }

    /**
     * Runs only before any run time is saved. A directory limit of -1 means unset; it is then set
     * to 70% of available space in MiB, treating getAvailableSpace as bytes. It then starts a
     * VideoSyncer over the storage root.
     */
    private void onFirstRun() {
        Logger.getInstance().info(TAG, "onFirstRun");

        // init directory limit setting
        if (preferences.getDirectoryDirLimit() == -1) {
            long availableSpace = storage.getAvailableSpace();
            long freeSpace = availableSpace / 1024 / 1024;
            float targetFreeSpacePct = 0.7f;
            // For 10737418240 available bytes, 10240 MiB times 0.7 gives a limit of 7168.
            long limit = (long) ((float) freeSpace * targetFreeSpacePct);

            preferences.setDirectoryLimit(limit);
        }

        (new VideoSyncer(videoRepository, storage.getRootDir())).startSync();
    }
}
