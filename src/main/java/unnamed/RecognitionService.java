/*
 * Feeds camera frames to the native traffic-sign recognizer. While started, it listens for frames
 * and keeps a reference to the latest bytes and size, except at FULL_SAVE. recognize copies that
 * frame into a reused OpenCV Mat and runs the recognizer on it. processDetections crops detected
 * boxes from the same Mat into cropCache and fills in matching RecognitionQueue entries. Results
 * go to the single RecognitionListener, and FpsCounter counts completed recognitions, which
 * PerformanceMonitor compares with getTargetFps.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import org.jetbrains.annotations.NotNull;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

import ru.selmemex.android.core.geometry.Rectangle;
import ru.selmemex.android.helper.CropNV21Helper;
import ru.selmemex.android.model.recognizer.NativeRecognition;
import ru.selmemex.android.model.recognizer.NativeTrafficSignRecognizer;

/**
 * Отвечает за вызов родного кода для распознавания ДЗ
 */
@Singleton
public class RecognitionService extends FrameListener {

    private static final String TAG = "RecognitionServiceTAG";

    @NotNull
    private final FrameListenerManager frameListener;
    private final NativeTrafficSignRecognizer recognizer;
    private final BatteryMonitor batteryMonitor;
    /**
     * NORMAL runs at full quality, FULL_SAVE drops frames in onFrame, and any other level asks the
     * native side for reduced quality.
     */
    private PowerSaveLevel mode = PowerSaveLevel.NORMAL;
    private final FpsCounter statistics = new FpsCounter();

    private KeyedReleaseCache cropCache;
    private RecognitionQueue signRegistry;

    /**
     * Set before subscribing in start and cleared only after unsubscribing in stop; onFrame drops
     * every frame while it is false.
     */
    private boolean running;

    /**
     * Written by onFrame and read by recognize, which works on whatever frame arrived last. The
     * array is only referenced here; its bytes are first copied when put into frameMat.
     */
    private byte[] frameData;
    private int width;
    private int height;

    private int frameWidth;
    private int frameHeight;
    private Mat frameMat;

    @Inject
    public RecognitionService(Context context,
                              NativeTrafficSignRecognizer recognizer,
                              @NotNull FrameListenerManager frameListener,
                              KeyedReleaseCache cropCache,
                              RecognitionQueue signRegistry) {

        this.frameListener = frameListener;
        this.recognizer = recognizer;

        batteryMonitor = new BatteryMonitor(context, this);

        this.cropCache = cropCache;
        this.signRegistry = signRegistry;
    }

    private RecognitionListener listener;

    public void setListener(RecognitionListener listener) {
        this.listener = listener;
    }


    public void start() {

        running = true;
        frameListener.addListener(this);
        batteryMonitor.start();
    }

    public void stop() {
        frameListener.removeListener(this);
        batteryMonitor.stop();
        running = false;
    }

    public FpsCounter getStatistics() {
        return statistics;
    }

    public String getStatus() {
        return running ? statistics.getFpsText() : null;
    }

    public PowerSaveLevel getMode() {
        return mode;
    }

    public void setMode(PowerSaveLevel mode) {
        this.mode = mode;
    }

    @Override
    public void onFrame(byte[] input, int width, int height) {

        if (!running || getMode() == PowerSaveLevel.FULL_SAVE) {
            statistics.clearFpsText();
            return;
        }

        this.frameData = input;
        this.width = width;
        this.height = height;

        if (listener != null) {
            // Sent for each accepted frame, with true for any level other than NORMAL, which
            // matches the reduceQuality flag that recognize passes on.
            listener.onStateChanged(getMode() != PowerSaveLevel.NORMAL);
        }
    }


    public void recognize(Rectangle region, String plateNumber) {

        if (frameData == null || frameData.length == 0) {
            return;
        }

        if (frameWidth != width || frameHeight != height || frameMat == null) {
            frameWidth = width;
            frameHeight = height;
            // One byte per pixel, with height * 3 / 2 rows, holds the Y plane plus the half-height
            // interleaved chroma of an NV21 frame. For 640x480 the Mat is 720 rows by 640 columns,
            // and it is reallocated only when the frame size changes.
            frameMat = new Mat(frameHeight + frameHeight / 2, frameWidth, CvType.CV_8UC1);
        }

        // For 640x480 the length is 640 * 480 * 3 / 2 = 460800. A buffer of any other length is
        // skipped, so the Mat is only ever filled by exactly its own size.
        int length = frameWidth * frameHeight * 3 / 2;
        if (length == 0 || frameData.length != length) {
            return;
        }

        frameMat.put(0, 0, frameData);

        int reduceQuality = mode != PowerSaveLevel.NORMAL ? 1 : 0;
        NativeRecognition[] recognitions = recognizer.recognize(frameMat, region, plateNumber, reduceQuality);

        if (listener != null) {
            listener.onRecognized(recognitions);
        }

        // Ticked only after the native call, so the measured rate counts recognitions, not camera
        // frames.
        statistics.tick();
    }

    /**
     * Метод получает массив объектов типа RecognitionBox,
     * сохраняет вырезанные области кадра в кэш и обновляет
     * для уже идентифицированного ДЗ фото и описание
     *
     * @param frameObjects - array of RecognitionBox
     */
    public void processDetections(CameraService.RecognitionBox[] frameObjects) {

        // Crops from the frame last loaded by recognize, so the boxes should come from that frame;
        // before any recognize call there is nothing to crop from.
        if (frameMat == null) {
            return;
        }

        for (CameraService.RecognitionBox object : frameObjects) {

            if (!object.isMiss()) {

                // android.graphics.Rect takes left, top, right and bottom, so a box at (10, 20)
                // sized 30x40 becomes (10, 20, 40, 60).
                Rect frameCoord = new Rect(object.getX(), object.getY(), object.getX() + object.getWidth(), object.getY() + object.getHeight());
                // Widened by expandRect, then snapped to even coordinates, because each NV21
                // chroma sample covers a 2x2 pixel block.
                Rect videoCoord = CropNV21Helper.alignRectToEven(CroppedImage.expandRect(frameMat, frameCoord));
                Mat mat = CropNV21Helper.cropNV21ToMat(frameMat, videoCoord);
                cropCache.put(object.getId(), new ImageCropInfo(mat, frameCoord, videoCoord));

                for (RecognitionQueue.SignRecognition recognition : signRegistry.getRecognitions()) {

                    if (recognition.getPosition() != object.getId()) {
                        continue;
                    }

                    Bitmap bitmap = PhotoCropper.crop(frameMat, frameCoord);

                    recognition.setPhoto(bitmap);
                    recognition.setLabel(object.getValue());
                    recognition.setSlug(object.getSlug());

                    // only the first matching recognition is updated
                    break;
                }

            }
        }
    }

    public float getTargetFps() {
        return 30.0f;
    }


    public interface RecognitionListener {

        void onStateChanged(boolean isReduceQuality);

        void onRecognized(NativeRecognition[] recognitions);
    }
}
