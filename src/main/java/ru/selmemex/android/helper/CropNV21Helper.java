package ru.selmemex.android.helper;

import android.graphics.Rect;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class CropNV21Helper {

    /**
     * Aligns the rect coordinates down to even numbers.
     */
    public static Rect alignRectToEven(Rect rect) {
        // Integer division truncates toward zero, so 5 becomes 4 and -3 becomes -2. The Rect
        // passed in is changed and returned.
        rect.left = 2 * (rect.left / 2);
        rect.top = 2 * (rect.top / 2);
        rect.right = 2 * (rect.right / 2);
        rect.bottom = 2 * (rect.bottom / 2);

        return rect;
    }

    /**
     * Crops the ROI from an nv21 buffer into a new Mat with shape (3*roi.height/2, roi.width).
     * The roi top left corner is (roi.left, roi.top), bottom right is (roi.right, roi.bottom).
     * roi.left, roi.top, roi.right, roi.bottom should be even numbers (needed for color(uv) channels).
     */
    public static Mat cropNV21ToMat(Mat nv21, Rect roi) {
        // NV21 holds a full-size Y plane followed by a half-height interleaved VU plane, which
        // gives 3/2 rows. A 640x480 region yields a 720x640 single-channel Mat.
        Mat result = new Mat(3 * roi.height() / 2, roi.width(), CvType.CV_8UC1);
        // Both Mats are passed as native object addresses, so they must stay alive until this call
        // returns.
        nativeCropNV21ToRGB(nv21.getNativeObjAddr(),
                result.getNativeObjAddr(),
                roi.left,
                roi.top,
                roi.width(),
                roi.height());
        return result;
    }

    // Jni signatures
    public static native void nativeCropNV21ToRGB(long nv21, long outmat_ptr, int x1, int y1, int w, int h);
}
