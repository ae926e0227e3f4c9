package com.draradex.android.sdk.location;

import android.content.Intent;

import java.io.Serializable;

/**
 * <p>
 * <strong>Location</strong>
 * </p>
 * 
 * <p>
 * Tells whether the user is holding the phone.
 * </p>
 */
public class DraradexDeviceHolding implements Serializable
{
	private static final long serialVersionUID = 9147448257928402149L;

	boolean holding;
	DraradexDetectedActivities detectedActivities;

	private DraradexDeviceHolding()
	{
	}

	/** Instantiates a new {@link DraradexDeviceHolding} from an {@link Intent}. **/
	public static DraradexDeviceHolding fromIntent(Intent intent)
	{
		DraradexDeviceHolding deviceHolding;

		// Only intents with a deviceHolding extra produce an instance; any other intent returns
		// null, so callers must check the result.
		if(intent.hasExtra("deviceHolding") == true)
		{
			// The false default applies only if the extra exists but is not a boolean.
			boolean holding = intent.getBooleanExtra("deviceHolding", false);
			// This may be null when the intent carries no activity data, so getDetectedActivities
			// can return null even when holding is set.
			DraradexDetectedActivities detectedActivities = DraradexDetectedActivities.fromIntent(intent);
			deviceHolding = new DraradexDeviceHolding();
			deviceHolding.setHolding(holding);
			deviceHolding.setDetectedActivities(detectedActivities);
		}
		else
		{
			deviceHolding = null;
		}

		return deviceHolding;
	}

	private void setDetectedActivities(DraradexDetectedActivities detectedActivities)
	{
		this.detectedActivities = detectedActivities;
	}

	private void setHolding(boolean holding)
	{
		this.holding = holding;
	}

	/** Returns the associated {@link DraradexDetectedActivities}. **/
	public DraradexDetectedActivities getDetectedActivities()
	{
		return detectedActivities;
	}

	/** Returns whether the phone is held or not. **/
	public boolean isHolding()
	{
		return holding;
	}

	@Override
	public String toString()
	{
		return "DraradexDeviceHolding{" +
				"holding=" + holding +
				", detectedActivities=" + detectedActivities +
				'}';
	}
}
