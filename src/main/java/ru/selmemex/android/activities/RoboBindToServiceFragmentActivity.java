/*
 * A fragment-activity base that binds to the background starter service while started and stores
 * the local binder in a static field. It binds in onStart and unbinds the same connection in
 * onStop. ShopActivity and SocialActivity extend this class.
 */
package ru.selmemex.android.activities;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.jetbrains.annotations.Nullable;

import roboguice.activity.RoboFragmentActivity;

import ru.selmemex.android.service.BackgroundStarterService;

@SuppressLint("Registered")
public class RoboBindToServiceFragmentActivity extends RoboFragmentActivity {
    /**
     * The field is static, so it is shared by every instance of this class and its subclasses.
     * Whichever activity connects last writes it, and it is never reset to null.
     */
    @Nullable
    public static BackgroundStarterService.LocalBinder serviceBinder;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // A binder of any other type is ignored and leaves the previous value in place.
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
        // This bind is paired with the unbindService call in onStop.
        bindService(new Intent(this, BackgroundStarterService.class), serviceConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
        unbindService(serviceConnection);
    }
}
