/*
 * Java facade over a native engine instance that is identified by a long handle from initEngine.
 * Each public method holds this object's monitor and passes the handle to the matching native
 * method, so calls from different threads run one at a time. init must come first; until then the
 * handle keeps the long default of 0. The class is marked as a singleton for injection, so an
 * injector shares one handle among its users.
 */
package ru.selmemex.android.core;

import com.google.inject.Singleton;

import java.util.HashMap;

import ru.selmemex.android.model.api.Camera;
import ru.selmemex.android.model.api.City;
import ru.selmemex.android.model.api.Region;
import ru.selmemex.android.model.object.Node;
import ru.selmemex.android.model.recognizer.NativeRecognition;
import ru.selmemex.android.model.sensor.SelmemexLocation;

import unnamed.Logger;

@Singleton
public class NativeEngine
{
	private static final String TAG = "NativeEngine";

	/**
	 * Handle from initEngine, 0 before init; another init call overwrites it.
	 */
	private long nativeEngine;

	public void init()
	{
		synchronized (this)
		{
			// The handle is assigned under the same lock as every other call, so no call reads it
			// halfway through init.
			nativeEngine = this.initEngine();
		}
	}

	public void setResolution(int width, int height)
	{
		synchronized (this)
		{
			this.setResolution(nativeEngine, width, height);
		}
	}

	public void loadNodes(Node[] nodes, Node[] intersections, City[] cities, Region[] regions, Camera[] cameras)
	{
		synchronized (this)
		{
			this.loadNodes(nativeEngine, nodes, intersections, cities, regions, cameras);
		}
	}

	/**
	 * Sends one location fix and returns the events the native side produced for it.
	 */
	public EngineEvent[] processPoint(SelmemexLocation location)
	{
		synchronized (this)
		{
			return this.processPoint(nativeEngine, location);
		}
	}

	/**
	 * Same pattern for recognitions, with the caller's time in milliseconds passed through.
	 */
	public EngineEvent[] processRecognitions(NativeRecognition[] recognitions, long currentMillis)
	{
		synchronized (this)
		{
			return this.processRecognitions(nativeEngine, recognitions, currentMillis);
		}
	}

	public EngineEvent getEventForRecognition(boolean isCamera, long currentMillis)
	{
		synchronized (this)
		{
			return this.getEventForRecognition(nativeEngine, isCamera, currentMillis);
		}
	}

	/**
	 * Logs the values and then flattens them into a map with fixed keys. Numbers go through
	 * String.valueOf, so 60.0 becomes "60.0" and true becomes "true"; soundWarning is stored under
	 * min_warning_threshold and visibleWarning under max_warning_threshold.
	 */
	public void setGlobalParameters(String measureSystem, double cityLimit, double highwayLimit, double soundWarning, double visibleWarning, boolean cancelByIntersection, boolean rightHandTraffic)
	{
		synchronized (this)
		{
			Logger.getInstance().debug(TAG,
					"measure_system: " + measureSystem + ", " +
					"city_speed_limit: " + cityLimit + ", " +
					"highway_speed_limit: " + highwayLimit + ", " +
					"min_warning_threshold: " + soundWarning + ", " +
					"max_warning_threshold: " + visibleWarning + ", " +
					"cancel_by_intersection: " + cancelByIntersection + ", " +
					"right_hand_traffic: " + rightHandTraffic);

			HashMap<String, String> newGlobalParams = new HashMap<>();
			newGlobalParams.put("measure_system", measureSystem);
			newGlobalParams.put("city_speed_limit", String.valueOf(cityLimit));
			newGlobalParams.put("highway_speed_limit", String.valueOf(highwayLimit));
			newGlobalParams.put("min_warning_threshold", String.valueOf(soundWarning));
			newGlobalParams.put("max_warning_threshold", String.valueOf(visibleWarning));
			newGlobalParams.put("cancel_by_intersection", String.valueOf(cancelByIntersection));
			newGlobalParams.put("right_hand_traffic", String.valueOf(rightHandTraffic));

			this.setGlobalParameters(nativeEngine, newGlobalParams);
		}
	}

	/**
	 * Each native method takes the handle as its first argument; the public wrappers above are the
	 * only callers.
	 */
	private native long initEngine();

	private native void setResolution(long engine, int width, int height);

	private native void loadNodes(long engine, Node[] nodes, Node[] intersections, City[] cities, Region[] regions, Camera[] cameras);

	private native EngineEvent[] processPoint(long engine, SelmemexLocation location);

	private native EngineEvent[] processRecognitions(long engine, NativeRecognition[] recognitions, long currentMillis);

	private native EngineEvent getEventForRecognition(long engine, boolean isCamera, long currentMillis);

	private native void setGlobalParameters(long engine, HashMap<String, String> globalParameters);
}
