/*
 * Gathers a device profile and queues one job that carries it to the server, then attaches the
 * same identifiers to crash reports. DeviceProfile supplies the camera, codec and version values,
 * DeviceInfo the id, OS version and memory class, and the settings supply the server URL.
 */
package unnamed;

import android.app.Application;

import com.crashlytics.android.Crashlytics;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoReporter {
	private final CameraManager cameraHelper;
	private final SettingsPreferences settings;
	private final Application application;
	private final BackgroundJobHelper uploader;

	public DeviceInfoReporter(Application app, CameraManager cameraHelper, SettingsPreferences settings, BackgroundJobHelper uploader) {
		application = app;
		this.cameraHelper = cameraHelper;
		this.settings = settings;
		this.uploader = uploader;
	}

	public void reportDeviceInfo() {
		DeviceProfile deviceProfile = new DeviceProfile(application, cameraHelper, settings);
		DeviceInfo deviceInfo = deviceProfile.getDeviceInfo();
		// Arguments are positional, so their order must match the SendDeviceInfoJob constructor.
		// The memory class is sent as its decimal string.
		SendDeviceInfoJob job = new SendDeviceInfoJob(
            settings.getServerUrl("https://server.example"),
            deviceInfo.getDeviceId(),
            deviceProfile.getAppVersion(),
            DeviceInfo.getDeviceModel(),
            deviceInfo.getOsVersion(),
            String.valueOf(deviceInfo.getMemoryClass()),
            deviceProfile.getCameraResolution(),
            deviceProfile.getVideoEncoder(),
            deviceProfile.getVideoMuxer());
		// The job is handed to the uploader; sending it is up to BackgroundJobHelper and the job itself.
		uploader.addJob(job);

		JSONObject customData = new JSONObject();
		try {
		    customData.put("device_id", deviceProfile.getDeviceInfo().getDeviceId());
		    customData.put("camera_resolution", deviceProfile.getCameraResolution());
		    customData.put("video_encoder", deviceProfile.getVideoEncoder());
		    customData.put("video_muxer", deviceProfile.getVideoMuxer());

            // The crash-report keys mirror the JSON keys above, so both carry the same four
            // values.
            Crashlytics.setString("device_id", deviceProfile.getDeviceInfo().getDeviceId());
            Crashlytics.setString("camera_resolution", deviceProfile.getCameraResolution());
            Crashlytics.setString("video_encoder", deviceProfile.getVideoEncoder());
            Crashlytics.setString("video_muxer", deviceProfile.getVideoMuxer());
		} catch (JSONException e) {
		    e.printStackTrace();
		}

    }
}
