/*
 * A JobManager job that needs the network and runs in the fetch-meta-sign-images group. When run,
 * it injects its dependencies and reads all meta signs. It skips signs with no slug, no image URL,
 * or a current image on disk. For the rest it downloads over OkHttp into a .part file, renames
 * that onto the final path and records the sign's updatedAt as the download date. A thrown
 * exception sends the whole job back for another run within the retry limit; signs already stored
 * then count as current and are skipped.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.google.inject.Inject;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import okio.BufferedSink;
import okio.Okio;

import roboguice.RoboGuice;

import ru.selmemex.android.SelmemexApplication;
import ru.selmemex.android.model.api.MetaSign;

/**
 * Downloads the image of each stored meta sign to SignImageLoader.imageFile (root/signs/slug.png)
 * when it is missing or the sign was updated after the stored download date
 * ("pref_metasign_slug_downloaded"). A relative image URL is taken relative to the server address.
 */
public class MetaSignImageDownloadJob extends Job {
    private static final String TAG = "MetaSignImageDownloadJob";
    private static final int RETRY_LIMIT = 5;
    private static final String DEFAULT_SERVER_URL = "https://api.example";
    /**
     * Static, so it counts every instance made in this process; each instance takes the next
     * number when constructed.
     */
    private static final AtomicInteger jobCounter = new AtomicInteger(0);
    private final int jobId = jobCounter.incrementAndGet();
    /**
     * transient keeps the injected objects out of the job's serialized form; onRun injects them
     * instead.
     */
    @Inject
    transient DatabaseProvider dataSource;
    @Inject
    transient AppSettings prefs;

    public MetaSignImageDownloadJob() {
        // groupBy makes JobManager run jobs of this group one at a time.
        super(new Params(JobPriority.PRIORITY_NORMAL).requireNetwork().groupBy("fetch-meta-sign-images"));
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created job of this kind does the work
        if (jobId != jobCounter.get()) {
            // An older job that returns here still ends successfully, so a burst of queued jobs
            // leads to one pass over the signs.
            return;
        }

        Context context = SelmemexApplication.getInstance();
        // The fields are filled here, on the job's run thread, because the constructor does not
        // inject them.
        RoboGuice.getInjector(context).injectMembers(this);

        // If the setting does not parse as a URL, server is null and each image URL must then be
        // absolute.
        HttpUrl server = HttpUrl.parse(prefs.getServerUrl(DEFAULT_SERVER_URL));
        OkHttpClient client = new OkHttpClient();

        for (MetaSign sign : dataSource.getMetaSignDao().findAll()) {
            if (TextUtils.isEmpty(sign.getSlug()) || TextUtils.isEmpty(sign.getImageUrl())) {
                continue;
            }
            String prefKey = String.format("pref_metasign_%s_downloaded", sign.getSlug());
            Date downloaded = prefs.getDateSetting(prefKey);
            File dest = SignImageLoader.imageFile(context, sign.getSlug());
            // An image is fetched when it is missing or when the stored date is before the sign's
            // updatedAt; equal dates count as current.
            if (dest.isFile() && !downloaded.before(sign.getUpdatedAt())) {
                continue;
            }

            // resolve keeps an absolute image URL as it is and joins a relative one to the server
            // address; a path starting with "/" replaces the server's own path.
            HttpUrl url = server != null ? server.resolve(sign.getImageUrl()) : HttpUrl.parse(sign.getImageUrl());
            if (url == null) {
                Logger.getInstance().error(TAG, "Bad image url for " + sign.getSlug() + ": " + sign.getImageUrl());
                continue;
            }

            // The signs folder may not exist on the first run.
            DirectoryHelper.ensureDirectory(dest.getParent());
            Request request = new Request.Builder().url(url).build();
            Response response = client.newCall(request).execute();
            // A failed response skips only this sign. Its date is not updated, so the next run
            // tries it again.
            if (!response.isSuccessful()) {
                Logger.getInstance().error(TAG, "Image of " + sign.getSlug() + " not loaded: " + response.message());
                response.body().close();
                continue;
            }

            // Written beside the image first, so a broken download never stands as the image.
            File part = new File(dest.getParent(), sign.getSlug() + ".part");
            BufferedSink sink = Okio.buffer(Okio.sink(part));
            try {
                sink.writeAll(response.body().source());
            } finally {
                sink.close();
                response.body().close();
            }
            // The old image is deleted first because renameTo may not replace an existing file.
            // Any failure throws, which makes the job run again.
            if (dest.exists() && !dest.delete() || !part.renameTo(dest)) {
                throw new IOException("Cannot store the image of " + sign.getSlug());
            }

            // Recorded only after the image is in place, so an interrupted download is fetched
            // again later.
            prefs.setDate(prefKey, sign.getUpdatedAt());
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
        // Every failure is retried; getRetryLimit caps the number of attempts.
        return true;
    }

    @Override
    public int getRetryLimit() {
        return RETRY_LIMIT;
    }
}
