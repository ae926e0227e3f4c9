/*
 * Background job that uploads one sign recognition as a multipart request. The request holds
 * location, direction, confidence, timing, speed and history fields, plus a photo part with its
 * crop rectangle for each image that loads. The job runs at normal priority, needs the network and
 * is persisted by the queue. Failures from the request are logged to crash reporting and rethrown;
 * shouldReRunOnThrowable then decides whether the queue tries again and logs each decision.
 */
package unnamed;

import com.crashlytics.android.Crashlytics;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

import ru.selmemex.android.network.SelmemexServer;

public class PostRecognitionJob extends Job {

    private static final String LOG_TAG = "PostRecognitionJobTAG";
    private String serverUrl;
    private int batchIndex;
    private String metaSignSlug;
    private int index;
    private String value;
    private double lat;
    private double lon;
    private double direction;
    private double chance;
    /**
     * Each path is read back through CroppedImage.fromFile at run time, and a path for which that
     * returns null is skipped.
     */
    private String[] photoPaths;
    /**
     * Milliseconds since the epoch, converted with Date at run time.
     */
    private long recognizedAt;
    private double speed;
    private double accuracy;
    private double fps;
    private String screenHistory;
    private String gpsHistory;
    private String deviceId;
    private String appVersion;

    public PostRecognitionJob(String serverUrl, int batchIndex, String metaSignSlug, int index,
        String value, double lat, double lon,
        double direction, double chance, long recognizedAt, double speed, double accuracy, double fps,
        String screenHistory, String gpsHistory, String[] photoPaths, String deviceId, String appVersion) {
        super(new Params(JobPriority.PRIORITY_NORMAL)
                .requireNetwork()
                .persist());

        this.serverUrl = serverUrl;
        this.batchIndex = batchIndex;
        this.metaSignSlug = metaSignSlug;
        this.index = index;
        this.value = value;
        this.lat = lat;
        this.lon = lon;
        this.direction = direction;
        this.chance = chance;
        this.recognizedAt = recognizedAt;
        this.speed = speed;
        this.accuracy = accuracy;
        this.fps = fps;
        this.screenHistory = screenHistory;
        this.gpsHistory = gpsHistory;
        this.photoPaths = photoPaths;
        this.deviceId = deviceId;
        this.appVersion = appVersion;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {

        Map<String, TypedFile> photos = new HashMap<>();
        Map<String, String> params = new HashMap<>();
        // Well-known-text point with longitude first: lon 37.6 and lat 55.7 give "POINT(37.6
        // 55.7)".
        params.put("recognition[lonlat]", "POINT(" + lon + " " + lat + ")");
        params.put("recognition[direction]", String.valueOf(direction));
        params.put("recognition[meta_sign_slug]", metaSignSlug);
        params.put("recognition[index]", String.valueOf(index));
        // Date.toString formats in the device's default time zone, in the form EEE MMM dd HH:mm:ss
        // zzz yyyy.
        params.put("recognition[recognized_at]", new Date(recognizedAt).toString());
        params.put("recognition[device_id]", this.deviceId);
        params.put("recognition[speed]", String.valueOf(speed));
        params.put("recognition[accuracy]", String.valueOf(accuracy));
        params.put("recognition[fps]", String.valueOf(fps));
        params.put("recognition[app_version]", appVersion);
        params.put("recognition[screen_history]", screenHistory);
        params.put("recognition[gps_history]", gpsHistory);
        params.put("recognition[chance]", String.valueOf(chance));
        // String.valueOf turns a null value into the text "null" instead of leaving the field out.
        params.put("recognition[value]", String.valueOf(value));
        // Counts only the photos actually attached, so form indexes stay contiguous. If the second
        // of three paths fails, the other two become [0] and [1].
        int counterSend = 0;
        for (int i = 0; i < photoPaths.length; i++) {
            CroppedImage cim = CroppedImage.fromFile(photoPaths[i]);
            if (cim != null) {
                String argName = String.format("recognition[recognition_photos_attributes][%d]", counterSend++);
                // Files go in their own map of TypedFile parts, keyed the same way as the string
                // fields.
                photos.put(argName + "[photo]", new TypedFile("image/jpg", new File(cim.getPath())));
                // Every attached photo is sent with number 1.
                params.put(argName + "[number]", String.valueOf(1));
                // The crop rectangle edges from CroppedImage are sent as four separate fields.
                params.put(argName + "[area][left]", String.valueOf(cim.getRect().left));
                params.put(argName + "[area][top]", String.valueOf(cim.getRect().top));
                params.put(argName + "[area][right]", String.valueOf(cim.getRect().right));
                params.put(argName + "[area][bottom]", String.valueOf(cim.getRect().bottom));
            } else {
                Crashlytics.log("Photo is null when try to post recognition to server");
            }
        }
        // Logged before the request, so the count reflects photos prepared, not a confirmed
        // upload.
        Logger.getInstance().info(LOG_TAG, "Recognition send, counterSend: " + counterSend + " deviceId: " + deviceId);
        try {
            new RestAdapter.Builder()
                    .setEndpoint(this.serverUrl)
                    .setLogLevel(RestAdapter.LogLevel.FULL)
                    .build()
                    .create(SelmemexServer.API.V2.class)
                    .createRecognition(photos, params);
        } catch (RetrofitError e) {
            Crashlytics.logException(e);
            throw e;
        }
    }

    @Override
    public void onCancel() {
        Logger.getInstance().info(LOG_TAG, "onCancel");
    }

    @Override
    public boolean shouldReRunOnThrowable(Throwable throwable) {
        // Starts as retry. Only an HTTP 4xx, an HTTP error with no response, or a conversion error
        // turns it off.
        boolean reRunJob = true;
        if (throwable instanceof RetrofitError) {
            RetrofitError error = (RetrofitError) throwable;
            RetrofitError.Kind kind = error.getKind();

            switch (kind) {
                // For example, status 500 reruns, while 422 is dropped, and so is an HTTP error
                // with no response.
                case HTTP: {
                    Response response = error.getResponse();
                    // only a received non-4xx response is retried
                    if (response != null && (response.getStatus() < 400 || response.getStatus() > 499)) {
                        reRunJob = true;
                    } else {
                        reRunJob = false;
                    }
                    // Logs the status code, or a marker text when no response arrived.
                    Logger.getInstance().info(LOG_TAG, "HTTP: " + (response != null ? response.getStatus() : "response == null"));
                    break;
                }
                case CONVERSION: {
                    reRunJob = false;
                    break;
                }
                default: {
                    reRunJob = true;
                    break;
                }
            }
        } else {
            reRunJob = true;
        }

        Logger.getInstance().info(LOG_TAG, "shouldReRun: " + reRunJob);
        return reRunJob;
    }
}
