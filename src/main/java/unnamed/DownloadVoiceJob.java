/*
 * Downloads and unpacks the full archive for one Voice into the voices directory under its sku. It
 * posts percent progress on the event bus while copying. The job does nothing when the voice has
 * no download URL or when the date stored under a per-sku preference key is not older than the
 * voice's update time. That date is written only after the archive is unzipped, so any failure
 * before it makes a rerun download again. On an IOException a VoiceStartEvent is posted before the
 * error is rethrown.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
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

import roboguice.RoboGuice;

import ru.selmemex.android.SelmemexApplication;
import ru.selmemex.android.model.api.Voice;

public class DownloadVoiceJob extends Job {

    private static final String TAG = "DownloadVoiceJob";
    private static final int RETRY_LIMIT = 5;
    @Inject
    private transient StorageHelper storage;
    @Inject
    private transient DatabaseProvider dataSource;
    @Inject
    private transient AppSettings prefs;
    @Inject
    private transient EventBus eventBus;
    /**
     * Not transient, unlike the injected fields, so the voice travels with the job's state.
     */
    private Voice voice;

    public DownloadVoiceJob(Voice voice) {
        // The shared group keeps voice downloads running one at a time.
        super(new Params(JobPriority.PRIORITY_NORMAL).requireNetwork().groupBy("DownloadVoiceJob"));
        this.voice = voice;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        Context context = SelmemexApplication.getInstance();
        RoboGuice.getInjector(context).injectMembers(this);

        // Null or empty URL: nothing is downloaded and no event is posted.
        if (TextUtils.isEmpty(voice.getDownloadUrl())) {
            return;
        }

        // One key per sku, e.g. sku "anna" gives "pref_voice_anna_downloaded".
        String prefKey = String.format("pref_voice_%s_downloaded", voice.getSku());
        Date downloaded = prefs.getDateSetting(prefKey);

        // Equal or newer stored date means the pack is current.
        if (!downloaded.before(voice.getUpdatedAt())) {
            return;
        }

        // Each sku gets its own directory, voicesDir/sku.
        String voicesPath = storage.getVoicesDir() + "/" + voice.getSku();
        DirectoryHelper.ensureDirectory(voicesPath);
        File dest = new File(voicesPath, FilenameUtils.getName(voice.getDownloadUrl()));

        InputStream is = null;
        OutputStream os = null;
        try {
            OkHttpClient client = new OkHttpClient();
            String url = voice.getDownloadUrl();
            Request request = new Request.Builder().url(url).build();
            Response response = client.newCall(request).execute();

            // This RuntimeException bypasses the IOException handler, so no VoiceStartEvent is
            // posted for it.
            if (!response.isSuccessful()) {
                throw new RuntimeException(response.message());
            }

            // Used as the denominator for the percent values posted in the loop.
            long contentLength = response.body().contentLength();
            is = response.body().byteStream();
            os = new FileOutputStream(dest);

            long total = 0;
            byte data[] = new byte[1024];
            int count;
            int progress;
            int progressNew = 0;

            eventBus.post(new VoiceEventListener.VoiceProgressEvent(voice, 0));
            while ((count = is.read(data)) != -1) {
                // Percent is computed from the bytes written before this chunk. Example: 2048
                // bytes read in 1024-byte chunks gives 0 on the first pass and 50 on the second,
                // so the loop never posts 100.
                progress = (int) (total * 100 / contentLength);
                // Only a changed percentage is posted, so at most one event per whole percent.
                if (progressNew != progress) {
                    eventBus.post(new VoiceEventListener.VoiceProgressEvent(voice, progress));
                    progressNew = progress;
                }
                os.write(data, 0, count);
                total += count;
            }

            os.flush();
            os.close();
            is.close();
            // Posted once the file is complete, before unzipping.
            eventBus.post(new VoiceEventListener.VoiceStopEvent(voice));

            ZipUtils.unzip(dest, new File(voicesPath));
            // Saved only after a successful unzip, so a failure leaves the old date and the next
            // run repeats the download.
            prefs.setDate(prefKey, voice.getUpdatedAt());

            if (!dest.delete()) {
                Crashlytics.log("Delete downloaded neuron zip failed");
            }
        } catch (IOException ex) {
            Crashlytics.logException(ex);
            // Posted on IO failure before the exception is rethrown.
            eventBus.post(new VoiceEventListener.VoiceStartEvent(voice));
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

    @Override
    public void onCancel() {

    }

    @Override
    public boolean shouldReRunOnThrowable(Throwable throwable) {
        if (throwable.getMessage() != null) {
            Logger.getInstance().error(TAG, throwable.getMessage());
        }
        // Always rerun, up to RETRY_LIMIT. Unlike the other jobs, no failure event is posted here.
        return true;
    }

    @Override
    public int getRetryLimit() {
        return RETRY_LIMIT;
    }
}
