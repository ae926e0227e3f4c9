/*
 * Downloads the recognizer's network files for the stored region and loads them into the native
 * recognizer. onRun injects its dependencies and reads the region rules from the database. It then
 * asks the server for that region's Neuron metadata. Only when the saved download date is older
 * than the server's update time does it call downloadNeuron to fetch and unzip the archive, then
 * re-initialise the recognizer. The region id and date are saved after the recognizer is
 * initialised, so a failure before that leaves the old markers and the next run downloads again.
 */
package unnamed;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.inject.Inject;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import org.apache.commons.io.FilenameUtils;

import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

import roboguice.RoboGuice;

import ru.selmemex.android.R;
import ru.selmemex.android.SelmemexApplication;
import ru.selmemex.android.model.api.Neuron;
import ru.selmemex.android.model.api.RegionRules;
import ru.selmemex.android.model.recognizer.NativeTrafficSignRecognizer;
import ru.selmemex.android.network.SelmemexServer;

public class DownloadNeuronFilesJob extends Job {
    private static final String TAG = "DownloadNeuronFilesJob";
    /**
     * Bounds the reruns, because shouldReRunOnThrowable always answers true.
     */
    private static final int RETRY_LIMIT = 5;
    /**
     * The injected fields are null until onRun calls injectMembers, and transient keeps them out
     * of the job's serialized form.
     */
    @Inject
    private transient StorageHelper storage;
    @Inject
    private transient DatabaseProvider dataSource;
    @Inject
    private transient AppSettings prefs;
    @Inject
    private transient EventBus eventBus;
    @Inject
    private transient NativeTrafficSignRecognizer recognizer;
    /**
     * Base URL for the REST adapter built in onRun.
     */
    private String endpoint;

    public DownloadNeuronFilesJob(String endpoint) {
        // Jobs that share a group id are run one at a time by the job queue, so two neuron
        // downloads never write the same directory at once.
        super(new Params(JobPriority.PRIORITY_HIGH).requireNetwork().groupBy("DownloadNeuronFilesJob"));
        this.endpoint = endpoint;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        Context context = SelmemexApplication.getInstance();
        // Must come first: every injected field below is still null until this call.
        RoboGuice.getInjector(context).injectMembers(this);
        RegionRules region = dataSource.getRegionRulesDao().findRules();

        // With region id 0 the job returns without posting any event or contacting the server.
        if (region.getRegionId() == 0) {
            return;
        }

        eventBus.post(new TimedEventListener.TimedEvent(
                context.getString(R.string.notification_loading_neuron_started),
                false
        ));
        // A different region than the last download resets the saved date to the epoch, so the
        // check below passes for any update time. Example: saved region 12, current region 7, so
        // the date becomes 1970 and the new region's files are always fetched.
        if (prefs.getNeuronDownloadedForRegion() != region.getRegionId()) {
            prefs.setNeuronDownloadedDate(new Date(0));
        }

        GsonBuilder gsonBuilder = new GsonBuilder();
        // The date pattern carries no time zone, so Gson parses server timestamps in the device's
        // default zone.
        Gson gson = gsonBuilder.registerTypeAdapter(Neuron.class, new NeuronDeserializer())
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .create();

        // FULL logging writes request and response headers and bodies to the log.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(endpoint)
                .setConverter(new GsonConverter(gson))
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .build();

        SelmemexServer.API.V2 service = restAdapter.create(SelmemexServer.API.V2.class);
        // A synchronous call, so network or conversion errors propagate out of onRun to the job
        // queue.
        Neuron neuron = service.getNeuron(region.getRegionId());

        // Strictly before: equal dates skip the download.
        if (prefs.getNeuronDownloadedDate().before(neuron.getUpdatedAt())) {
            downloadNeuron(neuron);
            // Reloads the recognizer from the directory the archive was just unpacked into, before
            // the new markers are stored.
            recognizer.initCaffe2(storage.getNeuronDir());
            prefs.setNeuronDownloadedForRegion(region.getRegionId());
            prefs.setNeuronDownloadedDate(neuron.getUpdatedAt());
        }

        eventBus.post(new TimedEventListener.TimedEvent(
                context.getString(R.string.notification_loading_neuron_finished),
                true
        ));
    }

    @Override
    public void onCancel() {

    }

    @Override
    public boolean shouldReRunOnThrowable(Throwable throwable) {
        // The message can be null, so it is only logged when present.
        if (throwable.getMessage() != null) {
            Logger.getInstance().error(TAG, throwable.getMessage());
        }
        Context context = SelmemexApplication.getInstance();
        eventBus.post(new TimedEventListener.TimedEvent(
                context.getString(R.string.notification_loading_neuron_failed),
                true
        ));
        // Always retries, up to RETRY_LIMIT runs.
        return true;
    }

    @Override
    public int getRetryLimit() {
        return RETRY_LIMIT;
    }

    /**
     * Streams the archive to a file named after the URL's last path segment, unzips it into the
     * same directory, then removes the archive.
     */
    private void downloadNeuron(Neuron neuron) throws IOException {
        String toDirPath = storage.getNeuronDir();
        DirectoryHelper.ensureDirectory(toDirPath);
        File dest = new File(toDirPath, FilenameUtils.getName(neuron.getDownloadUrl()));

        InputStream is = null;
        OutputStream os = null;
        try {
            OkHttpClient client = new OkHttpClient();
            String url = neuron.getDownloadUrl();
            Request request = new Request.Builder().url(url).build();
            Response response = client.newCall(request).execute();

            // Closing the body releases the connection. The RuntimeException is not an
            // IOException, so the catch below does not send it to Crashlytics.
            if (!response.isSuccessful()) {
                response.body().close();
                throw new RuntimeException(response.message());
            }

            is = response.body().byteStream();
            os = new FileOutputStream(dest);

            // Copies in 1024-byte chunks until read returns -1.
            byte data[] = new byte[1024];
            int count;
            while ((count = is.read(data)) != -1) {
                os.write(data, 0, count);
            }

            // The streams are closed here so the whole file is on disk before unzip. The finally
            // block closes them again and ignores any error.
            os.flush();
            os.close();
            is.close();

            ZipUtils.unzip(dest, new File(toDirPath));

            // A failed delete is only logged, so the archive stays on disk and the method still
            // succeeds.
            if (!dest.delete()) {
                Crashlytics.log("Delete downloaded neuron zip failed");
            }
        } catch (IOException ex) {
            // Reported to Crashlytics and rethrown so the job queue decides about a rerun.
            Crashlytics.logException(ex);
            throw ex;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) { }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ignored) { }
            }
        }
    }
}
