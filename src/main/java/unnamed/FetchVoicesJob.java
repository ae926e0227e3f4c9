/*
 * Fetches the voice list from the server and stores it through VoicesDownloader. It then queues
 * DownloadWelcomeVoiceJob, which reads that stored list to fetch previews and the selected voice.
 * As in the other fetch jobs, only the most recently constructed instance runs. Earlier queued
 * copies return before injection or any network work.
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
import ru.selmemex.android.model.api.Voice;
import ru.selmemex.android.network.SelmemexServer;

public class FetchVoicesJob extends Job {
    private static String TAG = "FetchVoicesJob";
    private static final int RETRY_LIMIT = 5;
    /**
     * A process-wide counter: each new FetchVoicesJob takes the next id, and only the holder of
     * the current value proceeds.
     */
    private static final AtomicInteger jobCounter = new AtomicInteger(0);
    private final int jobId = jobCounter.incrementAndGet();
    @Inject
    transient SQLiteDatabase database;
    @Inject
    transient SelmemexOrmHelper dataSource;
    @Inject
    transient AppSettings prefs;
    @Inject
    transient EventBus eventBus;
    @Inject
    transient BackgroundJobHelper jobManager;
    private String endpoint;

    public FetchVoicesJob(String endpoint) {
        super(new Params(JobPriority.PRIORITY_NORMAL).requireNetwork().groupBy("fetch-voices"));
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
        RoboGuice.getInjector(context).injectMembers(this);

        eventBus.post(new TimedEventListener.TimedEvent(
                context.getString(R.string.notification_loading_voices_started),
                true
        ));

        GsonBuilder gsonBuilder = new GsonBuilder();
        // The adapter is registered for Voice[], so the list response as a whole passes through
        // VoiceArrayDeserializer.
        Gson gson = gsonBuilder.registerTypeAdapter(Voice[].class, new VoiceArrayDeserializer())
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .create();

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(endpoint)
                .setConverter(new GsonConverter(gson))
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .build();

        SelmemexServer.API.V2 service = restAdapter.create(SelmemexServer.API.V2.class);
        // Synchronous; an exception here skips queuing the preview job and goes to
        // shouldReRunOnThrowable.
        new VoicesDownloader(context, service, dataSource, jobManager).download();

        // Queued only after the list is stored, because that job iterates the voices in the
        // database.
        jobManager.addJob(new DownloadWelcomeVoiceJob());

        eventBus.post(new TimedEventListener.TimedEvent(
                context.getString(R.string.notification_loading_voices_finished),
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
                context.getString(R.string.notification_loading_voices_failed),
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
