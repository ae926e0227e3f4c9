/*
 * Singleton that opens, configures and releases one Android camera and reports its preview sizes.
 * initCamera picks a camera id from the user's settings and opens it on a dedicated HandlerThread,
 * blocking until the open has finished. The camera, cameraId and that thread are shared by all
 * later calls. Size and parameter methods work on the open camera and return an empty list or null
 * when none is open, so initCamera must come first and releaseCamera after use. applyParameters
 * expects a size such as one findBestPreviewSize picks from the filtered getPreviewSizes list.
 */
package unnamed;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Size;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.crashlytics.android.Crashlytics;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import quirks.FocusQuirks;
import ru.selmemex.android.SelmemexApplication;

@Singleton
public class CameraManager {
    private static final String logTag = "SelmemexCamera";

    /**
     * Background looper thread on which Camera.open runs; openCamera blocks its caller until the
     * posted open has finished.
     */
    static class CameraThread extends HandlerThread {
        private Camera camera;
        private Handler handler;

        public CameraThread() {
            super("CameraHandlerThread");
            // The thread is started before getLooper, which waits for the new thread to prepare
            // its looper, so the handler runs posted work on this thread.
            start();
            Looper looper = getLooper();
            if (looper == null) {
                throw new RuntimeException("Looper is null");
            }
            handler = new Handler(looper);
        }

