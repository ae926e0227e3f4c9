/*
 * Goes through every voice in the local database. For each one that has a preview URL, it
 * downloads the preview into voicesDir/sku/welcome when the per-sku preview date is older than the
 * voice's update time. It then queues a full DownloadVoiceJob for the voice currently selected in
 * settings. Voices are handled in order, and the first exception aborts the rest and makes the
 * whole job rerun. Previews already saved are skipped on the rerun because their dates were
 * stored.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.google.inject.Inject;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.Date;

import okio.BufferedSink;
import okio.Okio;

import org.apache.commons.io.FilenameUtils;

import roboguice.RoboGuice;

import ru.selmemex.android.R;
import ru.selmemex.android.SelmemexApplication;
import ru.selmemex.android.model.api.Voice;

public class DownloadWelcomeVoiceJob extends Job {
    private static final String TAG = "DownloadWelcomeVoiceJob";
    private static final int RETRY_LIMIT = 5;
    @Inject
    transient StorageHelper storage;
    @Inject
    transient DatabaseProvider dataSource;
    @Inject
    transient AppSettings prefs;
    @Inject
    transient EventBus eventBus;
    /**
     * Used to queue the DownloadVoiceJob for the selected voice.
     */
    @Inject
    transient BackgroundJobHelper jobManager;

    public DownloadWelcomeVoiceJob() {
        super(new Params(JobPriority.PRIORITY_NORMAL).requireNetwork().groupBy("DownloadWelcomeVoiceJob"));
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        Context context = SelmemexApplication.getInstance();
        RoboGuice.getInjector(context).injectMembers(this);

        // Sequential: an exception on one voice stops the loop, and the remaining voices wait for
        // the rerun.
        for (Voice voice : dataSource.getVoiceDao().findAll()) {
            downloadVoicePreview(voice);
        }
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
                context.getString(R.string.notification_loading_voice_previews_failed),
                true
        ));
        // Always rerun, up to RETRY_LIMIT.
        return true;
    }

    @Override
    public int getRetryLimit() {
        return RETRY_LIMIT;
    }

    private void downloadVoicePreview(Voice voice) throws Throwable {
        // A voice without a preview URL is skipped entirely, including the selected-voice check,
        // so no DownloadVoiceJob is queued for it here.
        if (TextUtils.isEmpty(voice.getPreviewUrl())) {
            return;
        }

        Context context = SelmemexApplication.getInstance();
        // A started and a finished event are posted for each voice that has a preview URL.
        eventBus.post(new TimedEventListener.TimedEvent(
                context.getString(R.string.notification_loading_voice_previews_started),
                false
        ));

        String prefKey = String.format("pref_voice_%s_preview_downloaded", voice.getSku());
        Date downloaded = prefs.getDateSetting(prefKey);

        // Strictly before: an equal date means the preview is current, and only the selected-voice
        // check runs.
        if (downloaded.before(voice.getUpdatedAt())) {
            String voicesPath = storage.getVoicesDir() + "/" + voice.getSku() + "/welcome";
            DirectoryHelper.ensureDirectory(voicesPath);
            File dest = new File(voicesPath, FilenameUtils.getName(voice.getPreviewUrl()));

            OkHttpClient client = new OkHttpClient();
            String url = voice.getPreviewUrl();
            Request request = new Request.Builder().url(url).build();
            Response response = client.newCall(request).execute();

            // A failed response returns quietly without storing the date, queuing the full
            // download or posting the finished event, so the preview is tried again on a later
            // run.
            if (!response.isSuccessful()) {
                response.body().close();
                return;
            }

            // writeAll copies the whole body, and the finally block closes both the file and the
            // body even if the copy throws.
            BufferedSink sink = Okio.buffer(Okio.sink(dest));
            try {
                sink.writeAll(response.body().source());
            } finally {
                sink.close();
                response.body().close();
            }

            // Stored only after the file was fully written.
            prefs.setDate(prefKey, voice.getUpdatedAt());
        }

        // The selected voice gets a DownloadVoiceJob every time this runs, whether or not the
        // preview was new. That job skips the download itself when its own date is current.
        if (prefs.getVoice().equals(voice.getSku())){
            jobManager.addJob(new DownloadVoiceJob(voice));
        }

        eventBus.post(new TimedEventListener.TimedEvent(
                context.getString(R.string.notification_loading_voice_previews_finished),
                true
        ));
    }
}
