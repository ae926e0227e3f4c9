/*
 * A base activity that binds to the background starter service and exposes the returned local
 * binder to subclasses. It binds in onStart with BIND_AUTO_CREATE and unbinds the same connection
 * object in onStop, so the two calls pair up over each start and stop cycle.
 */
package ru.selmemex.android.activities;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.jetbrains.annotations.Nullable;

import roboguice.activity.RoboActivity;

import ru.selmemex.android.service.BackgroundStarterService;

@SuppressLint("Registered")
public class RoboBindToServiceActivity extends RoboActivity {
    /**
     * This stays null until a connection delivers a LocalBinder. It is not cleared on disconnect
     * or stop, so readers must null-check it.
     */
    @Nullable
    protected BackgroundStarterService.LocalBinder serviceBinder;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // Only a LocalBinder is stored; any other binder leaves the field unchanged.
            if (binder instanceof BackgroundStarterService.LocalBinder) {
                serviceBinder = (BackgroundStarterService.LocalBinder) binder;
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // no action
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if it is not already running.
        bindService(new Intent(this, BackgroundStarterService.class), serviceConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
        unbindService(serviceConnection);
    }
}
