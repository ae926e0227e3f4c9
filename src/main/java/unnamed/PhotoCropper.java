/*
 * Static helper that turns a region of an NV21 camera frame into an ARGB_8888 Bitmap. It clamps
 * the rectangle to the frame, even-aligns it, copies those planes with CropNV21Helper, converts
 * them to RGBA with OpenCV, and then copies the result into a new Bitmap.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Rect;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

import ru.selmemex.android.helper.CropNV21Helper;

/**
 * Cuts a region out of an NV21 frame (a single-channel Mat of 3/2 frame height) and returns it as
 * a colour Bitmap, e.g. the photo shown in a sign slot.
 */
public class PhotoCropper {

    private PhotoCropper() {
    }

    /**
     * The region is clamped to the frame and aligned to even pixels for the 2x2 chroma blocks; the
     * given Rect is not changed. Null when nothing of it lies inside the frame.
     */
    public static Bitmap crop(Mat nv21, Rect region) {
        int frameWidth = nv21.cols();
        // The Mat holds the Y plane followed by half as many interleaved chroma rows, so a
        // 1080-row frame takes 1620 Mat rows; 1620/3*2 gives back 1080.
        int frameHeight = nv21.rows() / 3 * 2;
        // Rect takes left, top, right, bottom, so only the edges are clamped; a region lying
        // wholly outside ends with right <= left or bottom <= top and is rejected below.
        Rect roi = new Rect(Math.max(region.left, 0), Math.max(region.top, 0),
                Math.min(region.right, frameWidth), Math.min(region.bottom, frameHeight));
        CropNV21Helper.alignRectToEven(roi);
        if (roi.width() <= 0 || roi.height() <= 0) {
            return null;
        }

        Mat yuv = CropNV21Helper.cropNV21ToMat(nv21, roi);
        Mat rgba = new Mat();
        Imgproc.cvtColor(yuv, rgba, Imgproc.COLOR_YUV2RGBA_NV21);
        Bitmap bitmap = Bitmap.createBitmap(roi.width(), roi.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(rgba, bitmap);
        // release frees the native buffers of both temporary Mats at once instead of waiting for
        // garbage collection; the returned Bitmap belongs to the caller.
        yuv.release();
        rgba.release();
        return bitmap;
    }
}
