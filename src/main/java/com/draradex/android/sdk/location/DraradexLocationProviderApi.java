package com.draradex.android.sdk.location;

import android.content.BroadcastReceiver;
import android.content.Context;

import com.draradex.android.sdk.DraradexSdkRuntimeException;
import com.draradex.android.sdk.authapk.AppAuthenticator;
import com.draradex.android.sdk.authapk.AuthCredentials;
import com.draradex.locationengine.apklib.EngineComponent;
import com.draradex.locationengine.apklib.LocationEngineService;
import com.draradex.locationengine.apklib.activity.ActivityRecognitionApiService;
import com.draradex.locationengine.apklib.model.ApiResult;

import java.util.Arrays;
import java.util.Map;

/**
 * The {@link DraradexLocationProviderApi} class contains methods for requesting detected activities.
 *
 * @see DraradexActivityRecognitionReceiver
 * @see DraradexDetectedActivities
 */
public final class DraradexLocationProviderApi extends DraradexLocationProviderApiSupport
{
	/**
	 * Operation codes routed from submit to invoke. Pending requests are de-duplicated by this
	 * code, so each value must be distinct and must differ from
	 * API_TYPE_SHUTDOWN_LOCATION_ENGINE_SERVICE, which dispatch handles before invoke.
	 */
	static final int API_TYPE_REMOVE_ACTIVITY_CHANGES = 1;
	static final int API_TYPE_REMOVE_ACTIVITY_UPDATES = 3;
	static final int API_TYPE_REQUEST_ACTIVITY_CHANGES = 0;
	static final int API_TYPE_REQUEST_ACTIVITY_UPDATES = 2;
	static final int API_TYPE_REQUEST_DEVICE_HOLDING = 4;
	static final int API_TYPE_REMOVE_DEVICE_HOLDING = 5;

	/**
	 * Written only inside the synchronized getInstance; a destroyed instance stays here until the
	 * next getInstance call replaces it.
	 */
	static DraradexLocationProviderApi sInstance = null;

	private DraradexLocationProviderApi(Context context)
	{
		// The superclass constructor authenticates, starts and binds the engine service, so
		// construction can throw DraradexSdkRuntimeException. The second authenticator argument
		// is always false here.
		super
		(
			context,
			new AppAuthenticator(context.getDir("auth", Context.MODE_PRIVATE).getAbsolutePath(), "debug".equals("release")),
			new AuthCredentials(context, Arrays.asList("Activity Recognition"), "3.1.0.4rar")
		);
	}

	/**
	 * Returns the singleton instance of the {@link DraradexLocationProviderApi}.
	 *
	 * @param context
	 *            A context.
	 */
	public static synchronized DraradexLocationProviderApi getInstance(Context context)
	{
		// A destroyed instance is replaced by a new one, which starts and binds the engine service
		// again. The context argument is used only when an instance is built; later calls return
		// the existing instance whatever context they pass.
		if((sInstance == null) || (sInstance.mDestroyed.get() == 1))
		{
			sInstance = new DraradexLocationProviderApi(context);
		}

		return sInstance;
	}

	/**
	 * Destroys this {@link DraradexLocationProviderApi} instance. This instance will be recreated automatically
	 * the next time {@link DraradexLocationProviderApi#getInstance(Context)} is called.
	 *
	 * @throws DraradexSdkRuntimeException
	 *             If an error occurs with the Draradex SDK.
	 */
	public final void destroy()
	{
		// Runs without authentication. If the service is not bound yet, the shutdown is queued and
		// runs once binding completes; after that every submit on this instance throws "instance
		// destroyed".
		submit(API_TYPE_SHUTDOWN_LOCATION_ENGINE_SERVICE, false);
	}

	@Override
	final ApiResult invoke(LocationEngineService locationEngineService, com.draradex.locationengine.apklib.model.ApiClient client,
		int apiType)
	{
		// Stays null when the engine has no activity recognition service or the type matches no
		// case; dispatch treats null as success.
		ApiResult result = null;
		Map services = locationEngineService.services;
		ActivityRecognitionApiService activityRecognitionApiService = (ActivityRecognitionApiService)((services != null)
			? (EngineComponent)services.get(ActivityRecognitionApiService.class) : null);

		if(activityRecognitionApiService != null)
		{
			switch(apiType)
			{
				case API_TYPE_REMOVE_ACTIVITY_CHANGES:
					result = activityRecognitionApiService.removeActivityChanges(client);
					break;
				case API_TYPE_REMOVE_ACTIVITY_UPDATES:
					result = activityRecognitionApiService.removeActivityUpdates(client);
					break;
				case API_TYPE_REMOVE_DEVICE_HOLDING:
					result = activityRecognitionApiService.removeDeviceHolding(client);
					break;
				case API_TYPE_REQUEST_ACTIVITY_CHANGES:
					result = activityRecognitionApiService.requestActivityChanges(client);
					break;
				case API_TYPE_REQUEST_ACTIVITY_UPDATES:
					result = activityRecognitionApiService.requestActivityUpdates(client);
					break;
				case API_TYPE_REQUEST_DEVICE_HOLDING:
					result = activityRecognitionApiService.requestDeviceHolding(client);
					break;
			}
		}

		return result;
	}

	/**
	 * Removes the request for activity changes of this application.
	 *
	 * @throws DraradexSdkRuntimeException
	 *             If an error occurs with the Draradex SDK.
	 */
	public final void removeActivityChanges()
	{
		Context context = mContext;

		// After shutdown mContext is null, so this returns silently instead of reaching the
		// destroyed check in submit.
		if(context != null)
		{
			com.draradex.locationengine.apklib.model.ApiClient client = new com.draradex.locationengine.apklib.model.ApiClient();
			client.packageName = context.getPackageName();
			// Removal skips authentication; the package name alone identifies the registration.
			submit(client, API_TYPE_REMOVE_ACTIVITY_CHANGES, false);
		}

		return;
	}

