/*
 * Replaces the local voice table with the server's full voice list, which arrives as nested groups
 * and is stored flat in one ORMLite transaction. After the commit, VoiceInitializer runs against
 * the new data. Listeners then get every voice read back from the table. A failure at any step is
 * logged, reported and rethrown.
 */
package unnamed;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

import ru.selmemex.android.model.api.Voice;
import ru.selmemex.android.network.SelmemexServer;

/**
 * Always downloads when asked.
 */
public class VoicesDownloader extends Downloader<Voice[]> {
    private static final String LOG_TAG = "VoicesDownloader";
    private final SelmemexServer.API.V2 api;
    private SelmemexOrmHelper dbHelper;
    /**
     * Only passed on to VoiceInitializer after each download.
     */
    private BackgroundJobHelper jobManager;

    public VoicesDownloader(Context context, SelmemexServer.API.V2 api, SelmemexOrmHelper db, BackgroundJobHelper jobManager) {
        super(context);
        this.api = api;
        this.dbHelper = db;
        this.jobManager = jobManager;

    }

    @Override
    public boolean shouldDownload() {
        // Never reports a fresh cache, and download runs without asking.
        return false;
    }

    @Override
    public void download() throws Exception {
        try {
            final VoiceDao voiceDao = dbHelper.getVoiceDao();

            // Groups can differ in length; each is walked fully below.
            final Voice[][] voiceGroups = api.getVoices();
            TransactionManager.callInTransaction(dbHelper.getConnectionSource(),
                    new Callable() {
                        @Override
                        public Object call() throws Exception {
                            return insertVoices();
                        }

                        public Void insertVoices() throws SQLException {
                            dbHelper.clearVoices();
                            // Groups are flattened in order, so the rows carry no grouping.
                            for (Voice[] voices: voiceGroups) {
                                for (Voice voice: voices) {
                                    voiceDao.create(voice);
                                }
                            }
                            return null;
                        }
                    });

            // Runs after the commit so it sees the new voices; an exception here still counts as a
            // failed download even though the rows are saved.
            VoiceInitializer.initialize(preferences, dbHelper, jobManager);

            // Listeners get the table contents, not the nested server arrays.
            List<Voice> voices = voiceDao.findAll();
            notifySuccess(voices.toArray(new Voice[voices.size()]));
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            notifyFailure();
            throw e;
        }
    }
}
