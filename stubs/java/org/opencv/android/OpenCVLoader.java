// Stand-in for OpenCV for Android (org.opencv.android.OpenCVLoader).
// Loads openpnp's desktop build of the native OpenCV library (nu.pattern.OpenCV) instead.
package org.opencv.android;

/**
 * Loads the native OpenCV library.
 */
public class OpenCVLoader {
    /**
     * Static, so one per class loader: each Robolectric sandbox loads its own copy of the class and
     * of the library (openpnp extracts it to a new temporary file per loader).
     */
    private static boolean loaded;

    /** Loads the library; true on success (also if already loaded), false on failure. */
    public static synchronized boolean initDebug() {
        if (!loaded) {
            try {
                nu.pattern.OpenCV.loadLocally();
                loaded = true;
            } catch (Throwable e) {
                System.err.println("OpenCVLoader: cannot load the native library: " + e);
            }
        }
        return loaded;
    }
}
