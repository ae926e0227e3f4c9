// Stand-in for OpenCV for Android (org.opencv.android.Utils).
// Copies pixels between android.graphics.Bitmap and org.opencv.core.Mat in Java, with the
// library's layout: RGBA bytes, alpha premultiplied as in the Bitmap's memory.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

/**
 * Bitmap and Mat conversions.
 */
public class Utils {
    /**
     * Copies the bitmap into mat, which becomes height x width CV_8UC4 (R, G, B, A bytes, colour
     * premultiplied by alpha).
     */
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        if (bmp == null) {
            throw new IllegalArgumentException("bmp == null");
        }
        if (mat == null) {
            throw new IllegalArgumentException("mat == null");
        }
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int[] pixels = new int[width * height];
        // Any bitmap config is read through getPixels here, whereas the library accepts only
        // ARGB_8888 and RGB_565 bitmaps.
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] bytes = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int a = p >>> 24;
            bytes[i * 4] = (byte) premultiply((p >> 16) & 0xff, a);
            bytes[i * 4 + 1] = (byte) premultiply((p >> 8) & 0xff, a);
            bytes[i * 4 + 2] = (byte) premultiply(p & 0xff, a);
            bytes[i * 4 + 3] = (byte) a;
        }
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, bytes);
    }

    /**
     * Copies mat into the bitmap, which must be mutable and of the same size. mat is CV_8UC4
     * (RGBA, colour premultiplied by alpha), CV_8UC3 (RGB) or CV_8UC1 (grey).
     */
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        if (mat == null) {
            throw new IllegalArgumentException("mat == null");
        }
        if (bmp == null) {
            throw new IllegalArgumentException("bmp == null");
        }
        int width = mat.cols();
        int height = mat.rows();
        if (bmp.getWidth() != width || bmp.getHeight() != height) {
            // A size mismatch throws IllegalArgumentException here; the library's native check
            // throws CvException instead.
            throw new IllegalArgumentException("Bitmap " + bmp.getWidth() + "x" + bmp.getHeight()
                    + " does not match Mat " + width + "x" + height);
        }
        int type = mat.type();
        int channels;
        if (type == CvType.CV_8UC4) {
            channels = 4;
        } else if (type == CvType.CV_8UC3) {
            channels = 3;
        } else if (type == CvType.CV_8UC1) {
            channels = 1;
        } else {
            throw new IllegalArgumentException("Unsupported Mat type " + CvType.typeToString(type));
        }
        Mat src = mat.isContinuous() ? mat : mat.clone();
        byte[] bytes = new byte[width * height * channels];
        src.get(0, 0, bytes);
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int r;
            int g;
            int b;
            int a = 0xff;
            if (channels == 1) {
                r = g = b = bytes[i] & 0xff;
            } else {
                r = bytes[i * channels] & 0xff;
                g = bytes[i * channels + 1] & 0xff;
                b = bytes[i * channels + 2] & 0xff;
                if (channels == 4) {
                    a = bytes[i * 4 + 3] & 0xff;
                    r = unpremultiply(r, a);
                    g = unpremultiply(g, a);
                    b = unpremultiply(b, a);
                }
            }
            pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        bmp.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    private static int premultiply(int c, int a) {
        return (c * a + 127) / 255;
    }

    private static int unpremultiply(int c, int a) {
        return a == 0 ? 0 : Math.min(255, (c * 255 + a / 2) / a);
    }
}
