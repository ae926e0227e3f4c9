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
 * <p>
 * A receiver to receive the results when requesting detected activities.
 * </p>
 * 
 * @see DraradexLocationProviderApi
 * @see DraradexActivityRecognitionReceiver
 * @see DraradexDetectedActivities
 */
public abstract class DraradexActivityRecognitionReceiver extends BroadcastReceiver
{
	/**
	 * Log tag for failures raised while parsing a broadcast or running the subclass callback.
	 */
	static final String TAG = DraradexActivityRecognitionReceiver.class.getSimpleName();

	/** Called every time {@link DraradexDetectedActivities} are received. **/
	protected abstract void onDetectedActivities(Context context, DraradexDetectedActivities detectedActivities);

	@Override
	public final void onReceive(Context context, Intent intent)
	{
		// An exception from parsing the intent or from onDetectedActivities is logged here instead
		// of propagating out of onReceive, so one bad broadcast does not end the receiver's
		// process.
		try
		{
			DraradexDetectedActivities detectedActivities = DraradexDetectedActivities.fromIntent(intent);

			// Intents that carry no detected activities are dropped without calling the subclass.
			if(detectedActivities != null)
			{
				onDetectedActivities(context, detectedActivities);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Log.e(TAG, null, e);
		}
	}
}
