/*
 * Launch screen: it shows a full-screen splash that can appear over the lock screen. If any
 * runtime permission is missing, it hands over to the permissions screen. Otherwise it initializes
 * the application on a background thread. When that finishes, openNextScreen picks the next step
 * from the settings: the welcome screen after a delay, starting the background control service, or
 * the camera screen with the launch intent's extras. Of those three steps, only the service path
 * finishes this activity.
 */
package ru.selmemex.android.activities;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;

import roboguice.activity.RoboActivity;

import ru.selmemex.android.R;
import ru.selmemex.android.SelmemexApplication;
import ru.selmemex.android.service.BackgroundControlService;

import unnamed.AppSettings;
import unnamed.SettingsPreferences;
import unnamed.Logger;

public class SplashActivity extends RoboActivity {
    private static final String TAG = "SplashActivity";
    /**
     * Delay before opening the welcome screen: 2000 ms, that is two seconds.
     */
    private static int splashDelayMs = 2000;


    @TargetApi(Build.VERSION_CODES.O)
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Logger.getInstance().info(TAG, "Starting intent: "+ intent.getAction()+" "+intent.getCategories());
        //noinspection deprecation
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature must be called before setContentView; calling it afterwards throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash_activity);

        // These flags keep the screen on, turn it on and show the splash above the keyguard.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        );

        // Hiding the navigation bar uses a flag that exists from API 14 on.
        if (Build.VERSION.SDK_INT >= 14) {
            //noinspection deprecation
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }

        // Finishing after the permission redirect means Back from that screen does not return to
        // this splash.
        if (hasAllPermissions()) {
            new LoadDataTask().execute();
        } else {
            startActivity(new Intent(this, PermissonsActivity.class));
            finish();
        }
    }

    private boolean hasAllPermissions() {
        // Before API 23, permissions are granted at install time, so no runtime check is needed.
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        List<String> permsToRequest = new ArrayList<>();
        for (String p : PermissonsActivity.requiredPermissions) {
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                permsToRequest.add(p);
            }
        }
        // Returns true only if every entry in requiredPermissions is granted; an empty list also
        // yields true.
        return permsToRequest.isEmpty();
    }

    class LoadDataTask extends AsyncTask<Void, Void, Void> {
        private LoadDataTask() {}

        @Override
        protected Void doInBackground(final Void... args) {
            SelmemexApplication application = (SelmemexApplication) getApplication();
            try {
                // Initialization runs off the UI thread. A RuntimeException is reported, the
                // application is stopped and the exception rethrown, so onPostExecute is never
                // reached.
                application.initialize();
            } catch (RuntimeException e) {
                Crashlytics.logException(e);
                application.stop();
                throw e;
            }
            return null;
        }

        /**
         * Called at UI thread after doInBackground
         *
         * @param aVoid Nothing
         */
        @Override
        protected void onPostExecute(final Void aVoid) {
            // aVoid is always null because doInBackground returns null.
            openNextScreen(aVoid);
        }

        protected void openNextScreen(final Void aVoid) {
            AppSettings settings = new SettingsPreferences(SplashActivity.this);
            // The checks run in order: with the disclaimer flag set, the welcome screen wins even
            // if start-in-background is also set.
            if (settings.isDisclaimerShown()) {
                (new Handler()). postDelayed(new Runnable() {
                    public void run() {
                        startActivity(new Intent(SplashActivity.this, WelcomeActivity.class));
                    }
                }, splashDelayMs);

            } else if (settings.isStartInBackground() && !BackgroundControlService.running){
                Intent intent = new Intent(SplashActivity.this, BackgroundControlService.class);
                // From Android O, a service started this way has to be started with
                // startForegroundService and must call startForeground soon after.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent);
                } else {
                    startService(intent);
                }
                finish();
            } else {
                Logger.getInstance().info(TAG, "Starting CameraActivity");
                // putExtras copies the launch intent's extras onto the camera intent.
                startActivity(new Intent(SplashActivity.this, CameraActivity.class)
                        .putExtras(getIntent()));
            }
        }
    }
}
