/*
 * Wraps platform queries in static methods that keep no state of their own. orientationToRotation
 * and isSuitableOrientation both rely on isNaturalLandscape, which compares the current display
 * rotation with the current configuration to learn whether the device is built portrait or
 * landscape. That lets sensor readings from either kind of device map onto the same four
 * rotations.
 */
package ru.selmemex.android.helper;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import unnamed.BuildConfig;

/**
 * Static answers about the device and the build: debug build, screen and sensor orientation,
 * charging state, and whether the app may show a map or start itself.
 */
public final class SystemHelper {

    private SystemHelper() {
    }

    /**
     * Whether this is a debug build.
     */
    public static boolean isDebug() {
        return BuildConfig.DEBUG;
    }

    /**
     * The mini map is a Google map, so it can be shown only where Google Play services are
     * available.
     */
    public static boolean canShowMiniMap(Context context) {
        // Any result other than SUCCESS, including Play services that are outdated or disabled,
        // counts as unavailable.
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * The current screen orientation, {@link Configuration#ORIENTATION_PORTRAIT} or
     * {@link Configuration#ORIENTATION_LANDSCAPE}.
     */
    public static int getScreenOrientation(Context context) {
        // Other configuration values, such as ORIENTATION_UNDEFINED, are returned unchanged.
        return context.getResources().getConfiguration().orientation;
    }

    /**
     * The display rotation at which the screen shows landscape the usual way:
     * {@link Surface#ROTATION_90} on a device whose natural orientation is portrait, and
     * {@link Surface#ROTATION_0} on one whose natural orientation is landscape.
     */
    public static int getNaturalRotation(Context context) {
        return isNaturalLandscape(context) ? Surface.ROTATION_0 : Surface.ROTATION_90;
    }

    /**
     * Maps sensor degrees from {@link OrientationEventListener} to the {@link Surface} rotation of
     * a portrait-natural device, so that ROTATION_0 and ROTATION_180 always mean the device is held
     * upright (portrait) and ROTATION_90 and ROTATION_270 mean it lies on its side (landscape).
     * Each rotation owns the 90 degrees around its angle. Returns -1 for
     * {@link OrientationEventListener#ORIENTATION_UNKNOWN}.
     */
    public static int orientationToRotation(Context context, int orientation) {
        // Negative readings, which the listener reports as ORIENTATION_UNKNOWN, come back as that
        // constant.
        if (orientation < 0) {
            return OrientationEventListener.ORIENTATION_UNKNOWN;
        }
        // A reading of exactly 360 wraps to 0.
        int degrees = orientation % 360;
        // On a landscape-natural device 0 degrees is landscape, so the reading is turned by 270
        // degrees first.
        if (isNaturalLandscape(context)) {
            // For example, a landscape-natural tablet reading 0 becomes 270, and one reading 90
            // becomes 0.
            degrees = (degrees + 270) % 360;
        }
        // Adding 45 and dividing by 90 picks the nearest quarter: 0 to 44 gives 0, 45 to 134 gives
        // 1, 135 to 224 gives 2, 225 to 314 gives 3, and 315 to 359 gives 4, which % 4 folds back
        // to 0. Sensor and display angles turn opposite ways, so quarter 1 (about 90 degrees) maps
        // to ROTATION_270 and quarter 3 maps to ROTATION_90.
        switch (((degrees + 45) / 90) % 4) {
            case 1:
                return Surface.ROTATION_270;
            case 2:
                return Surface.ROTATION_180;
            case 3:
                return Surface.ROTATION_90;
            default:
                return Surface.ROTATION_0;
        }
    }

    /**
     * Whether a device held at these sensor degrees suits recording from a car mount, i.e. it lies
     * on its side (landscape).
     */
    public static boolean isSuitableOrientation(Context context, int orientation) {
        // For example, 80 degrees is quarter 1 and ROTATION_270, so it is suitable; 20 degrees
        // gives ROTATION_0, and an unknown reading gives -1, so both are unsuitable.
        int rotation = orientationToRotation(context, orientation);
        return rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
    }

    /**
     * Whether the app may bring its screen up by itself. From Android 10 an app in the background
     * may start an activity only when it holds the permission to draw over other apps.
     */
    public static boolean isAutoStartAllowed(Context context) {
        // The version check short-circuits, so canDrawOverlays, an API 23 method, is called only
        // from Android 10 up.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || Settings.canDrawOverlays(context);
    }

    /**
     * Whether the device is plugged into a charger (AC, USB or wireless), read from the sticky
     * battery broadcast.
     */
    public static boolean isCharging(Context context) {
        // Registering a null receiver only returns the last sticky battery intent and registers
        // nothing; the application context is used so no activity is involved.
        Intent battery = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // EXTRA_PLUGGED is 0 on battery and a charger type otherwise; a missing intent counts as
        // not charging.
        return battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }

    /**
     * A landscape configuration at rotation 0 or 180, or a portrait one at 90 or 270, means the
     * device's natural orientation is landscape.
     */
    private static boolean isNaturalLandscape(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Without a window manager the device is taken as portrait-natural.
        if (windowManager == null) {
            return false;
        }
        int rotation = windowManager.getDefaultDisplay().getRotation();
        boolean zeroRotation = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180;
        boolean landscape = getScreenOrientation(context) == Configuration.ORIENTATION_LANDSCAPE;
        // For example, a phone at ROTATION_90 in landscape gives false == true, so false, and a
        // tablet at ROTATION_0 in landscape gives true; a square or undefined configuration counts
        // as not landscape.
        return zeroRotation == landscape;
    }
}
