/*
 * Converts and draws YUV frames. A Java loop reorders YV12 chroma into NV21, and native methods
 * keep an image store behind a long handle, stamp stored pictures or glyph masks into frames,
 * rotate frames and split chroma planes. nativeInitDrawImg must supply the handle before
 * nativeAddImg or nativeDrawToImg is called.
 */
package ru.selmemex.android.helper;

/**
 * YUV byte helpers for camera frames and video overlays. The natives live in helpers-lib; frames
 * are NV21 (a w*h Y plane, then w*h/2 bytes of interleaved V and U), width and height even.
 */
public class ColorHelper {

    /**
     * Rewrites a YV12 image (Y plane, then the V plane, then the U plane, each chroma plane
     * w/2 * h/2) into NV21 order (Y plane, then V and U interleaved), the layout nativeAddImg
     * expects for images drawn with flag 1.
     */
    public static void convertYuv(byte[] yv12, byte[] nv21, int width, int height) {
        // Both arrays must hold at least width * height * 3 / 2 bytes, and width and height should
        // be even so each chroma plane is exactly a quarter of ySize.
        int ySize = width * height;
        int chromaSize = ySize / 4;

        // The Y plane is the same in both layouts, so it is copied as one block.
        System.arraycopy(yv12, 0, nv21, 0, ySize);
        for (int i = 0; i < chromaSize; i++) {
            // Output pairs alternate V then U. For a 4x2 frame ySize is 8 and chromaSize 2:
            // nv21[8] = yv12[8] (V0), nv21[9] = yv12[10] (U0), nv21[10] = yv12[9] (V1), nv21[11] =
            // yv12[11] (U1).
            nv21[ySize + 2 * i] = yv12[ySize + i];
            nv21[ySize + 2 * i + 1] = yv12[ySize + chromaSize + i];
        }
    }

    /**
     * Creates an empty image store for nativeAddImg and nativeDrawToImg and returns its handle.
     */
    public static native long nativeInitDrawImg();

    /**
     * Stores a copy of an image under id, replacing an earlier one: an NV21 picture of
     * width * height * 3 / 2 bytes, or an 8-bit glyph mask of width * height bytes.
     */
    public static native void nativeAddImg(long handle, byte[] data, int id, int width, int height);

    /**
     * Draws stored images into an NV21 frame of width x height, clipped to it. quads holds groups
     * of four ints: image id, x, y, flag. Flag 1 copies the picture; flag 0 paints white where the
     * mask is set.
     */
    public static native void nativeDrawToImg(long handle, byte[] nv21Frame, int[] quads, int width, int height);

    /**
     * Writes the NV21 frame src rotated by 180 degrees into dst (same size).
     */
    public static native void nativeRotateNv21(byte[] src, byte[] dst, int width, int height);

    /**
     * Splits the interleaved VU part of an NV21 frame into uvOut: the U plane (w*h/4 bytes), then
     * the V plane.
     */
    public static native void nativeNV21toYUV420PlanarOnlyUV(byte[] nv21, byte[] uvOut, int width, int height);
}
