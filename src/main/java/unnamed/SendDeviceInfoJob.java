/*
 * Sends one device description to the server through createDevice. All values are captured in the
 * constructor, so the job needs no injection. The retry policy separates errors that a rerun can
 * fix from those it cannot. Conversion errors and 4xx responses stop, while other HTTP statuses,
 * network failures and other throwables rerun. getRetryLimit is not overridden, so the job queue's
 * default limit applies.
 */
package unnamed;

import com.crashlytics.android.Crashlytics;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import java.util.HashMap;
import java.util.Map;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

import ru.selmemex.android.network.SelmemexServer;

public class SendDeviceInfoJob extends Job {
    private String endpoint;
    private String deviceId;
    private String appVersion;
    private String deviceModel;
    private String androidVersion;
    private String memoryClass;
    private String cameraResolution;
    private String videoEncoder;
    private String videoMuxer;

    public SendDeviceInfoJob(String endpoint, String deviceId, String appVersion, String deviceModel, String androidVersion, String memoryClass, String cameraResolution, String videoEncoder, String videoMuxer) {
        // No group id, so this job may run alongside the grouped jobs.
        super(new Params(JobPriority.PRIORITY_NORMAL).requireNetwork());
        this.endpoint = endpoint;
        this.deviceId = deviceId;
        this.appVersion = appVersion;
        this.deviceModel = deviceModel;
        this.androidVersion = androidVersion;
        this.memoryClass = memoryClass;
        this.cameraResolution = cameraResolution;
        this.videoEncoder = videoEncoder;
        this.videoMuxer = videoMuxer;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // Keys use the device[...] bracket form, and each value goes in as given, even when null.
        Map<String, String> deviceInfo = new HashMap<>();

        deviceInfo.put("device[app_version]", appVersion);
        deviceInfo.put("device[device_id]", deviceId);
        deviceInfo.put("device[model]", deviceModel);
        deviceInfo.put("device[android_version]", androidVersion);
        deviceInfo.put("device[memory_class]", memoryClass);
        deviceInfo.put("device[camera_resolution]", cameraResolution);
        deviceInfo.put("device[video_encoder]", videoEncoder);
        deviceInfo.put("device[video_muxer]", videoMuxer);

        // No converter is set, so Retrofit's default converter handles the response.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(endpoint)
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .build();

        SelmemexServer.API.V2 service = restAdapter.create(SelmemexServer.API.V2.class);
        try {
            service.createDevice(deviceInfo);
        } catch (RetrofitError ex) {
            // Rethrown so shouldReRunOnThrowable can inspect the kind of error.
            Crashlytics.logException(ex);
            throw ex;
        }
    }

    @Override
    public void onCancel() {

    }

    @Override
    public boolean shouldReRunOnThrowable(Throwable throwable) {
        // Throwables that are not a RetrofitError always rerun.
        if (throwable instanceof RetrofitError) {
            RetrofitError error = (RetrofitError) throwable;

            switch (error.getKind()) {
                // A response that cannot be converted will not change on a rerun.
                case CONVERSION:
                    return false;
                case HTTP:
                    Response response = error.getResponse();
                    // Examples: status 404 gives false, 503 gives true and 302 gives true. A
                    // missing response gives false.
                    if (response != null &&
                            (response.getStatus() < 400 || response.getStatus() > 499)) {
                        return true;
                    }
                    return false;
                default:
                    // Network and unexpected errors are retried.
                    return true;
            }

        }
        return true;
    }
}
