/*
 * Captures a snapshot of device capabilities once, at construction: the camera preview size, the
 * names of the bound video encoder and muxer, and the app version. All are held in final fields
 * and read through plain getters.
 */
package unnamed;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import com.google.inject.Injector;

import roboguice.RoboGuice;

public class DeviceProfile {
	private final DeviceInfo deviceInfo;
	private final String cameraResolution;
	private final String videoEncoder;
	private final String videoMuxer;
	private final String appVersion;

	public DeviceProfile(Application app, CameraManager cameraManager, SettingsPreferences settingsPreferences) {
		// A fresh DeviceInfo wraps the application context rather than an injected instance.
		deviceInfo = new DeviceInfo(app);

		// The preview size is queried only while the camera is open. A closed camera, or no
		// matching size, yields "unknown".
		if (cameraManager.isCameraOpen()) {
			Camera.Size previewSize = cameraManager.findBestPreviewSize(settingsPreferences.getResolutionWidth(),
                    settingsPreferences.getResolutionHeight());
			if (previewSize != null) {
				// Width comes first, so 1280 by 720 becomes "1280x720".
				cameraResolution = String.format("%dx%d", previewSize.width, previewSize.height);
			} else {
				cameraResolution = "unknown";
			}
		} else {
			cameraResolution = "unknown";
		}

		// The encoder and muxer names come from whatever VideoEncoder and VideoMuxer the base
		// injector binds.
		Injector injector = RoboGuice.getOrCreateBaseApplicationInjector(app);

		VideoEncoder encoder = injector.getInstance(VideoEncoder.class);
		videoEncoder = encoder.getName();

		VideoMuxer muxer = injector.getInstance(VideoMuxer.class);
		videoMuxer = muxer.getName();

        PackageInfo pInfo = null;
        try {
            pInfo = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Same lookup and "unknown" fallback as DeviceInfo.getAppVersion, computed once here.
        appVersion = pInfo != null ? pInfo.versionName : "unknown";
	}

	public DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}

	public String getCameraResolution() {
		return cameraResolution;
	}

	public String getVideoEncoder() {
		return videoEncoder;
	}

	public String getVideoMuxer() {
		return videoMuxer;
	}

    public String getAppVersion() {
        return appVersion;
    }
}
