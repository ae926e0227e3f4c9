/*
 * Keeps one camera preview view, one video recorder and one exposure controller alive across
 * screens, and feeds camera frames to them through the shared frame listener manager. Entry points
 * build these objects lazily through initCamera. start() then registers the recorder and exposure
 * controller as frame listeners and starts the preview, and stop() undoes that and clears
 * initialized so the next call rebuilds everything. The preview view sits either in one ViewGroup
 * container (attachPreview) or in a 1x1 overlay window (bindPreviewPresenter), tracked by
 * previewContainers and overlayAttached. An orientation listener flips the view's display angle
 * between 0 and 180 after a delay, and saved recordings are announced to VideoListeners.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.OrientationEventListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.Nullable;

import ru.selmemex.android.R;
import ru.selmemex.android.camera.AndroidCameraView;
import ru.selmemex.android.camera.CameraPreviewDrawer;
import ru.selmemex.android.helper.SystemHelper;
import ru.selmemex.android.video.gallery.Video;

/**
 * Owns the camera preview view, the video recorder and the exposure controller, and wires them
 * to the shared frame listener. Most entry points call initCamera() first, so the first caller
 * builds these objects lazily.
 */
@Singleton
public class CameraService extends ListenerRegistry implements VideoRecorderListener {
    private static final String TAG = "CameraService";
    private static final boolean DEBUG = false;
    /**
     * Milliseconds handed to Timer.schedule before a new landscape angle is applied; if the device
     * turns back to the current angle within this window, the pending change is cancelled.
     */
    private static final int ORIENTATION_DELAY = 800;

    /**
     * Replaced on each successful initCamera; start() and stop() add and remove whichever instance
     * is current at that moment.
     */
    private FrameListener autoExposureController;
    private final FrameListenerManager frameListener;
    @Nullable
    private VideoRecorder videoRecorder;
    private final VideoDaoImpl galleryStorage;
    private final Context context;
    private final SettingsReaderImpl settings;
    private final StorageHelper storageHelper;
    @Nullable
    private AndroidCameraView androidCameraView;
    private final CameraManager cameraManager;
    /**
     * Holds at most one container, because attachPreview empties and clears the list before adding
     * the new holder.
     */
    private final List<ViewGroup> previewContainers = new ArrayList<>();
    private final Handler mainHandler;
    /**
     * True while androidCameraView is added to a WindowManager as an overlay window; initCamera,
     * attachPreview and the posted unbind work clear it.
     */
    private boolean overlayAttached = false;
    /**
     * Set only by initCamera and cleared only by stop(); every getter guarded by checkInitialized
     * throws while it is false.
     */
    private boolean initialized = false;
    private final OrientationEventListener orientationListener;
    /**
     * Non-null while an orientation change is pending; only one is scheduled at a time, so later
     * differing readings do not reschedule it until it fires or is cancelled.
     */
    private Timer orientationTimer;
    private SunlightChecker sunlightChecker;
    private final List<VideoListener> videoListeners = new CopyOnWriteArrayList<>();

