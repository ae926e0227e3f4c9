/*
 * Binding in onStart and unbinding in onStop ties the connection to the time the screen is
 * visible; subclasses must check serviceBinder for null before use.
 */
package ru.selmemex.android.activities;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.jetbrains.annotations.Nullable;

import roboguice.activity.RoboListActivity;

import ru.selmemex.android.service.BackgroundStarterService;

/**
 * List activity that keeps BackgroundStarterService bound while started, like
 * RoboBindToServiceActivity. serviceBinder stays null until a LocalBinder arrives.
 */
@SuppressLint("Registered")
public class RoboBindToServiceListActivity extends RoboListActivity {
    @Nullable
    protected BackgroundStarterService.LocalBinder serviceBinder;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // Any other binder type is ignored and leaves serviceBinder unchanged.
            if (binder instanceof BackgroundStarterService.LocalBinder) {
                serviceBinder = (BackgroundStarterService.LocalBinder) binder;
            }
        }

        // serviceBinder keeps its last value after a disconnect and after onStop, so it can still
        // refer to a binder whose service has gone.
        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // no action
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if it is not running.
        bindService(new Intent(this, BackgroundStarterService.class), serviceConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
        unbindService(serviceConnection);
    }
}
