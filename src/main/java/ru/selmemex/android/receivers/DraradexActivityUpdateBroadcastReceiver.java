/*
 * Turns activity-recognition updates carried by an intent into either starting the app's flow or
 * broadcasting exit requests. onReceive collects a confidence per activity type, compares it with
 * thresholds derived from user settings through accuracyToThreshold, and also checks charging,
 * battery level, whether BackgroundControlService is running and a stored landscape flag. The
 * static orientationListener is created once per process when landscape-only autostart is enabled,
 * and it writes that flag to the "ORIENT" preferences that later receives read. Starting goes
 * through breakExitOrStartSplash, which uses isAppOnTop to choose between a broadcast and
 * launching SplashActivity.
 */
package ru.selmemex.android.receivers;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.BatteryManager;

import com.draradex.android.sdk.location.DraradexDetectedActivities;
import com.draradex.android.sdk.location.DraradexDetectedActivity;

import java.util.List;

import ru.selmemex.android.R;
import ru.selmemex.android.activities.SplashActivity;
import ru.selmemex.android.helper.SystemHelper;
import ru.selmemex.android.service.BackgroundControlService;

import unnamed.SettingsReaderImpl;
import unnamed.ScreenOrientationListener;
import unnamed.SoundPlayer;
import unnamed.SettingsReader;

public class DraradexActivityUpdateBroadcastReceiver extends BroadcastReceiver {

    /**
     * Static, so it outlives a single receiver instance within the process. It stays null until a
     * receive arrives with landscape-only autostart set, and it is never reset here.
     */
    static ScreenOrientationListener orientationListener = null;


    @Override
    public void onReceive(final Context context, Intent intent) {
        // Confidences per activity type. Any type missing from the update stays 0, so it cannot
        // pass any of the thresholds below.
        double STILL = 0;
        double IN_VEHICLE = 0;
        double TILTING = 0;
        double WALKING = 0;
        double ON_FOOT = 0;
        double IN_VEHICLE_HOLDING = 0;


        DraradexDetectedActivities detectedActivities = DraradexDetectedActivities.fromIntent(intent);
        SettingsReader settingsReader = new SettingsReaderImpl(context);

        if (orientationListener == null && settingsReader.isOnlyLandscapeAutoStart()){
            // Remembers whether the device is in landscape (2) or portrait (1)
            orientationListener = new ScreenOrientationListener(context) {
                @Override
                public void setOrientation(int orientation) {
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        SharedPreferences settings = context.getSharedPreferences("ORIENT", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean("Orient", true);
                        editor.apply();
                    } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        SharedPreferences settings = context.getSharedPreferences("ORIENT", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean("Orient", false);
                        editor.apply();
                    }
                }
            };
            orientationListener.enable();
        }

        // Read on every receive. It is false until the listener has recorded a landscape
        // orientation, so landscape-only autostart cannot fire before that happens.
        SharedPreferences settings = context.getSharedPreferences("ORIENT", Context.MODE_PRIVATE);
        boolean orient = settings.getBoolean("Orient", false);


        if (detectedActivities != null) {
            List<DraradexDetectedActivity> detectedActivityList = detectedActivities.getDetectedActivities();
            if (detectedActivityList != null) {
                // If the list repeats a type, the later entry's confidence overwrites the earlier
                // one. Types outside the six cases are ignored.
                for (DraradexDetectedActivity detectedActivity : detectedActivityList) {
                    String name = detectedActivity.getDetectedActivity().name();
                    double value = detectedActivity.getConfidence();

                    switch (name){
                        case "STILL":                STILL = value;
                        break;
                        case "IN_VEHICLE":           IN_VEHICLE = value;
                        break;
                        case "TILTING":              TILTING = value;
                        break;
                        case "WALKING":              WALKING = value;
                        break;
                        case "ON_FOOT":              ON_FOOT = value;
                        break;
                        case "IN_VEHICLE_HOLDING":   IN_VEHICLE_HOLDING = value;
                    }


                }
            }

            boolean isCharging = SystemHelper.isCharging(context);
            boolean isServiceActive = isServiceRunning(BackgroundControlService.class, context);
            double startAccuracy = accuracyToThreshold(settingsReader.getDraradexStartAccuracy());
            // The off threshold sits 0.3 below the mapped value. For example, setting 7 gives a
            // start threshold above 0.7 and an off threshold below about 0.4.
            double offAccuracy = accuracyToThreshold(settingsReader.getDraradexOffAccuracy()) - 0.3;




            // Checked first, so a vehicle confidence above the start threshold takes priority over
            // both exit branches. Every clause must hold, and the battery level must also reach
            // the configured minimum before anything starts.
            if (IN_VEHICLE > startAccuracy
                    && (isCharging || !settingsReader.isNeedChargeToStartDraradex())
                    && settingsReader.isAutoStartDraradexEnabled()
                    && !isServiceActive
                    && (orient || !settingsReader.isOnlyLandscapeAutoStart())) {
                if(getBatteryLevel(context) >= settingsReader.getDraradexStartBatteryLevel()) {
                    breakExitOrStartSplash(context);
                }
            } else if (((STILL > 0.8 || TILTING > 0.8 || WALKING > 0.8 || ON_FOOT > 0.8 ) && settingsReader.isAutoOffDraradexEnabled())){
                if(!settingsReader.isNeedChargeToOffDraradex() || !isCharging) {
                    Intent forceExitIntent = new Intent("ru.selmemex.android.draradex.exit.force");
                    context.sendBroadcast(forceExitIntent);
                }
            } else if (((IN_VEHICLE > 0 && IN_VEHICLE < offAccuracy) || STILL > 0.6 || TILTING > 0.6 || WALKING > 0.6 || IN_VEHICLE_HOLDING > 0.6 || ON_FOOT > 0.6) && settingsReader.isAutoOffDraradexEnabled() ) {
                if (!settingsReader.isNeedChargeToOffDraradex() || !isCharging) {
                    Intent exitIntent = new Intent("ru.selmemex.android.draradex.exit");
                    context.sendBroadcast(exitIntent);
                }
            }


        }



    }

