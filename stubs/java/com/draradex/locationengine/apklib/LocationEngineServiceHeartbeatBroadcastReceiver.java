// Stand-in for the Draradex location engine
// (com.draradex.locationengine.apklib.LocationEngineServiceHeartbeatBroadcastReceiver).
// The client disables it when it shuts the engine down; while enabled, a heartbeat makes sure the
// engine service runs. Nothing in this stand-in sends heartbeats.
package com.draradex.locationengine.apklib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/**
 * Restarts LocationEngineService on a heartbeat broadcast.
 */
public class LocationEngineServiceHeartbeatBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "LocationEngineHeartbeat";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v(TAG, "heartbeat");
        Intent service = new Intent(context, LocationEngineService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(service);
        } else {
            context.startService(service);
        }
    }
}
