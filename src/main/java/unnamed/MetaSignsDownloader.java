/*
 * Replaces the local meta sign table with whatever the server returns for a given version. The DAO
 * cache is cleared along with the table inside one ORMLite transaction. The table is then read
 * back, and listeners get every stored row. There is no area or time check here.
 */
package unnamed;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

import ru.selmemex.android.model.api.MetaSign;
import ru.selmemex.android.network.SelmemexServer;

/**
 * Always downloads when asked.
 */
public class MetaSignsDownloader extends Downloader<MetaSign[]> {
    private static final String LOG_TAG = "MetaSignsDownloader";
    private final SelmemexServer.API.V2 api;
    private SelmemexOrmHelper dbHelper;
    /**
     * Passed unchanged to getMetaSigns on each download.
     */
    private int sinceVersion;

    public MetaSignsDownloader(Context context, SelmemexServer.API.V2 api, SelmemexOrmHelper db,
                               int sinceVersion) {
        super(context);
        this.api = api;
        dbHelper = db;
        this.sinceVersion = sinceVersion;
    }

    @Override
    public boolean shouldDownload() {
        // Never reports a fresh cache; download does not consult it anyway.
        return false;
    }

    @Override
    public void download() throws Exception {
        try {
            final MetaSignDao metaSignDao = dbHelper.getMetaSignDao();

            final MetaSign[] metaSigns = api.getMetaSigns(sinceVersion);
            TransactionManager.callInTransaction(dbHelper.getConnectionSource(),
                    new Callable() {
                        @Override
                        public Object call() throws Exception {
                            return insertMetaSigns();
                        }

                        public Void insertMetaSigns() throws SQLException {
                            dbHelper.clearMetaSigns();
                            // Clears the DAO's object cache too, so objects for the removed rows
                            // are not handed out again.
                            metaSignDao.clearCache();
                            for (MetaSign metaSign : metaSigns) {
                                metaSignDao.create(metaSign);
                            }
                            return null;
                        }
                    });
            // Listeners get the table as re-read after the commit, not the server array itself.
            List<MetaSign> inserted = metaSignDao.findAll();
            notifySuccess(inserted.toArray(new MetaSign[inserted.size()]));
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            notifyFailure();
            // The rollback leaves the previous signs stored; the failure is still reported and
            // rethrown.
            throw e;
        }
    }
}