        /**
         * Returns the opened camera, or null when Camera.open threw a RuntimeException; an
         * interrupt while waiting is rethrown as a RuntimeException.
         */
        public Camera openCamera(final int id) {
            try {
                // post while holding the lock so the notify cannot happen before the wait
                synchronized (this) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                            	camera = Camera.open(id);
                                Logger.getInstance().info(logTag, "Initialized camera " + camera);
                            } catch (RuntimeException ex) {
                                Crashlytics.logException(ex);
                                ex.printStackTrace();
                                camera = null;
                            }
                            // The notify comes after camera is assigned, so the woken caller reads
                            // the new value.
                            synchronized (CameraThread.this) {
                                CameraThread.this.notify();
                            }
                        }
                    });
                    this.wait();
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            return camera;
        }
    }

    /**
     * Created on the first open and reused for every later open.
     */
    private CameraThread cameraThread;
    /**
     * Upper bound on width * height for the sizes getPreviewSizes accepts.
     */
    final private Integer maxPixels;
    private Camera camera = null;
    /**
     * Stays -1 until initCamera chooses an id, and is kept after releaseCamera.
     */
    private int cameraId = -1;

    @Inject
    public CameraManager(@Named("maximum camera resolution pixels") Integer pixels) {
        maxPixels = pixels;
    }

    /**
     * @return Orientation of the opened camera or -1 if no camera is opened
     */
    public int getCameraOrientation() {
        if (isCameraOpen() && cameraId != -1) {
            CameraInfo cameraInfo = new CameraInfo();
            Camera.getCameraInfo(cameraId, cameraInfo);
            return cameraInfo.orientation;
        }
        return -1;
    }
    
    /**
     * Synchronized so concurrent first calls cannot create two handler threads.
     */
    private synchronized Camera openCamera(int id) {
		if (cameraThread == null) {
			cameraThread = new CameraThread();
		}
		return cameraThread.openCamera(id);
    }

    public boolean initCamera() {
        synchronized (this) {
            Logger.getInstance().info(logTag, "Init");
            // An already open camera is kept as it is and reported as open.
            if (camera == null) {
            	Camera initCamera = null;
                try {
                    int frontCameraNum = -1;
                    CameraInfo cameraInfo = new CameraInfo();
                    int n = Camera.getNumberOfCameras();
                    Logger.getInstance().info(logTag, "Find cameras: " + n);

                    SettingsReaderImpl settings = new SettingsReaderImpl(SelmemexApplication.getInstance().getApplicationContext());
                    // Second-camera mode with value 0 chooses automatically: the last front camera
                    // found, else the last back camera in index order; nothing is opened in this
                    // loop.
                    if (settings.isFirstSecondCamera() && settings.getSecondCamera() == 0) {
                        for (int i=0; i < n; i++) {
                            Camera.getCameraInfo(i, cameraInfo);
                            if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT)
                                frontCameraNum = i;
                            if (cameraInfo.facing == CameraInfo.CAMERA_FACING_BACK) {
                                Logger.getInstance().info(logTag, "Init back camera");
                                cameraId = i;
                            }
                        }
                        if (frontCameraNum != -1) {
                            Logger.getInstance().info(logTag, "Init front camera");
                            cameraId = frontCameraNum;
                        }
                    } else {
                        if (settings.isFirstSecondCamera()) {
                            // Otherwise the setting is one-based, so a stored 2 selects camera id
                            // 1.
                            cameraId = settings.getSecondCamera() - 1;
                        }
                    }

                    // In automatic first-camera mode, back cameras are opened right away, and the
                    // last one found in index order is kept; each earlier one is released. Front
                    // is used only if no back camera opened.
                    if (!settings.isFirstSecondCamera() && settings.getFirstCamera() == 0) {
                        for (int i=0; i < n; i++) {
                            Camera.getCameraInfo(i, cameraInfo);
                            if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT)
                                frontCameraNum = i;
                            if (cameraInfo.facing == CameraInfo.CAMERA_FACING_BACK) {
                                Logger.getInstance().info(logTag, "Init back camera");
                                if (initCamera != null)
                                    initCamera.release();
                                initCamera = openCamera(i);
                                cameraId = i;
                            }
                        }
                        if (initCamera == null && frontCameraNum != -1) {
                            Logger.getInstance().info(logTag, "Init front camera");
                            cameraId = frontCameraNum;
                        }
                    } else if (!settings.isFirstSecondCamera()) {
                        // A manual first-camera choice is also one-based: 1 selects id 0.
                        cameraId = settings.getFirstCamera() - 1;
                    }

                    // A back camera already opened by the automatic loop is kept; any other choice
                    // is opened here by cameraId.
                    if (initCamera == null)
                        camera = openCamera(cameraId);
                    else
                        camera = initCamera;
                    
                    if (camera == null) {
                        Logger.getInstance().info(logTag, "Fail initializing camera");
                    } else {
                        Logger.getInstance().info(logTag, "Initializing camera");
                        // The settings screen offers the sizes of the camera last opened.
                        new SettingsPreferences(SelmemexApplication.getInstance())
                                .setSupportedResolutions(getPreviewSizeNames());
                    }

                } catch (Exception e) {
                    // Any failure is only logged, and the result below still reports whether
                    // camera had been set before it.
                    Logger.getInstance().info(logTag, "Failed to initialize camera: exception is thrown (see below)");
                    Logger.getInstance().info(logTag, e.toString());
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }
            } else {
                Logger.getInstance().info(logTag, "Camera not null");
            }
            // isCameraOpen locks the same monitor already held here, which Java allows because
            // monitors are reentrant.
            return isCameraOpen();
        }
    }

    @Nullable
    public Camera getCamera() {
        // Not synchronized; null before initCamera succeeds or after releaseCamera.
        return camera;
    }

    /**
     * @return Id of the opened camera, or -1 before initCamera picks one
     */
    public int getCameraId() {
        return cameraId;
    }

    /**
     * @return Is the camera opened or not?
     */
    public synchronized boolean isCameraOpen() {
        return getCamera() != null;
    }

    /**
     * Releases camera. Should be called after every initCamera();
     */
    public synchronized void releaseCamera() {
        if (isCameraOpen()) {
            Logger.getInstance().info(logTag, "Releasing camera");
            // Preview is stopped before the camera is released, and nulling the field makes later
            // calls treat the camera as closed.
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Returns preview size from supported sizes
     * @see #getPreviewSizes()
     * @param width Desired width
     * @param height Desired height
     * @return Desired size if camera supports it, largest available size otherwise, or null
     */
    @Nullable
    public Size findBestPreviewSize(int width, int height) {
        // Empty, so null is returned, when no camera is open or its sizes can't be read.
        List<Size> sizes = getPreviewSizes();
        if (!sizes.isEmpty()) {
            int bestWidth = 0;
            int bestHeight = 0;
            // The best starts at 0x0, so the first size with a positive width replaces this start
            // value.
            Size bestSize = sizes.get(0);
            for (Size size : sizes) {
                // Skips a size unless it is wider than the best so far, equally wide and taller,
                // or exactly the request. Example: for 640x480, 1280x720, 800x600 and a request of
                // 800x600, the best moves to 640x480, then 1280x720, and 800x600 is returned; a
                // request of 1024x768 gives 1280x720.
                if (size.width <= bestWidth && (size.width != bestWidth || size.height <= bestHeight)
                        && (size.width != width || size.height != height)) {
                    continue;
                }
                bestWidth = size.width;
                bestHeight = size.height;
                if (size.width == width && size.height == height) {
                    return size;
                }
                bestSize = size;
            }
            return bestSize;
        }
        return null;
    }

    /**
     * @return Returns list of camera supported preview {@link Size}
     */
    public List<Size> getPreviewSizes() {
        // Stays empty when no camera is open.
        List<Size> appropriateSizes = new ArrayList<Size>();
        if (isCameraOpen()) {
            List<Size> supportedSizes = new ArrayList<Size>();
            // If reading the parameters fails, supportedSizes stays empty and so does the result.
            try {
                Camera.Parameters parameters = camera.getParameters();
                supportedSizes = parameters.getSupportedPreviewSizes();
                if (supportedSizes == null)
                    supportedSizes = Collections.emptyList();
            } catch (RuntimeException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
            for (Size size : supportedSizes) {
                // before Lollipop only sizes aligned to 16 pixels are used
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && size.width % 16 == 0 && size.height % 16 == 0 && size.width * size.height <= maxPixels && size.width * size.height > 30000) {
                    appropriateSizes.add(size);
                }
                // The two SDK checks exclude each other, so no size is added twice.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && size.width * size.height <= maxPixels && size.width * size.height > 30000) {
                    appropriateSizes.add(size);
                }
            }
            // If nothing passes, the camera's first listed size is used, so the list is never
            // empty while the camera reports sizes.
            if (appropriateSizes.isEmpty() && supportedSizes.size() > 0) {
                appropriateSizes.add(supportedSizes.get(0));
            }
        }
        return appropriateSizes;
    }

    /**
     * @return Returns list of camera supported preview {@link Size} names
     */
    public ArrayList<String> getPreviewSizeNames() {
        ArrayList<String> appropriateSizesNames = new ArrayList<String>();
        for (Size size : getPreviewSizes()) {
        	// Same order as getPreviewSizes, written as width x height, for example 1280x720.
        	appropriateSizesNames.add(String.format("%dx%d", size.width, size.height));
        }
        return appropriateSizesNames;
    }

    /**
     * @return Current camera parameters or null if they can't be read
     */
    @Nullable
    public Camera.Parameters getParameters() {
        if (isCameraOpen()) {
            try {
                return camera.getParameters();
            } catch (RuntimeException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
                // reopen the camera after a failure
                releaseCamera();
                // This call still returns null; a caller gets parameters from the reopened camera
                // only by calling again.
                initCamera();
            }
        }
        return null;
    }

    /**
     * Retrieve parameters and apply them to camera.
     * @return Returned parameters if camera was successfully set parameters or null otherwise.
     */
    @Nullable
    public Camera.Parameters applyParameters(int width, int height, SettingsReaderImpl settings) {
        if (isCameraOpen()) {
            Camera.Parameters parameters = camera.getParameters();
            String deviceModel = DeviceInfo.getDeviceModel();
            // Trying to set focus mode
            List<String> supportedFocus = parameters.getSupportedFocusModes();
            // The user's focus setting wins when the camera supports it and it is not "default";
            // else infinity focus is used if supported and the lowercased model is not in the
            // quirk list; otherwise the camera's current focus mode stays.
            if (supportedFocus != null && supportedFocus.contains(settings.getFocus()) && !settings.getFocus().equals("default")){
                parameters.setFocusMode(settings.getFocus());
            } else if (supportedFocus != null && supportedFocus.contains(Camera.Parameters.FOCUS_MODE_INFINITY) && !FocusQuirks.noInfinityFocusModels.contains(deviceModel.toLowerCase()))
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
            parameters.setPreviewFormat(ImageFormat.NV21);
            // The size is set as given and is not checked against getPreviewSizes here.
            parameters.setPreviewSize(width, height);
            Logger.getInstance().info(logTag, "Preview size: " + String.format("%dx%d", width, height));
            // Trying to set fps range, maximum by default
            int minFps = 0, maxFps = 0;
            List<int[]> fps = null;
            try {
                fps = parameters.getSupportedPreviewFpsRange();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (fps == null) {
                fps = new ArrayList<int[]>();
            }
            for (int[] i : fps) {
                // Keeps the range with the highest maximum, breaking ties by the higher minimum:
                // among [15000,30000], [30000,30000] and [7000,24000] it ends at 30000..30000.
                if (i[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] > maxFps || i[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] == maxFps && i[Camera.Parameters.PREVIEW_FPS_MIN_INDEX] > minFps) {
                    minFps = i[Camera.Parameters.PREVIEW_FPS_MIN_INDEX];
                    maxFps = i[Camera.Parameters.PREVIEW_FPS_MAX_INDEX];
                }
            }
            // With no ranges reported both values stay 0 and the camera's current fps range is
            // left as it was.
            if (minFps != 0 || maxFps != 0) {
                parameters.setPreviewFpsRange(minFps, maxFps);
                Logger.getInstance().info(logTag, "Preview fps range: " + minFps + ".." + maxFps);
            }
            try {
                // On failure the edited parameters are not applied and null is returned.
                camera.setParameters(parameters);
                return parameters;
            } catch (RuntimeException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        }
        return null;
    }
}
