/*
 * Background job that posts one negative statistic to the server's V2 API, sending the device id,
 * resolution, app version and GPS history as form fields. Its Params require the network and make
 * the job persistent, so the queue holds it until a connection exists and keeps it across
 * restarts. Failures from the HTTP call are logged to crash reporting and rethrown, so the queue
 * then consults shouldReRunOnThrowable.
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

public class PostNegativeStatsJob extends Job {

    private String gpsHistory;
    private String serverUrl;
    private String resolution;
    private String deviceId;
    private String appVersion;
    /**
     * Passed to postNegativeStats as its own argument, separate from the form map.
     */
    private int statId;

    public PostNegativeStatsJob(String serverUrl, int statId , String gpsHistory, String deviceId, String appVersion, String resolution) {
        super(new Params(JobPriority.PRIORITY_NORMAL)
                .requireNetwork()
                .persist());

        this.serverUrl = serverUrl;
        this.statId = statId;
        this.gpsHistory = gpsHistory;
        this.resolution = resolution;
        this.deviceId = deviceId;
        this.appVersion = appVersion;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // Keys use the bracketed nested form negative_stat[...].
        Map<String, String> params = new HashMap<>();
        params.put("negative_stat[device_id]", this.deviceId);
        params.put("negative_stat[resolution]", resolution);
        params.put("negative_stat[app_version]", appVersion);
        params.put("negative_stat[gps_history]", gpsHistory);

        try {
            // A new adapter is built on each run, always against the URL stored at construction.
            new RestAdapter.Builder()
                    .setEndpoint(this.serverUrl)
                    .setLogLevel(RestAdapter.LogLevel.FULL)
                    .build()
                    .create(SelmemexServer.API.V2.class)
                    .postNegativeStats(this.statId, params);
        } catch (RetrofitError e) {
            Crashlytics.logException(e);
            throw e;
        }
    }

    @Override
    public void onCancel() {

    }

    @Override
    public boolean shouldReRunOnThrowable(Throwable throwable) {
        if (throwable instanceof RetrofitError) {
            RetrofitError error = (RetrofitError) throwable;
            RetrofitError.Kind kind = error.getKind();

            // HTTP errors are retried unless the response is missing or has a 4xx status; for
            // example, 503 retries and 404 does not. Conversion errors are never retried. Network
            // and other kinds are retried, and so is any throwable that is not a RetrofitError.
            switch (kind) {
                case HTTP: {
                    Response response = error.getResponse();
                    // only a received non-4xx response is retried
                    if (response != null && (response.getStatus() < 400 || response.getStatus() > 499)) {
                        return true;
                    } else {
                        return false;
                    }
                }
                case CONVERSION: {
                    return false;
                }
                default: {
                    return true;
                }
            }
        }

        return true;
    }
}