	/**
	 * Removes the request for activity updates of this application.
	 *
	 * @throws DraradexSdkRuntimeException
	 *             If an error occurs with the Draradex SDK.
	 */
	public final void removeActivityUpdates()
	{
		Context context = mContext;

		if(context != null)
		{
			com.draradex.locationengine.apklib.model.ApiClient client = new com.draradex.locationengine.apklib.model.ApiClient();
			client.packageName = context.getPackageName();
			submit(client, API_TYPE_REMOVE_ACTIVITY_UPDATES, false);
		}

		return;
	}

	/**
	 * <p>
	 * <strong>Location</strong>
	 * </p>
	 * 
	 * Removes the request for {@link DraradexDeviceHolding} of this application.
	 */
	public final void removeDeviceHolding()
	{
		Context context = mContext;

		if(context != null)
		{
			com.draradex.locationengine.apklib.model.ApiClient client = new com.draradex.locationengine.apklib.model.ApiClient();
			client.packageName = context.getPackageName();
			submit(client, API_TYPE_REMOVE_DEVICE_HOLDING, false);
		}

		return;
	}

	/**
	 * <p>
	 * <strong>Location</strong>
	 * </p>
	 * 
	 * <p>
	 * Requests that user activity changes be delivered to the specified broadcast receiver.
	 * </p>
	 * 
	 * @param receiverClass
	 *            A broadcast receiver class, for example one that extends {@link DraradexActivityRecognitionReceiver}.
	 * @throws DraradexSdkRuntimeException
	 *             If an error occurs with the Draradex SDK.
	 */
	public final void requestActivityChanges(Class<? extends BroadcastReceiver> receiverClass)
	{
		Context context = mContext;

		if(context != null)
		{
			// The generic bound already enforces the receiver type at compile time; the
			// isAssignableFrom check below catches raw or unchecked Class objects.
			if(receiverClass == null)
			{
				throw new DraradexSdkRuntimeException
				(
					500,
					"Missing parameter: " + "receiverClass"
				);
			}
			else if(BroadcastReceiver.class.isAssignableFrom(receiverClass) == false)
			{
				throw new DraradexSdkRuntimeException
				(
					500,
					"receiverClass" + " must be a broadcast receiver"
				);
			}

			com.draradex.locationengine.apklib.model.ApiClient client = new com.draradex.locationengine.apklib.model.ApiClient();
			client.packageName = context.getPackageName();
			// Only the class name is passed on; the receiver is identified by package name plus
			// class name.
			client.receiverClassName = receiverClass.getName();
			// Requests authenticate first. If authentication fails, submit drops the request
			// without throwing.
			submit(client, API_TYPE_REQUEST_ACTIVITY_CHANGES, true);
		}

		return;
	}

	/**
	 * <p>
	 * <strong>Location</strong>
	 * </p>
	 * 
	 * <p>
	 * Requests that user activity updates be delivered to the specified broadcast receiver.
	 * </p>
	 * 
	 * @param receiverClass
	 *            A broadcast receiver class, for example one that extends {@link DraradexActivityRecognitionReceiver}.
	 * @throws DraradexSdkRuntimeException
	 *             If an error occurs with the Draradex SDK.
	 */
	public final void requestActivityUpdates(Class<? extends BroadcastReceiver> receiverClass)
	{
		Context context = mContext;

		if(context != null)
		{
			if(receiverClass == null)
			{
				throw new DraradexSdkRuntimeException
				(
					500,
					"Missing parameter: " + "receiverClass"
				);
			}
			else if(BroadcastReceiver.class.isAssignableFrom(receiverClass) == false)
			{
				throw new DraradexSdkRuntimeException
				(
					500,
					"receiverClass" + " must be a broadcast receiver"
				);
			}

			com.draradex.locationengine.apklib.model.ApiClient client = new com.draradex.locationengine.apklib.model.ApiClient();
			client.packageName = context.getPackageName();
			client.receiverClassName = receiverClass.getName();
			submit(client, API_TYPE_REQUEST_ACTIVITY_UPDATES, true);
		}

		return;
	}

	/**
	 * <p>
	 * <strong>Location</strong>
	 * </p>
	 * 
	 * Requests that the feedback whether the phone is held
	 * be delivered to the specified broadcast receiver.
	 * 
	 * @param receiverClass
	 *            A broadcast receiver class.
	 * @throws DraradexSdkRuntimeException
	 *             If an error occurs with the Draradex SDK.
	 */
	public final void requestDeviceHolding(Class<? extends BroadcastReceiver> receiverClass)
	{
		Context context = mContext;

		if(context != null)
		{
			if(receiverClass == null)
			{
				throw new DraradexSdkRuntimeException
				(
					500,
					"Missing parameter: " + "receiverClass"
				);
			}
			else if(BroadcastReceiver.class.isAssignableFrom(receiverClass) == false)
			{
				throw new DraradexSdkRuntimeException
				(
					500,
					"receiverClass" + " must be a broadcast receiver"
				);
			}

			com.draradex.locationengine.apklib.model.ApiClient client = new com.draradex.locationengine.apklib.model.ApiClient();
			client.packageName = context.getPackageName();
			client.receiverClassName = receiverClass.getName();
			submit(client, API_TYPE_REQUEST_DEVICE_HOLDING, true);
		}

		return;
	}
}
