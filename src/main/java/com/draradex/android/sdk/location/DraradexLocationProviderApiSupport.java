/*
 * Keeps a binding to the local location engine service and routes API requests through it. The
 * constructor checks credentials, starts and binds the service, and enables the boot-completed
 * receiver. submit either dispatches a request at once, when the service reference is set, or
 * queues it and binds. InternalServiceConnection hands the bound service to
 * setLocationEngineService, which drains the queue in order. The shutdown request type unbinds,
 * stops the engine, clears all state and marks the instance destroyed, after which submit throws.
 */
package com.draradex.android.sdk.location;

import android.Manifest;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.draradex.android.sdk.DraradexSdkRuntimeException;
import com.draradex.android.sdk.authapk.AppAuthenticator;
import com.draradex.android.sdk.authapk.AuthCredentials;
import com.draradex.android.sdk.authapk.AuthState;
import com.draradex.locationengine.apklib.EngineComponent;
import com.draradex.locationengine.apklib.InternalLocalBinder;
import com.draradex.locationengine.apklib.LocationEngineService;
import com.draradex.locationengine.apklib.LocationEngineServiceHeartbeatBroadcastReceiver;
import com.draradex.locationengine.apklib.model.ApiResult;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class DraradexLocationProviderApiSupport
{
	/**
	 * Kept apart from the subclass request codes, so dispatch can route it to shutdown instead of
	 * invoke.
	 */
	static final int API_TYPE_SHUTDOWN_LOCATION_ENGINE_SERVICE = 2147483646;
	static final String TAG = DraradexLocationProviderApiSupport.class.getName();

	AppAuthenticator mAppAuthenticator;
	Context mContext;
	ConnectivityManager mConnectivityManager;
	/**
	 * 0 while live and 1 after shutdown; the subclass getInstance builds a new instance when it
	 * reads 1.
	 */
	final AtomicInteger mDestroyed;
	/**
	 * Requests waiting for the service binding, each type and client at most once; set to null on
	 * shutdown.
	 */
	Queue<InternalHolder> mHolders;
	/**
	 * Read once at construction; when false, authenticate reports success without asking the
	 * authenticator.
	 */
	boolean mInternetPermission;
	LocationEngineService mLocationEngineService;
	InternalServiceConnection mServiceConnection;

	DraradexLocationProviderApiSupport
	(
		Context context,
		AppAuthenticator authenticator,
		AuthCredentials credentials
	)
	{
		mDestroyed = new AtomicInteger(0);
		mHolders = new ConcurrentLinkedQueue<InternalHolder>();

		try
		{
			// Keeps the application context, which outlives any activity context passed in.
			mContext = context.getApplicationContext();
			mAppAuthenticator = authenticator;
			AppAuthenticator appAuthenticator = mAppAuthenticator;
			boolean authenticated;

			// An authenticator already marked initialized is accepted without checking the
			// credentials again.
			if(appAuthenticator.initialized == true)
			{
				authenticated = true;
			}
			else if(credentials.isValid() == false)
			{
				authenticated = false;
			}
			else
			{
				appAuthenticator.credentials = credentials;
				appAuthenticator.state.clientId = appAuthenticator.credentials.clientId;

				// reset the stored state when it cannot be loaded or belongs to other credentials
				if
				(
					(appAuthenticator.state.load(appAuthenticator.path) == false)
					|| (appAuthenticator.credentials.clientId.equals(appAuthenticator.state.clientId) == false)
					|| (appAuthenticator.credentials.apiKey.equals(appAuthenticator.state.apiKey) == false)
				)
				{
					appAuthenticator.state.status = AuthState.Status.UNKNOWN;
					appAuthenticator.state.timestamp = 1444694402L;
					appAuthenticator.state.apiKey = appAuthenticator.credentials.apiKey;
					appAuthenticator.state.clientId = appAuthenticator.credentials.clientId;
					appAuthenticator.state.save(appAuthenticator.path);
				}

				appAuthenticator.initialized = true;
				authenticated = true;
			}

			if(authenticated == false)
			{
				throw new DraradexSdkRuntimeException
				(
					401,
					"Authentication error: invalid clientId and/or apiKey"
				);
			}

			// Network authentication later depends on this permission and on the connectivity
			// manager fetched next.
			mInternetPermission = (mContext.checkCallingOrSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED);
			mConnectivityManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

			// On API 26 and later a background app must start the service with
			// startForegroundService.
			if(Build.VERSION.SDK_INT >= 26) {
				mContext.startForegroundService(new Intent(mContext, LocationEngineService.class));
			} else {
				mContext.startService(new Intent(mContext, LocationEngineService.class));
			}

			// Binding is asynchronous: the service reference arrives later through
			// InternalServiceConnection, and requests queue until then.
			bind();
			ComponentName apiBootCompletedComponentName = new ComponentName
				(
					mContext,
					DraradexLocationProviderApiBootCompletedReceiver.class
			);
			// This enabled state marks the API as running; shutdown disables it, and the
			// package-updated receiver checks it before restarting.
			mContext.getPackageManager().setComponentEnabledSetting
			(
				apiBootCompletedComponentName,
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP
			);
		}
		catch (Exception e)
		{
			// Every failure, including the 401 thrown above, is passed to
			// throwDraradexSdkRuntimeException.
			DraradexSdkRuntimeException.throwDraradexSdkRuntimeException(e);
		}

		return;
	}

	public static void setNotification(int id, Notification notification) {
		LocationEngineService.setForegroundNotification(id, notification);
	}

	/**
	 * Returns false when the connectivity manager or authenticator is null, as after shutdown.
	 * Without INTERNET permission it returns true unchecked; otherwise the authenticator gets
	 * whether a network is connected or connecting.
	 */
	final boolean authenticate()
	{
		boolean result = false;
		ConnectivityManager connectivityManager = mConnectivityManager;
		AppAuthenticator appAuthenticator  = mAppAuthenticator;

		if((connectivityManager != null) && (appAuthenticator != null))
		{
			if(mInternetPermission == true)
			{
				NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
				boolean connected = ((networkInfo != null) && (networkInfo.isConnectedOrConnecting() == true));

				if(appAuthenticator.authenticate(connected) == false)
				{
					Log.e(TAG, "Authentication error: invalid clientId and/or apiKey");
					return result;
				}
			}

			result = true;
		}

		return result;
	}

	/**
	 * Binds only while no service reference is held; the single connection object is kept so
	 * shutdown can unbind it.
	 */
	final void bind()
	{
		Context context = mContext;

		if((context != null) && (mLocationEngineService == null))
		{
			if(mServiceConnection == null)
			{
				mServiceConnection = new InternalServiceConnection(this);
			}

			context.bindService
			(
				new Intent(context, LocationEngineService.class),
				mServiceConnection,
				Context.BIND_AUTO_CREATE
			);
		}

		return;
	}

	/**
	 * A result with status 500 becomes a DraradexSdkRuntimeException carrying its message; null
	 * results and other status codes are ignored.
	 */
	final void dispatch(LocationEngineService locationEngineService, com.draradex.locationengine.apklib.model.ApiClient client, int apiType)
	{
		if(apiType == API_TYPE_SHUTDOWN_LOCATION_ENGINE_SERVICE)
		{
			shutdownLocationEngineService(locationEngineService);
		}
		else
		{
			ApiResult result = invoke(locationEngineService, client, apiType);

			if(result != null)
			{
				int resultStatusCode = (result != null) ? result.statusCode : 0;

				if
				(
					resultStatusCode == 500
				)
				{
					throw new DraradexSdkRuntimeException
					(
						resultStatusCode,
						result.message
					);
				}
			}
		}

		return;
	}

	/**
	 * Maps a request type to the engine call; a null result means the type or the engine component
	 * was not found.
	 */
	abstract ApiResult invoke(LocationEngineService locationEngineService, com.draradex.locationengine.apklib.model.ApiClient client, int apiType);

	/**
	 * Called after the instance has been shut down.
	 */
	protected void onDestroy() {}

	/**
	 * Queued requests are dispatched in insertion order, then the service reference is published,
	 * both under the queue's lock. If a dispatch throws, draining stops, the remaining requests stay
	 * queued and the reference is left unset. A null service, on disconnect, only clears the
	 * reference, so later submits queue again and rebind.
	 */
	final synchronized void setLocationEngineService(LocationEngineService locationEngineService)
	{
		Queue<InternalHolder> holders = mHolders;

		if(holders != null)
		{
			try
			{
				synchronized (holders)
				{
					if(locationEngineService != null)
					{
						for(Iterator<InternalHolder> iterator = holders.iterator(); iterator.hasNext();)
						{
							InternalHolder holder = iterator.next();
							dispatch(locationEngineService, holder.client, holder.apiType);
							iterator.remove();
						}
					}

					// Published under the queue's lock, so a submit either queues before the
					// drain or finds the service.
					mLocationEngineService = locationEngineService;
				}
			}
			catch(Exception e)
			{
				DraradexSdkRuntimeException.throwDraradexSdkRuntimeException(e);
			}
		}

		return;
	}

	/**
	 * Does nothing unless both the context and connection are set, so a second shutdown is a
	 * no-op. Components are told first, then the engine and its services stop, the service leaves
	 * the foreground and stops, and only then are fields cleared and the destroyed flag set.
	 */
	final void shutdownLocationEngineService(LocationEngineService locationEngineService)
	{
		Context context = mContext;
		InternalServiceConnection serviceConnection = mServiceConnection;

		if((context != null) && (serviceConnection != null))
		{
			context.unbindService(serviceConnection);

			Map componentMap = locationEngineService.services;
			com.draradex.locationengine.lib.LocationEngine locationEngine = locationEngineService.engine;

			if((componentMap != null) && (locationEngine != null))
			{
				// tell services we're shutting down
				if(componentMap.size() > 0)
				{
					HashMap<String, Object> bundle = new HashMap<String, Object>(1);
					bundle.put("shutdown", "1");
					Collection components = componentMap.values();

					// The component map is held by the service, so it is locked while every
					// component receives the shutdown parameter.
					synchronized (componentMap)
					{
						for(EngineComponent locationEngineApiService : (Collection<EngineComponent>)components)
						{
							locationEngineApiService.handleParameters(bundle);
						}
					}
				}

				locationEngine.stop();
				locationEngineService.stopAllServices();

				ComponentName locationEngineServiceHeartbeatBroadcastReceiverComponentName = new ComponentName
				(
					locationEngineService,
					LocationEngineServiceHeartbeatBroadcastReceiver.class
				);
				locationEngineService.getPackageManager().setComponentEnabledSetting
				(
					locationEngineServiceHeartbeatBroadcastReceiverComponentName,
					PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
					PackageManager.DONT_KILL_APP
				);

				locationEngineService.stopForeground(true);
				locationEngineService.stopSelf();
			}

			ComponentName apiBootCompletedComponentName = new ComponentName
			(
				context,
				DraradexLocationProviderApiBootCompletedReceiver.class
			);
			context.getPackageManager().setComponentEnabledSetting
			(
				apiBootCompletedComponentName,
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP
			);

			// Clearing the connection's back-reference makes any later connect or disconnect
			// callback do nothing.
			mContext = null;
			mAppAuthenticator = null;
			mConnectivityManager = null;
			serviceConnection.mApi = null;
			mServiceConnection = null;
			mLocationEngineService = null;

			if(mHolders != null)
			{
				synchronized (mHolders)
				{
					for(Iterator<InternalHolder> iterator = mHolders.iterator(); iterator.hasNext();)
					{
						InternalHolder holder = iterator.next();
						holder.client = null;
						iterator.remove();
					}

					// With the queue null, submit skips work even before the destroyed flag below
					// is set.
					mHolders = null;
				}
			}

			this.onDestroy();
			// Set last, so getInstance only replaces this instance once its cleanup has finished.
			mDestroyed.set(1);
		}

		return;
	}

	final void submit(int apiType, boolean authenticate)
	{
		submit(null, apiType, authenticate);

		return;
	}

	/**
	 * Throws once destroyed, then optionally authenticates, then dispatches directly or queues.
	 * Example: two requestActivityUpdates calls before binding build equal clients of type 2, so
	 * the second finds the first queued and neither queues nor binds again. A null client, as in
	 * shutdown, matches any queued request of its type.
	 */
	final void submit(com.draradex.locationengine.apklib.model.ApiClient client, int apiType, boolean authenticate)
	{
		if(mDestroyed.get() == 1)
		{
			throw new DraradexSdkRuntimeException
			(
				500,
				"instance destroyed"
			);
		}

		Queue<InternalHolder> holders = mHolders;

		try
		{
			// A request that fails authentication is dropped without an exception.
			if((holders != null) && ((authenticate == false) || (authenticate() == true)))
			{
				LocationEngineService locationEngineService = mLocationEngineService;

				if(locationEngineService != null)
				{
					dispatch(locationEngineService, client, apiType);
				}
				else
				{
					boolean added = false;

					synchronized (holders)
					{
						// The service may have been published while this request waited for the lock.
						locationEngineService = mLocationEngineService;
						if(locationEngineService != null)
						{
							dispatch(locationEngineService, client, apiType);
							return;
						}

						for (Iterator<InternalHolder> iterator = holders.iterator(); iterator.hasNext(); )
						{
							InternalHolder holder = iterator.next();

							if (apiType == holder.apiType)
							{
								if ((client == null) || (client.equals(holder.client)))
								{
									added = true;
									break;
								}
							}
						}

						if (added == false)
						{
							holders.add(new InternalHolder(client, apiType));
						}
					}

					// bind runs outside the lock and only for a newly queued request.
					if(added == false)
					{
						bind();
					}
				}
			}
		}
		catch(Exception e)
		{
			DraradexSdkRuntimeException.throwDraradexSdkRuntimeException(e);
		}

		return;
	}

	/**
	 * A request waiting for the service; the client is nulled when shutdown empties the queue.
	 */
	static class InternalHolder
	{
		com.draradex.locationengine.apklib.model.ApiClient client;
		int apiType;

		InternalHolder(com.draradex.locationengine.apklib.model.ApiClient client, int apiType)
		{
			this.client = client;
			this.apiType = apiType;

			return;
		}
	}

	/**
	 * Forwards binding callbacks to the API instance in mApi, which shutdown clears.
	 */
	static class InternalServiceConnection implements ServiceConnection
	{
		DraradexLocationProviderApiSupport mApi;

		InternalServiceConnection(DraradexLocationProviderApiSupport api)
		{
			mApi = api;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			DraradexLocationProviderApiSupport api = mApi;

			// Repeat connections are ignored while a reference is held; a binder that is not the
			// local one, such as from another process, throws.
			if((api != null) && (api.mLocationEngineService == null))
			{
				if(service instanceof InternalLocalBinder)
				{
					api.setLocationEngineService
					(
						((InternalLocalBinder)service).service
					);
				}
				else
				{
					throw new DraradexSdkRuntimeException
					(
						500,
						"Cannot bind to remote process"
					);
				}
			}

			return;
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			DraradexLocationProviderApiSupport api = mApi;

			if(api != null)
			{
				// A null reference makes later submits queue again and rebind.
				api.setLocationEngineService(null);
			}

			return;
		}
	}
}