    @Inject
    public CameraService(
            Context context,
            SettingsReaderImpl settings,
            StorageHelper storageHelper,
            VideoDaoImpl galleryStorage,
            FrameListenerManager frameListener,
            CameraManager cameraManager,
            SunlightChecker sunlightChecker
    ) {
        this.frameListener = frameListener;
        this.galleryStorage = galleryStorage;
        // The service outlives the screen that first asks for it, so it keeps the application.
        this.context = context.getApplicationContext();
        this.settings = settings;
        this.storageHelper = storageHelper;
        this.cameraManager = cameraManager;
        this.sunlightChecker = sunlightChecker;
        // View and window work posted through this handler runs on the main thread, whatever
        // thread called the service.
        mainHandler = new Handler(Looper.getMainLooper());

        orientationListener = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int orientation) {
                if(androidCameraView != null && orientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
                    int angle = 0;
                    // With the screen in landscape the sensor reading is shifted by 270 degrees so
                    // the checks below use one frame of reference; e.g. a reading of 180 becomes
                    // (180 + 270) % 360 = 90.
                    if(SystemHelper.getScreenOrientation(context) == Configuration.ORIENTATION_LANDSCAPE) {
                        orientation += 270;
                        orientation = orientation % 360;
                    }
                    // Only readings strictly within 45 degrees of 90 or 270 count (46..134 or
                    // 226..314); any other reading leaves the angle and any pending timer
                    // untouched.
                    if(Math.abs(90 - orientation) < 45 || Math.abs(270 - orientation) < 45) {
                        //We are in landscape
                        if(orientation >= 0 && orientation <= 180) {
                            angle = 180;
                        } else {
                            angle = 0;
                        }
                        // The rotate-video setting swaps the two results, so 180 becomes 0 and 0
                        // becomes 180.
                        if(settings.isRotateVideo()) {
                            if(angle == 180) {
                                angle = 0;
                            } else {
                                angle = 180;
                            }
                        }

                        // A differing angle starts one delayed change; while a timer is pending,
                        // the angle captured first is the one applied.
                        if(angle != androidCameraView.getDisplayOrientation()) {
                            if(orientationTimer == null) {
                                //Save angle to separate var, because it can change inside run method
                                final int savedOrientation = angle;

                                orientationTimer = new Timer();
                                orientationTimer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        // Applied on the main thread, which also reads and clears
                                        // the field in this listener.
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                androidCameraView.setDisplayOrientation(savedOrientation);

                                                // Clearing the field lets the next differing reading
                                                // schedule a fresh change.
                                                if (orientationTimer != null) {
                                                    orientationTimer.cancel();
                                                    orientationTimer = null;
                                                }
                                            }
                                        });
                                    }
                                }, ORIENTATION_DELAY);
                            }
                        } else {
                            // The device came back to the angle already shown before the delay ran
                            // out, so the pending change is dropped.
                            if (orientationTimer != null) {
                                orientationTimer.cancel();
                                orientationTimer = null;
                            }
                        }
                    }
                }
            }
        };
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Builds the view, exposure controller and recorder at most once per start/stop cycle. It
     * does nothing while initialized is true or the camera is closed. Returns whether the service
     * is initialized afterwards.
     */
    private synchronized boolean initCamera() {
        if(!initialized && cameraManager.isCameraOpen()) {
            // Asks the camera for the supported preview size closest to the configured resolution;
            // a null result leaves the service uninitialized and is only logged.
            Camera.Size previewSize = cameraManager.findBestPreviewSize(
                    settings.getResolutionWidth(),
                    settings.getResolutionHeight()
            );

            if(previewSize != null) {
                Logger.getInstance().info(TAG, "New androidCameraView");

                // The old view must stop delivering frames before it is replaced, or two views
                // would feed the frame listener. It also leaves the overlay window, so that the
                // next bind shows the new view there.
                if(androidCameraView != null) {
                    androidCameraView.stopPreview();
                    androidCameraView.setFrameListener(null);
                    if (overlayAttached) {
                        final AndroidCameraView shownView = androidCameraView;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).removeView(shownView);
                            }
                        });
                        overlayAttached = false;
                    }
                }

                androidCameraView = new AndroidCameraView(
                        context,
                        cameraManager,
                        previewSize.width,
                        previewSize.height
                );
                if(frameListener != null) {
                    androidCameraView.setFrameListener(frameListener);
                }

                autoExposureController = new AutoExposureController(context, cameraManager, sunlightChecker);

                // The previous recorder's encoder is waited on before a new recorder replaces it.
                if(videoRecorder != null) {
                    videoRecorder.waitForEncoder();
                }

                videoRecorder = new VideoRecorder(
                        storageHelper,
                        context,
                        previewSize.width,
                        previewSize.height,
                        settings.getVideoQuality(),
                        settings.getVideoDuration(),
                        settings.getVideoFps()
                );
                // The service receives the recorder's saved-video and error callbacks through
                // VideoRecorderListener.
                videoRecorder.addListener(this);

                initialized = true;
                Logger.getInstance().info(TAG, "Init initialized = true");

                // The new view takes the old one's place in the container that showed it.
                if (!previewContainers.isEmpty()) {
                    attachPreview(previewContainers.get(0).getContext(), previewContainers.get(0));
                }
            } else {
                Logger.getInstance().error(TAG,"Init previewSize == null"
                                                + " width: " + settings.getResolutionWidth()
                                                + " height: " + settings.getResolutionHeight());
            }
        }

        // Logged on every call while the camera is closed, even when the service is still marked
        // initialized.
        if (!cameraManager.isCameraOpen()) {
            Logger.getInstance().error(TAG,"Init isCameraAvailable fail");
        }

        return initialized;
    }

    /**
     * Registers the recorder and exposure controller with the frame listener only after a
     * successful init. stop() removes exactly these two.
     */
    public synchronized void start() {
        initCamera();

        // Orientation tracking is enabled even when initialization failed; stop() only disables it
        // when the service was initialized.
        orientationListener.enable();

        if(initialized) {
            if(videoRecorder != null) {
                frameListener.addListener(videoRecorder);
            }

            if (autoExposureController != null) {
                frameListener.addListener(autoExposureController);
            }

            if(androidCameraView != null)
                androidCameraView.startPreview();
        }
    }

    public synchronized void stop() {
        // A second stop, or a stop with no successful init, returns here without touching the
        // listeners.
        if(!initialized) return;

        orientationListener.disable();

        if(videoRecorder != null) {
            frameListener.removeListener(videoRecorder);
        }

        if (autoExposureController != null) {
            frameListener.removeListener(autoExposureController);
        }

        if(androidCameraView != null) {
            androidCameraView.stopPreview();
            // Detaching the frame listener keeps frames from reaching the manager while stopped.
            androidCameraView.setFrameListener(null);
        }

        if(videoRecorder != null) {
            // Any recording in progress ends here.
            videoRecorder.stop();
        }

        // The next start() or entry point builds a new view, controller and recorder through
        // initCamera.
        initialized = false;
    }

    public void attachPreview(Context context, ViewGroup previewHolder) {
        initCamera();
        if(initialized) {
            // A new drawer is made for each attach with the caller's context; it is added after
            // the camera view, so it is drawn on top of it.
            CameraPreviewDrawer drawer = new CameraPreviewDrawer(context);
            if(androidCameraView != null)
                androidCameraView.setDrawView(drawer);

            // A view can have only one parent, so the camera view is pulled out of the overlay
            // window first; IllegalArgumentException covers a window that no longer holds it.
            if (overlayAttached) {
                WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
                try {
                    wm.removeView(androidCameraView);
                } catch (IllegalArgumentException ignored) {
                    //ignored
                }
                overlayAttached = false;
            }

            // Only one container shows the preview at a time, so the previous holder is emptied
            // before the new one is filled.
            for (ViewGroup previewContainer : previewContainers) {
                previewContainer.removeAllViews();
            }
            previewContainers.clear();

            previewHolder.addView(androidCameraView);
            previewHolder.addView(drawer);

            previewContainers.add(previewHolder);
        }
    }

    public synchronized void bindPreviewPresenter(final WindowManager windowManager) {
        initCamera();
        if(initialized) {
            // Window changes run on the main thread, and the state is checked again there under
            // the service lock because attach or unbind may have run before the post.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (CameraService.this) {
                        // An overlay is added only when no container holds the view and no overlay
                        // already exists.
                        if(!overlayAttached && previewContainers.size() == 0) {
                            Logger.getInstance().info(TAG, "bindPreviewPresenter");

                            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                            // The window is 1x1 pixel, so the view is attached to a window with
                            // almost no visible area.
                            params.width = 1;
                            params.height = 1;

                            // From API 26 app overlay windows must use TYPE_APPLICATION_OVERLAY;
                            // older versions use TYPE_PHONE.
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                            } else {
                                params.type = WindowManager.LayoutParams.TYPE_PHONE;
                            }
                            params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                    | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
                            params.format = PixelFormat.TRANSLUCENT;

                            try {
                                windowManager.addView(androidCameraView, params);
                                overlayAttached = true;
                            } catch (WindowManager.BadTokenException e) {
                                Toast.makeText(context, R.string.systemWindowsPermissionRequest, Toast.LENGTH_LONG).show();
                                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                                intent.setData(Uri.parse("package:" + context.getPackageName()));
                                // NEW_TASK is required because the application context, not an
                                // activity, starts the settings screen.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            }
                        }
                    }
                }
            });
        }

    }

    public synchronized void unbindPreviewPresenter(final WindowManager windowManager) {
        // Checked again on the main thread because a bind, attach or init may change the flag
        // before the posted work runs.
        if(overlayAttached) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (CameraService.this) {
                        if(overlayAttached) {
                            Logger.getInstance().info(TAG, "unbindPreviewPresenter");

                            try {
                                windowManager.removeView(androidCameraView);
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            }

                            overlayAttached = false;
                        }
                    }
                }
            });
        }
    }

    public void detachPreview(ViewGroup previewHolder) {
        // Removes both the camera view and the drawer; the view has no parent until the next
        // attach or bind.
        previewHolder.removeAllViews();
        previewContainers.remove(previewHolder);
    }

    public boolean isRecording() {
        return videoRecorder != null && videoRecorder.isRecording();
    }

    public void startRecording() throws VideoRecorder.RecordException {
        initCamera();
        if(initialized) {

            // Settings may have changed since the recorder was built, so size, quality and
            // duration are reapplied before each start; fps is not.
            updateRecordingParams();

            videoRecorder.start();
        }
    }

    public void stopRecording() {
        initCamera();
        if(initialized) {
            videoRecorder.stop();
        }
    }

    public int getWidth() {
        // Throws IllegalStateException while not initialized rather than returning a default size.
        checkInitialized();
        return androidCameraView.getPreviewWidth();
    }

    public int getHeight() {
        checkInitialized();
        return androidCameraView.getPreviewHeight();
    }

    public String getCameraId() {
        checkInitialized();
        return androidCameraView.getCameraId();
    }

    public String getOutputPath() {
        checkInitialized();
        return videoRecorder.getVideoPath();
    }

    /**
     * Unlike the other getters, this returns 0 instead of throwing while not initialized.
     */
    public long getRecordingDuration() {
        if(isInitialized()) {
            return videoRecorder.getElapsedSeconds();
        } else {
            return 0L;
        }
    }

    /**
     * The camera frame rate text, or null while there is no camera view.
     */
    @Nullable
    public String getCameraStatus() {
        return androidCameraView != null ? androidCameraView.getText() : null;
    }

    /**
     * The recorder's send/return/mux rates, or null while not recording.
     */
    @Nullable
    public String getRecorderStatus() {
        return videoRecorder != null ? videoRecorder.getText() : null;
    }

    @Override
    public void onVideoSaved(RecordingResult result) {
        // The result is stored through VideoSaver, and listeners are told only when a Video comes
        // back.
        VideoSaver vs = new VideoSaver(galleryStorage);

        Video video = vs.saveVideo(
                result.getFilePath(),
                result.getStartTime(),
                result.getDuration(),
                null,
                result.isFavorite(),
                result.isShake(),
                result.getFileSize()
        );

        if(video != null) {
            //Broadcast event
            for (VideoListener listener : videoListeners) {
                listener.onVideoReady(video);
            }
        }
    }

    @Override
    public void onRecordError(Exception e) {
        // Recorder errors are passed on through notifyError of the base registry.
        notifyError(e);
    }

    //Update current recording parameters (resolution, quality, duration) according to settings
    private void updateRecordingParams() {
        checkInitialized();

        Camera.Size previewSize = cameraManager.findBestPreviewSize(
                settings.getResolutionWidth(),
                settings.getResolutionHeight()
        );

        // When no size matches, the recorder keeps its previous size.
        if(previewSize != null) {
            videoRecorder.setSize(previewSize.width, previewSize.height);
        }

        videoRecorder.setVideoQuality(settings.getVideoQuality());
        videoRecorder.setVideoDuration(settings.getVideoDuration());
    }

    private void checkInitialized() {
        if(!initialized) {
            throw new IllegalStateException("Camera service is not initialized");
        }
    }

    /**
     * Because stop() clears initialized, start() rebuilds the view, controller and recorder from
     * current settings when the camera is open.
     */
    public void restart() {
        stop();
        start();
    }

    /**
     * Immutable box for one recognition, built by EngineService from engine events and handed to
     * the camera view; miss is true for boxes from miss events.
     */
    public static class RecognitionBox {
        private int id;
        private String slug;
        private int index;
        private String value;
        private int x, y, width, height;
        private boolean miss;

        public RecognitionBox(int id, String slug, int index, String value, int x, int y, int width, int height, boolean miss) {
            this.id = id;
            this.slug = slug;
            this.index = index;
            this.value = value;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.miss = miss;
        }

        public int getId() {
            return id;
        }

        public String getSlug() {
            return slug;
        }

        public int getIndex() {
            return index;
        }

        public String getValue() {
            return value;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public boolean isMiss() {
            return miss;
        }
    }

    public void setRecognitionBoxes(RecognitionBox[] boxes) {
        // Ignored while no camera view exists yet.
        if(androidCameraView != null)
            androidCameraView.showRecognitions(boxes);
    }

    public void removeRecognitionBoxes(Integer[] recIds) {
        if(androidCameraView != null)
            androidCameraView.hideRecognitions(recIds);
    }

    public void addVideoListener(VideoListener listener) {
        videoListeners.add(listener);
    }

    public void removeVideoListener(VideoListener listener) {
        videoListeners.remove(listener);
    }

    /**
     * A listener added before initialization is dropped, not queued; removal below works in any
     * state.
     */
    public void addFrameListener(FrameListener listener) {
        if (initialized) {
            frameListener.addListener(listener);
        }
    }

    public void removeFrameListener(FrameListener listener) {
        frameListener.removeListener(listener);
    }

}
