// Stand-in for the Draradex activity-recognition SDK
// (com.draradex.android.sdk.location.DraradexLocationProviderApiBootCompletedReceiver).
package com.draradex.android.sdk.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * <p>
 * <strong>Location</strong>
 * </p>
 *
 * Restarts the SDK after the device boots. DraradexLocationProviderApi enables this receiver when
 * an instance is built and disables it on destroy, so only an app that had not destroyed its
 * instance gets it back.
 *
 * @hide
 */
public class DraradexLocationProviderApiBootCompletedReceiver extends BroadcastReceiver {
    static final String TAG = DraradexLocationProviderApiBootCompletedReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = (intent != null) ? intent.getAction() : null;
        Log.v(TAG, "onReceive " + action);
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            DraradexLocationProviderApi.getInstance(context);
        }
    }
}
