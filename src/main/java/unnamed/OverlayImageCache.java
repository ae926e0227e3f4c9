/*
 * Renders sign images, drawable resources and single text characters into raw pixel buffers and
 * registers each with the native drawer under an integer key through ColorHelper.nativeAddImg. It
 * records each final size in a map, so a key is rendered once. Each getter checks the map, renders
 * on a miss, then returns what the map holds; a failed decode yields null and is retried on the
 * next call. Sign and resource images are resized to even dimensions and converted to YUV, while
 * characters become single-channel masks keyed by their code plus 10000.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashMap;
import java.util.Map;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import ru.selmemex.android.helper.ColorHelper;
import ru.selmemex.android.model.api.MetaSign;

/**
 * An off-screen bitmap cache that converts static elements to YUV format and stores them
 * for reuse by the native drawer.
 */
public class OverlayImageCache {

    private Context context;
    /**
     * Keyed by the same id given to the native side, so a present entry means that image was
     * already registered there.
     */
    private final Map<Integer, CachedOverlay> cache;
    private static final double textScale = 2.5;
    /**
     * Character key is the char code plus this offset; for example 'A' (65) is stored under 10065.
     */
    private static final int charKeyOffset = 10000;

    public OverlayImageCache(Context context) {
        this.context = context;
        this.cache = new HashMap<>();
    }

    private void renderSign(MetaSign sign, int preferredWidth, int preferredHeight) {
        Bitmap bitmap = SignImageLoader.loadSignBitmap(sign, context, preferredWidth, preferredHeight);

        if (bitmap == null) {
            return;
        }

        addBitmapToNative(bitmap, sign.getId(), preferredWidth, preferredHeight);
    }

    private void renderResource(int id, int width, int height) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), id);

        if (bitmap == null) {
            return;
        }

        addBitmapToNative(bitmap, id, width, height);
    }

    private void addBitmapToNative(Bitmap bitmap, int id, int width, int height) {
        // The ARGB_8888 copy gives Utils.bitmapToMat a pixel format it accepts however the source
        // was decoded.
        Bitmap cpy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Mat mat = new Mat();
        Utils.bitmapToMat(cpy, mat);

        // YV12 halves chroma in both directions, so odd sizes are rounded up: a height of 7
        // becomes 8, while 8 stays 8.
        int evenHeight = height + height % 2;

        int evenWidth = width + width % 2;

        Imgproc.resize(mat, mat, new Size(evenWidth, evenHeight));
        Imgproc.cvtColor(mat, mat, Imgproc.COLOR_RGB2YUV_YV12);

        // Y plane plus two quarter-size chroma planes: 100x50 gives 5000 + 2500 = 7500 bytes.
        int size = evenWidth * evenHeight * 3 / 2;
        byte[] yv12Bytes = new byte[size];
        mat.get(0, 0, yv12Bytes);

        byte[] nv21Bytes = new byte[size];
        ColorHelper.convertYuv(yv12Bytes, nv21Bytes, evenWidth, evenHeight);
        ColorHelper.nativeAddImg(OverlayRenderer.drawImgHandle, nv21Bytes, id, evenWidth, evenHeight);

        cache.put(id, new CachedOverlay(evenWidth, evenHeight, id));
    }

    private void renderChar(char ch, double scale) {
        // A scale of 1.0 gives thickness 2 and font scale 2.5; a scale of 0.5 gives thickness 1
        // and font scale 1.25.
        int thickness = scale > 0.7 ? 2 : 1;
        scale *= textScale;

        Size size = Imgproc.getTextSize(ch + "", Imgproc.FONT_HERSHEY_PLAIN, scale, thickness, null);
        // Rows added here leave room below the baseline, which putText places 2 × thickness above
        // the bottom edge.
        size.height += thickness * 4;

        Mat mat = new Mat(size, CvType.CV_8UC1);
        mat.setTo(new Scalar(0));

        Imgproc.putText(mat, ch + "", new Point(0, size.height - thickness * 2),
                Imgproc.FONT_HERSHEY_PLAIN, scale,
                new Scalar(256), thickness);

        byte[] matBytes = new byte[mat.width() * mat.height()];
        mat.get(0, 0, matBytes);
        int key = ch + charKeyOffset;
        ColorHelper.nativeAddImg(OverlayRenderer.drawImgHandle, matBytes, key, mat.width(), mat.height());
        cache.put(key, new CachedOverlay(mat.width(), mat.height(), key));
    }

    /**
     * The size arguments matter only on the first render of an id; later calls return the earlier
     * entry whatever size they ask for.
     */
    CachedOverlay getSignImage(MetaSign sign, int preferredWidth, int preferredHeight) {
        if (!cache.containsKey(sign.getId())) {
            renderSign(sign, preferredWidth, preferredHeight);
        }

        return cache.get(sign.getId());

    }

    CachedOverlay getResourceImage(int id, int width, int height) {
        if (!cache.containsKey(id)) {
            renderResource(id, width, height);
        }

        return cache.get(id);
    }

    CachedOverlay getCharImage(char ch, double scale) {
        if (!cache.containsKey(ch + charKeyOffset)) {
            renderChar(ch, scale);
        }

        return cache.get(ch + charKeyOffset);
    }
}
