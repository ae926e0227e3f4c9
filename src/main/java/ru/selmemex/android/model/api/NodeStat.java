/*
 * Value object that Gson serialises into a node status report, writing only fields marked @Expose
 * and keeping the snake_case field names as keys. Callers fill it through the setters; only the
 * recognized flag can be read back.
 */
package ru.selmemex.android.model.api;

import com.google.gson.annotations.Expose;

public class NodeStat {
	
	@Expose private boolean recognized;
	@Expose private double fps;
	@Expose private String lonlat;
	@Expose private String resolution;
	@Expose private double move_speed;
	@Expose private float accuracy;
	@Expose private String app_version;
	@Expose private String device_id;
	
	public void setRecognized(boolean recognized) {
		this.recognized = recognized;
	}

	public boolean isRecognized() {
		return recognized;
	}

	public void setLonlat(String lonlat) {
		this.lonlat = lonlat;
	}

	public void setAppVersion(String appVersion) {
		this.app_version = appVersion;
	}

	public void setResolution(String resolution) {
		this.resolution = resolution;
	}

	public void setFps(double fps) {
		this.fps = fps;
	}

	public void setMoveSpeed(double move_speed) {
		this.move_speed = move_speed;
	}
	
	public void setAccuracy(float accuracy) {
		this.accuracy = accuracy;
	}

	public void setDeviceId(String deviceId) {
		this.device_id = deviceId;
	}

}
