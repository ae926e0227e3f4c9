// Stand-in for a device camera behind android.hardware.Camera (a Robolectric shadow): once the
// preview runs it delivers NV21 preview frames at the camera's frame rate, as the camera HAL does.
package standin.host;

import android.app.Application;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * A camera that, between startPreview and stopPreview/release, sends a preview frame every
 * 1000/fps ms (fps from the preview fps range's maximum) to the preview callback, on the looper of
 * the thread that opened the camera (the main looper if that thread has none). Frames are NV21 of
 * the preview size: a moving diagonal pattern, or in turn the frames a test gave with
 * {@link #setFrames(List)} (see {@link #nv21(Bitmap)}). With setPreviewCallbackWithBuffer each
 * frame fills the oldest buffer added with addCallbackBuffer, and is dropped while none is queued.
 * Unless a test set them, the supported preview sizes are 1280x720 and 640x480 and the fps ranges
 * 15-30 and 30-30.
 */
@Implements(Camera.class)
public class HostCamera extends ShadowCamera {
    private static final String ROBOLECTRIC_SIZES = "320x240,640x480";

    private static List<byte[]> frames = new ArrayList<>();
    private static int delivered;
    /** The application of the test that set the frames; a new test starts with the pattern. */
    private static Application owner;

    @RealObject
    private Camera camera;
    private Looper looper;
    private Camera.PreviewCallback callback;
    private boolean withBuffer;
    private boolean oneShot;
    private final ArrayDeque<byte[]> buffers = new ArrayDeque<>();
    private Thread producer;

    /**
     * Frames (NV21 of the preview size; one of another length shows the pattern) to show in turn
     * instead of the pattern; null or empty for the pattern.
     */
    public static synchronized void setFrames(List<byte[]> nv21Frames) {
        checkOwner();
        frames = nv21Frames != null ? new ArrayList<>(nv21Frames) : new ArrayList<byte[]>();
    }

    /** How many preview frames the cameras have delivered in this test. */
    public static synchronized int getDeliveredFrames() {
        checkOwner();
        return delivered;
    }

    /** The bitmap as an NV21 frame of its size (even width and height). */
    public static byte[] nv21(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] out = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = argb[y * width + x];
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                out[y * width + x] = (byte) clamp(0.299 * r + 0.587 * g + 0.114 * b);
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int uv = width * height + (y / 2) * width + x;
                    out[uv] = (byte) clamp(128 + 0.5 * r - 0.418688 * g - 0.081312 * b);
                    out[uv + 1] = (byte) clamp(128 - 0.168736 * r - 0.331264 * g + 0.5 * b);
                }
            }
        }
        return out;
    }

    @Implementation
    protected static Camera open(int cameraId) {
        Camera camera = ShadowCamera.open(cameraId);
        HostCamera shadow = Shadow.extract(camera);
        shadow.looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        return camera;
    }

    @Implementation
    protected static Camera open() {
        return open(0);
    }

    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        // Robolectric's default parameters are swapped for fixed preview sizes and fps ranges,
        // where a device camera reports what its hardware supports; parameters that no longer
        // carry Robolectric's default size list are returned unchanged.
        if (ROBOLECTRIC_SIZES.equals(parameters.get("preview-size-values"))) {
            parameters.set("preview-size-values", "1280x720,640x480");
            parameters.set("preview-fps-range-values", "(15000,30000),(30000,30000)");
            parameters.set("preview-fps-range", "15000,30000");
        }
        return parameters;
    }

    @Implementation
    @Override
    protected synchronized void setPreviewCallback(Camera.PreviewCallback cb) {
        super.setPreviewCallback(cb);
        setCallback(cb, false, false);
    }

    @Implementation
    @Override
    protected synchronized void setOneShotPreviewCallback(Camera.PreviewCallback cb) {
        super.setOneShotPreviewCallback(cb);
        setCallback(cb, false, true);
    }

    @Implementation
    @Override
    protected synchronized void setPreviewCallbackWithBuffer(Camera.PreviewCallback cb) {
        super.setPreviewCallbackWithBuffer(cb);
        setCallback(cb, true, false);
    }

    @Implementation
    @Override
    protected synchronized void addCallbackBuffer(byte[] buffer) {
        super.addCallbackBuffer(buffer);
        if (buffer != null) {
            buffers.add(buffer);
        }
    }

    @Implementation
    @Override
    protected synchronized void startPreview() {
        super.startPreview();
        if (producer == null) {
            Camera.Parameters parameters = getParameters();
            int[] fps = new int[2];
            parameters.getPreviewFpsRange(fps);
            int rate = fps[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] / 1000;
            // Frames come on a fixed sleep of 1000 divided by the maximum fps, so a range of
            // 15000-30000 gives a rate of 30 and a sleep of 33 ms, and a maximum below 1000 falls
            // back to 25 fps; a device instead varies its rate within the range.
            producer = new Thread(new Producer(parameters.getPreviewSize(), 1000 / (rate > 0 ? rate : 25)),
                    "HostCameraPreview");
            producer.setDaemon(true);
            producer.start();
        }
    }

    @Implementation
    @Override
    protected synchronized void stopPreview() {
        super.stopPreview();
        stopProducer();
    }

    @Implementation
    @Override
    protected synchronized void release() {
        super.release();
        stopProducer();
    }

    private void setCallback(Camera.PreviewCallback cb, boolean buffered, boolean once) {
        callback = cb;
        withBuffer = buffered;
        oneShot = once;
        if (cb == null) {
            buffers.clear();
        }
    }

    private void stopProducer() {
        if (producer != null) {
            producer.interrupt();
            producer = null;
        }
    }

    /** Takes the next frame's array, or null when no callback waits or no buffer is free. */
    private synchronized byte[] take(Thread self, int size) {
        if (producer != self || callback == null) {
            return null;
        }
        if (!withBuffer) {
            return new byte[size];
        }
        byte[] buffer = buffers.poll();
        // The camera drops a buffer too small for the frame.
        return buffer != null && buffer.length >= size ? buffer : null;
    }

    private synchronized boolean deliver(Thread self, final byte[] frame) {
        if (producer != self || callback == null) {
            return producer == self;
        }
        final Camera.PreviewCallback target = callback;
        if (oneShot) {
            callback = null;
        }
        synchronized (HostCamera.class) {
            checkOwner();
            delivered++;
        }
        return new Handler(looper != null ? looper : Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                target.onPreviewFrame(frame, camera);
            }
        });
    }

    /** Fills the frame with the test's frame n, or the pattern moved by n. */
    private static void fill(byte[] frame, int width, int height, int n) {
        byte[] given = null;
        synchronized (HostCamera.class) {
            if (owner == RuntimeEnvironment.getApplication() && !frames.isEmpty()) {
                given = frames.get(n % frames.size());
            }
        }
        int size = width * height * 3 / 2;
        if (given != null && given.length == size) {
            System.arraycopy(given, 0, frame, 0, size);
            return;
        }
        // The generated diagonal pattern replaces the sensor image that a device camera delivers;
        // a test that needs real content sets frames of the preview size.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                frame[y * width + x] = (byte) (((x + y + 8 * n) & 0xff) / 2 + 64);
            }
        }
        for (int i = width * height; i < size; i += 2) {
            frame[i] = (byte) (128 + ((i / width + n) & 0x1f));
            frame[i + 1] = (byte) (128 - ((i + n) & 0x1f));
        }
    }

    private static int clamp(double value) {
        return value < 0 ? 0 : value > 255 ? 255 : (int) value;
    }

    private static void checkOwner() {
        if (owner != RuntimeEnvironment.getApplication()) {
            owner = RuntimeEnvironment.getApplication();
            frames = new ArrayList<>();
            delivered = 0;
        }
    }

    /** The preview's frame clock, running until the preview stops. */
    private final class Producer implements Runnable {
        private final Camera.Size size;
        private final long interval;
        private final Application app = RuntimeEnvironment.getApplication();

        Producer(Camera.Size size, long interval) {
            this.size = size;
            this.interval = interval;
        }

        @Override
        public void run() {
            Thread self = Thread.currentThread();
            // Ends with the preview, or with the test that started it.
            for (int n = 0; !self.isInterrupted() && RuntimeEnvironment.getApplication() == app; n++) {
                try {
                    Thread.sleep(interval);
                } catch (InterruptedException e) {
                    return;
                }
                byte[] frame = take(self, size.width * size.height * 3 / 2);
                if (frame != null) {
                    fill(frame, size.width, size.height, n);
                    if (!deliver(self, frame)) {
                        return;
                    }
                }
            }
        }
    }
}