    /**
     * Looks only at the top activity of the most recent task and compares its package with this
     * app's package. If the task list is empty, the result stays true.
     */
    public boolean isAppOnTop(Context context) {
        boolean isOnTop = true;
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        if (taskInfo.isEmpty() == false) {
            ComponentName componentInfo = taskInfo.get(0).topActivity;
            if (componentInfo.getPackageName().equals(context.getPackageName()) == false) {
                isOnTop = false;
            }
        }

        return isOnTop;
    }


    /**
     * When the app is on top, it broadcasts a break-exit instead of launching anything. Otherwise
     * it plays the start sound and opens SplashActivity. FLAG_ACTIVITY_NEW_TASK is required when
     * an activity is started from a non-activity context such as a receiver's.
     */
    public void breakExitOrStartSplash(Context context) {
        if(isAppOnTop(context)){
            Intent breakExitIntent = new Intent("ru.selmemex.android.break.exit");
            context.sendBroadcast(breakExitIntent);
        } else {
            new SoundPlayer(context).playResource(R.raw.draradex_start, true);

            Intent dialogIntent = new Intent(context, SplashActivity.class);
            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(dialogIntent);
        }

    }



    /**
     * Matches running services by fully qualified class name and returns on the first match.
     */
    private boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    /**
     * Maps settings 3 to 10 to thresholds that fall from 0.90 to 0.55. Setting 1 maps to 0.99 and
     * setting 2 to 0.50. Any other value falls back to 0.7, the same as setting 7.
     */
    public double accuracyToThreshold(int accuracy){
        double threshold;

        switch (accuracy){
            case 7:
                threshold = 0.7;
                break;
            case 6:
                threshold = 0.75;
                break;
            case 8:
                threshold = 0.65;
                break;
            case 9:
                threshold = 0.60;
                break;
            case 10:
                threshold = 0.55;
                break;
            case 5:
                threshold = 0.80;
                break;
            case 4:
                threshold = 0.85;
                break;
            case 3:
                threshold = 0.90;
                break;
            case 2:
                threshold = 0.50;
                break;
            case 1:
                threshold = 0.99;
                break;

            default: threshold = 0.7;
        }

        return threshold;
    }

    public int getBatteryLevel(Context context) {
        // Registering a null receiver only returns the current sticky battery intent and registers
        // nothing.
        Intent batteryIntent = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryIntent != null) {
            // The raw EXTRA_LEVEL is compared as is with the configured level. It is 0 if the
            // extra is absent.
            return batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        } else {
            // Without a sticky intent the level is reported as 100, so the battery check in
            // onReceive passes.
            return 100;
        }
    }

}
