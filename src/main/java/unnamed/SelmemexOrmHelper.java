/*
 * Opens the ORM SQLite database, creates one table per entity class and hands out DAOs that are
 * looked up on first use and then cached. Each run of onCreate also starts a video sync against
 * the storage root. An upgrade drops the catalogue tables, migrates the videos table in place from
 * version 11 on, reruns onCreate to rebuild what was dropped, and finally removes all
 * recognitions. The clear methods each empty one table and only print failures.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.sql.SQLException;

import ru.selmemex.android.SelmemexApplication;
import ru.selmemex.android.model.api.Camera;
import ru.selmemex.android.model.api.City;
import ru.selmemex.android.model.api.MetaSign;
import ru.selmemex.android.model.api.Recognition;
import ru.selmemex.android.model.api.Recognitions;
import ru.selmemex.android.model.api.Region;
import ru.selmemex.android.model.api.RegionRules;
import ru.selmemex.android.model.api.Voice;
import ru.selmemex.android.video.gallery.Video;

/**
 * Database helper handles all necessary activities with database.
 */
public class SelmemexOrmHelper extends OrmLiteSqliteOpenHelper implements DatabaseProvider {
    private static final String ORM_DATABASE_NAME = "selmemex_orm";
    /**
     * Raising this makes existing databases run onUpgrade, with their stored version passed as
     * currentVersion.
     */
    private static final int ORM_DATABASE_VERSION = DatabaseVersion.VERSION_21;
    private static final String LOG_TAG = "OrmLiteDatabaseOpenHelper";

    /**
     * Known database schema versions.
     */
    private static final class DatabaseVersion {
        static final int VERSION_3 = 3;
        static final int VERSION_5 = 5;
        static final int VERSION_6 = 6;
        static final int VERSION_8 = 8;
        static final int VERSION_11 = 11;
        static final int VERSION_12 = 12;
        static final int VERSION_13 = 13;
        static final int VERSION_14 = 14;
        static final int VERSION_15 = 15;
        static final int VERSION_16 = 16;
        static final int VERSION_17 = 17;
        static final int VERSION_18 = 18;
        static final int VERSION_19 = 19;
        static final int VERSION_20 = 20;
        /**
         * The current schema version; ORM_DATABASE_VERSION points here.
         */
        static final int VERSION_21 = 21;

        private DatabaseVersion() {
        }
    }

    private final Context context;

    /**
     * Each DAO field starts null and is set by its getter on first request. getDao is generic in
     * its return type, so the DAO ORMLite creates for each entity must match the field's type, or
     * the assignment throws ClassCastException.
     */
    private RecognitionDaoImpl recognitionDao = null;
    private VideoDaoImpl videoDao = null;
    private CityDaoImpl cityDao = null;
    private RegionDaoImpl regionDao = null;
    private CameraDaoImpl cameraDao = null;
    private RegionRulesDaoImpl regionRulesDao = null;
    private VoiceDaoImpl voiceDao = null;
    private MetaSignDao metaSignDao = null;
    /**
     * Supplies the storage root for video syncing and for video file paths during migration, and
     * is passed to Recognitions.removeAll after an upgrade.
     */
    private StorageHelper storage = null;

