/*
 * Fetches the metasign definitions for the stored region, then queues MetaSignImageDownloadJob.
 * Only the most recently constructed instance does any work, so older queued copies end at once.
 * If this region's signs were already fetched, only the image job is queued. Otherwise every known
 * sign's download date is reset, MetaSignsDownloader fetches the region's signs, and the region is
 * recorded before the image job is queued.
 */
package unnamed;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.inject.Inject;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

import roboguice.RoboGuice;

import ru.selmemex.android.R;
import ru.selmemex.android.SelmemexApplication;
import ru.selmemex.android.model.api.MetaSign;
import ru.selmemex.android.model.api.RegionRules;
import ru.selmemex.android.network.SelmemexServer;

public class FetchMetaSignsJob extends Job {
    private static final String TAG = "FetchMetaSignsJob";
    private static final int RETRY_LIMIT = 5;
    /**
     * Shared by all instances in the process. Each new job takes the next id, e.g. three jobs get
     * ids 1, 2 and 3, and jobs 1 and 2 return at once when run.
     */
    private static final AtomicInteger jobCounter = new AtomicInteger(0);
    private final int jobId = jobCounter.incrementAndGet();
    @Inject
    transient StorageHelper storage;
    @Inject
    transient SelmemexOrmHelper dataSource;
    @Inject
    transient AppSettings prefs;
    @Inject
    transient EventBus eventBus;
    @Inject
    transient BackgroundJobHelper jobManager;
    private String endpoint;

    public FetchMetaSignsJob(String endpoint) {
        super(new Params(JobPriority.PRIORITY_HIGH).requireNetwork().groupBy("fetch-meta-signs"));
        this.endpoint = endpoint;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created job of this kind does the work
        if (jobId != jobCounter.get()) {
            return;
        }

        Context context = SelmemexApplication.getInstance();
        // Injection happens after the id check, so jobs that are skipped never inject.
        RoboGuice.getInjector(context).injectMembers(this);

        eventBus.post(new TimedEventListener.TimedEvent(
                context.getString(R.string.notification_loading_metasigns_started),
                false
        ));

        // The database helper is SelmemexOrmHelper here, not DatabaseProvider as in the neuron
        // job.
        RegionRules region = dataSource.getRegionRulesDao().findRules();

        // Region 0 ends the job after the started event, with no finished event.
        if (region.getRegionId() == 0) {
            return;
        }

        // This local SettingsPreferences hides the injected prefs field for the rest of the
        // method, and all the reads and writes below go through it.
        SettingsPreferences prefs = new SettingsPreferences(SelmemexApplication.getInstance());
        // The same region as last time means the definitions are kept, and only the image job
        // runs.
        if (prefs.getMetaSignsDownloadedForRegion() == region.getRegionId()) {
            jobManager.addJob(new MetaSignImageDownloadJob());
            return;
        }

        List<MetaSign> signs = dataSource.getMetaSignDao().findAll();
        // The signs currently stored get an epoch date under keys like
        // "pref_metasign_stop_downloaded" for slug "stop", so they read as never downloaded.
        for (MetaSign sign : signs) {
            String key = String.format("pref_metasign_%s_downloaded", sign.getSlug());
            prefs.setDate(key, new Date(0));
        }

        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder.registerTypeAdapter(MetaSign.class, new MetaSignDeserializer())
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .create();

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(endpoint)
                .setConverter(new GsonConverter(gson))
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .build();

        SelmemexServer.API.V2 service = restAdapter.create(SelmemexServer.API.V2.class);

        new MetaSignsDownloader(context, service, dataSource, region.getRegionId()).download();
        // Recorded only after the download returns without throwing, so a failed download is
        // repeated on rerun.
        prefs.setMetaSignsDownloadedForRegion(region.getRegionId());

        // Queued after the region is recorded and on both paths, so images are requested whether
        // or not definitions were fetched.
        jobManager.addJob(new MetaSignImageDownloadJob());

        eventBus.post(new TimedEventListener.TimedEvent(
                context.getString(R.string.notification_loading_metasigns_finished),
                true
        ));
    }

    @Override
    public void onCancel() {

    }

    @Override
    public boolean shouldReRunOnThrowable(Throwable throwable) {
        if (throwable.getMessage() != null) {
            Logger.getInstance().error(TAG, throwable.getMessage());
        }
        Context context = SelmemexApplication.getInstance();
        eventBus.post(new TimedEventListener.TimedEvent(
                context.getString(R.string.notification_loading_metasigns_failed),
                true
        ));
        // Always rerun, up to RETRY_LIMIT.
        return true;
    }

    @Override
    public int getRetryLimit() {
        return RETRY_LIMIT;
    }
}
