/*
 * Refreshes the map data around one location and time. Only the newest constructed instance does
 * the work. It downloads region rules first, queues the metasign and neuron jobs, and then
 * downloads nodes, intersections, cities, regions and cameras in sequence. LocationFix is posted
 * only when every downloader has returned. onCancel posts a LocationUpdate with the same
 * coordinates.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.inject.Inject;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import java.util.concurrent.atomic.AtomicInteger;

import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

import roboguice.RoboGuice;

import ru.selmemex.android.R;
import ru.selmemex.android.SelmemexApplication;
import ru.selmemex.android.model.api.City;
import ru.selmemex.android.model.api.Region;
import ru.selmemex.android.model.api.RegionRules;
import ru.selmemex.android.network.SelmemexServer;

public class FetchNodesJob extends Job {
    private static final String TAG = "FetchNodesJob";
    private static final int RETRY_LIMIT = 5;
    /**
     * A process-wide counter: a location request that is newer than this job makes this job return
     * without doing anything.
     */
    private static final AtomicInteger jobCounter = new AtomicInteger(0);
    private final int jobId = jobCounter.incrementAndGet();
    @Inject
    private transient SQLiteDatabase database;
    @Inject
    private transient SelmemexOrmHelper dataSource;
    @Inject
    private transient AppSettings prefs;
    @Inject
    private transient EventBus eventBus;
    @Inject
    private transient BackgroundJobHelper jobManager;
    private String endpoint;
    /**
     * Coordinates and timestamp are passed to every downloader and repeated in the location
     * events.
     */
    private double latitude;
    private double longitude;
    private long timestamp;

    public FetchNodesJob(String endpoint, double lat, double lng, long timestamp) {
        // The shared "fetch-data" group makes these jobs run one after another.
        super(new Params(JobPriority.PRIORITY_NORMAL).requireNetwork().groupBy("fetch-data"));
        this.endpoint = endpoint;
        latitude = lat;
        longitude = lng;
        this.timestamp = timestamp;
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
        RoboGuice.getInjector(context).injectMembers(this);

        eventBus.post(new TimedEventListener.TimedEvent(
                context.getString(R.string.notification_loading_nodes_started),
                true
        ));

        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder.registerTypeAdapter(City.class, new CityDeserializer())
                .registerTypeAdapter(Region.class, new RegionDeserializer())
                .registerTypeAdapter(RegionRules.class, new RegionRulesDeserializer())
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .create();

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(endpoint)
                .setConverter(new GsonConverter(gson))
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .build();

        SelmemexServer.API.V2 service = restAdapter.create(SelmemexServer.API.V2.class);

        // Runs before the two jobs are queued, because both of them read the stored region rules
        // from the database when they run.
        new RegionRulesDownloader(context, service, dataSource, latitude, longitude).download();
        // Both jobs get the configured server URL from settings, with a fallback default, rather
        // than this job's endpoint.
        jobManager.addJob(new FetchMetaSignsJob(prefs.getServerUrl("https://api.example")));
        jobManager.addJob(new DownloadNeuronFilesJob(prefs.getServerUrl("https://api.example")));

        // Nodes and intersections go through the raw SQLiteDatabase, and the other downloaders
        // through the ORM helper. Any exception stops the chain and leaves later data unrefreshed
        // until the rerun.
        new NodesDownloader(context, service, database, latitude, longitude, timestamp).download();
        new IntersectionsDownloader(context, service, database, latitude, longitude, timestamp).download();
        new CityDownloader(context, service, dataSource, latitude, longitude, timestamp).download();
        new RegionDownloader(context, service, dataSource, latitude, longitude, timestamp).download();
        new CameraDownloader(context, service, dataSource, latitude, longitude, timestamp).download();

        eventBus.post(new TimedEventListener.TimedEvent(
                context.getString(R.string.notification_loading_nodes_finished),
                true
        ));

        // Only reached after every downloader succeeded.
        eventBus.post(new LocationEventListener.LocationFix(latitude, longitude, timestamp));
    }

    @Override
    public void onCancel() {
        // The job queue calls onCancel when the job is given up, e.g. after the retry limit is
        // reached, so listeners still receive the position without the fix.
        eventBus.post(new LocationEventListener.LocationUpdate(latitude, longitude, timestamp));
    }

    @Override
    public boolean shouldReRunOnThrowable(Throwable throwable) {
        if (throwable.getMessage() != null) {
            Logger.getInstance().error(TAG, throwable.getMessage());
        }
        Context context = SelmemexApplication.getInstance();
        eventBus.post(new TimedEventListener.TimedEvent(
                context.getString(R.string.notification_loading_nodes_failed),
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
