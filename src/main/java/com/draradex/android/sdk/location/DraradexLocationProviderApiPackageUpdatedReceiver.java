/*
 * Re-creates the location provider API after this app's package is updated, but only while the
 * boot-completed receiver is enabled. The API constructor enables that receiver and its shutdown
 * disables it, so its state records whether the API was left running.
 */
package com.draradex.android.sdk.location;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * <p>
 * <strong>Location</strong>
 * </p>
 * 
 * @hide
 */
public class DraradexLocationProviderApiPackageUpdatedReceiver extends BroadcastReceiver
{
	static final String TAG = DraradexLocationProviderApiPackageUpdatedReceiver.class.getName();

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.v(TAG, "onReceive");
		String action = (intent != null) ? intent.getAction() : null;
		String data = (intent != null) ? intent.getDataString() : null;
		String packageName = (context != null) ? context.getPackageName() : null;

		// Matches the own-package-replaced action, or any intent whose data string contains this
		// app's package name.
		if
		(
			Intent.ACTION_MY_PACKAGE_REPLACED.equals(action) == true
			|| ((data != null) && (data.indexOf(packageName) != -1))
		)
		{

			ComponentName bootCompletedComponentName = new ComponentName(context,
				DraradexLocationProviderApiBootCompletedReceiver.class);
			int bootCompletedEnabled = context.getPackageManager().getComponentEnabledSetting
			(
				bootCompletedComponentName
			);

			// If the API was shut down, the receiver is disabled and nothing is restarted.
			if(bootCompletedEnabled == PackageManager.COMPONENT_ENABLED_STATE_ENABLED)
			{
				DraradexLocationProviderApi.getInstance(context);
			}
		}
	}
}
