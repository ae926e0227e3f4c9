/*
 * Collects the entries of requiredPermissions that are not yet granted and asks for them in one
 * system request, both when the screen opens and when the grant button is pressed. If nothing is
 * missing, or every answer comes back granted, it opens SplashActivity and finishes.
 */
package ru.selmemex.android.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import roboguice.activity.RoboActivity;

import ru.selmemex.android.R;

import unnamed.Logger;

/**
 * Asks for the runtime permissions the program needs. Once all are granted it opens the launch
 * screen again, which then starts the program.
 */
public class PermissonsActivity extends RoboActivity {
    private static final String TAG = "PermissonsActivity";
    /**
     * Request code of the single request this screen makes.
     */
    private static final int REQUEST_PERMISSIONS = 1;

    /**
     * Storage is asked for only where it can still be granted (below Android 11).
     */
    public static String[] requiredPermissions = Build.VERSION.SDK_INT < Build.VERSION_CODES.R
            ? new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}
            : new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permissions_activity);
        requestMissing();
    }

    public void onGrantClick(View view) {
        requestMissing();
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestMissing() {
        List<String> missing = new ArrayList<>();
        for (String permission : requiredPermissions) {
            // Below Android 6.0 permissions are granted at install time, so the list stays empty
            // there and requestPermissions, an API 23 method, is never reached.
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            openSplash();
        } else {
            requestPermissions(missing.toArray(new String[missing.size()]), REQUEST_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A single refusal stops here; the screen stays open, and the grant button asks again for
        // whatever is still missing.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                Logger.getInstance().info(TAG, "A permission was refused");
                return;
            }
        }
        // An empty result, which the system delivers when the request is interrupted, opens
        // nothing.
        if (grantResults.length > 0) {
            openSplash();
        }
    }

    private void openSplash() {
        // finish() keeps this screen out of the back stack once the splash screen starts.
        startActivity(new Intent(this, SplashActivity.class));
        finish();
    }
}