    public SelmemexOrmHelper(Context context) {
        super(context, ORM_DATABASE_NAME, null, ORM_DATABASE_VERSION);
        this.context = context;
        storage = new StorageHelper(context);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        // Runs when the database is first created and again at the end of onUpgrade. Every create
        // is IfNotExists, so tables that were not dropped, such as voices and, from version 11 on,
        // videos, keep their rows.
        Logger.getInstance().info(LOG_TAG, "Create database");
        try {
            TableUtils.createTableIfNotExists(connectionSource, Recognition.class);
            TableUtils.createTableIfNotExists(connectionSource, Video.class);
            TableUtils.createTableIfNotExists(connectionSource, City.class);
            TableUtils.createTableIfNotExists(connectionSource, Region.class);
            TableUtils.createTableIfNotExists(connectionSource, Camera.class);
            TableUtils.createTableIfNotExists(connectionSource, RegionRules.class);
            TableUtils.createTableIfNotExists(connectionSource, Voice.class);
            TableUtils.createTableIfNotExists(connectionSource, MetaSign.class);
            // Runs on every create, including the one that follows each upgrade. It gets the video
            // DAO through the lazy getter.
            new VideoSyncer(getVideoDao(), storage.getRootDir()).startSync();
        } catch (SQLException e) {
            e.printStackTrace();
            // Rethrown, so opening the database fails and its create or upgrade transaction is not
            // committed with tables missing.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int currentVersion, int newVersion) {
        Logger.getInstance().info(LOG_TAG, "Upgrade database");
        try {
            // These five tables are dropped at every upgrade whatever the versions, and voices are
            // never dropped here. The third argument ignores errors, such as a table that does not
            // exist.
            TableUtils.dropTable(connectionSource, Recognition.class, true);
            TableUtils.dropTable(connectionSource, City.class, true);
            TableUtils.dropTable(connectionSource, Region.class, true);
            TableUtils.dropTable(connectionSource, Camera.class, true);
            TableUtils.dropTable(connectionSource, RegionRules.class, true);

            // Before version 11 the videos table is thrown away and recreated empty. From 11 on,
            // each step runs only if the stored version is older than that step. For example, an
            // upgrade from 12 skips the shake column, adds size and drops meta signs. The meta
            // sign step sits in this branch, so it covers only versions 11 to 20.
            if (currentVersion < DatabaseVersion.VERSION_11) {
                TableUtils.dropTable(connectionSource, Video.class, true);
            } else {
                if (currentVersion < DatabaseVersion.VERSION_12) {
                    getVideoDao().executeRaw("ALTER TABLE `videos` ADD COLUMN shake BOOLEAN DEFAULT 0;");
                }

                if (currentVersion < DatabaseVersion.VERSION_13) {
                    getVideoDao().executeRaw("ALTER TABLE `videos` ADD COLUMN size INTEGER DEFAULT 0;");
                    // Fills in size for videos whose file still exists; rows whose file is missing
                    // keep the default 0. The update goes through the videoDao field, which
                    // getVideoDao has just set.
                    for (Video video : getVideoDao().findAllNewestFirst()) {
                        File videoFile = new File(video.getPath(storage));
                        if (videoFile.isFile()) {
                            video.setSize(videoFile.length());
                            videoDao.update(video);
                        }
                    }
                }

                if (currentVersion < DatabaseVersion.VERSION_21) {
                    // Resets the saved per-region download marker at the same time the table is
                    // dropped, so the two agree. It reaches settings through the application
                    // singleton.
                    new SettingsPreferences(SelmemexApplication.getInstance()).setMetaSignsDownloadedForRegion(0);
                    TableUtils.dropTable(connectionSource, MetaSign.class, true);
                }
            }
            // Recreates every table dropped above; tables still present are left as they are.
            onCreate(database, connectionSource);

            // removing all existing recognitions for the devices that got update
            Recognitions.removeAll(storage, this);
        } catch (SQLException e) {
            e.printStackTrace();
            // As in onCreate, a failure is rethrown, so opening the database fails and the
            // upgrade transaction is not committed.
            throw new RuntimeException(e);
        }
    }

    /**
     * Looked up once and cached. A lookup failure is rethrown unchecked and leaves the field null,
     * so the next call tries again; every DAO getter below works this way.
     */
    public RecognitionDaoImpl getRecognitionDao() {
        if (recognitionDao == null) {
            try {
                recognitionDao = getDao(Recognition.class);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }
        return recognitionDao;
    }

    /**
     * Also called from onCreate and onUpgrade while the database is being created or upgraded.
     */
    @Override
    public VideoDaoImpl getVideoDao() {
        if (null == videoDao) {
            try {
                videoDao = getDao(Video.class);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }
        return videoDao;
    }

    @Override
    public CityDaoImpl getCityDao() {
        if (cityDao == null) {
            try {
                cityDao = getDao(City.class);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }
        return cityDao;
    }

    @Override
    public RegionDaoImpl getRegionDao() {
        if (regionDao == null) {
            try {
                regionDao = getDao(Region.class);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }
        return regionDao;
    }

    @Override
    public CameraDaoImpl getCameraDao() {
        if (cameraDao == null) {
            try {
                cameraDao = getDao(Camera.class);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }
        return cameraDao;
    }

    @Override
    public RegionRulesDaoImpl getRegionRulesDao() {
        if (regionRulesDao == null) {
            try {
                regionRulesDao = getDao(RegionRules.class);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }
        return regionRulesDao;
    }

    /**
     * Returns the VoiceDao interface, although the field holds VoiceDaoImpl.
     */
    @Override
    public VoiceDao getVoiceDao() {
        if (voiceDao == null) {
            try {
                voiceDao = getDao(Voice.class);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }
        return voiceDao;
    }

    /**
     * The field is typed as the interface, unlike the other DAO fields.
     */
    @Override
    public MetaSignDao getMetaSignDao() {
        if (metaSignDao == null) {
            try {
                metaSignDao = getDao(MetaSign.class);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }
        return metaSignDao;
    }

    /**
     * Each clear method deletes every row but keeps the table. A failure is printed and swallowed,
     * so the caller sees no error.
     */
    @Override
    public void clearRecognitions() {
        try {
            TableUtils.clearTable(getConnectionSource(), Recognition.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void clearCities() {
        try {
            TableUtils.clearTable(getConnectionSource(), City.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void clearRegions() {
        try {
            TableUtils.clearTable(getConnectionSource(), Region.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void clearCameras() {
        try {
            TableUtils.clearTable(getConnectionSource(), Camera.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void clearRegionRules() {
        try {
            TableUtils.clearTable(getConnectionSource(), RegionRules.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void clearVoices() {
        try {
            TableUtils.clearTable(getConnectionSource(), Voice.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties only the table; the static slug cache in MetaSignDaoImpl is emptied separately
     * through clearCache.
     */
    @Override
    public void clearMetaSigns() {
        try {
            TableUtils.clearTable(getConnectionSource(), MetaSign.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
