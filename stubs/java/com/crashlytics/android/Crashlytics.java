// Stand-in for Crashlytics (com.crashlytics:crashlytics, Fabric crash reporting).
// Here it sends nothing anywhere: logs, caught exceptions and keys go to android.util.Log.
package com.crashlytics.android;

import android.util.Log;

/**
 * Crash-report calls of the program, written to logcat under the tag "Crashlytics".
 */
public final class Crashlytics {
    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    /** Adds a line to the crash log. */
    public static void log(String msg) {
        // Crashlytics.log(msg) only adds the line to the next crash report; here it goes only to
        // logcat.
        Log.i(TAG, String.valueOf(msg));
    }

    /** Records a caught (non-fatal) exception. */
    public static void logException(Throwable throwable) {
        Log.e(TAG, "Non-fatal exception", throwable);
    }

    /** Sets a key/value pair attached to crash reports. */
    public static void setString(String key, String value) {
        Log.d(TAG, key + " = " + value);
    }
}
