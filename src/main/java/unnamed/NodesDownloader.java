/*
 * Replaces the locally stored nodes around one point when the 12-hour, distance-based cache no
 * longer covers it. The node list is fetched first. Existing nodes and recognitions are then
 * deleted, and each new node is inserted as confirmed with an empty value inside a SQLite
 * transaction while indexes are dropped. Area and time go to preferences afterwards. Listeners
 * hear only of failures from the try block.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.model.LatLng;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Singleton;

import java.util.Calendar;
import java.util.Date;

import roboguice.RoboGuice;

import ru.selmemex.android.model.api.Recognitions;
import ru.selmemex.android.model.object.Node;
import ru.selmemex.android.network.SelmemexServer;

@Singleton
public class NodesDownloader extends Downloader<Node[]> {
    private static final String LOG_TAG = "NodesDownloader";
    private final SelmemexServer.API.V2 api;
    private SQLiteDatabase database;
    private final double latitude;
    private final double longitude;
    private final long radius;

    /**
     * Filled by injectMembers in download, not by the constructor; Recognitions.removeAll needs
     * both injected fields.
     */
    @Inject
    private StorageHelper storage;
    @Inject private SelmemexOrmHelper dbHelper;


    public NodesDownloader(Context context, SelmemexServer.API.V2 api, SQLiteDatabase database, double latitude,
                          double longitude, long radius) {
        super(context);
        this.api = api;
        this.database = database;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;

    }


    @Override
    public boolean shouldDownload() {
        final LatLng cachedArea = preferences.getNodesArea();
        if (null != cachedArea) {
            // Covered when the distance to the cached center is at most DEFAULT_RADIUS - radius,
            // such as 40000 - 1000 = 39000.
            double distance = DistanceUtils.haversineMeters(longitude, latitude,
                    cachedArea.latitude, cachedArea.longitude);
            boolean inCachedRegion = !(distance > DEFAULT_RADIUS - radius);

            Calendar timeBound = Calendar.getInstance();
            timeBound.add(Calendar.HOUR, -12);
            boolean notExpired = preferences.getNodesTimestamp().after(timeBound.getTime());

            return inCachedRegion && notExpired;
        }
        return false;
    }

    @Override
    public void download() throws Exception {
        if (!shouldDownload()) {

            // Fetched before the try block, so a failing request propagates without Crashlytics
            // logging or listener notification.
            final Node[] nodes = api.getNodes(DEFAULT_RADIUS, latitude, longitude);

            final Injector injector = RoboGuice.getInjector(context);

            // Runs on every download, so the injected fields are set before Recognitions.removeAll
            // uses them.
            injector.injectMembers(this);
            NodeDatabaseHelper.dropIndexes(database);
            try {
                // Both deletions run before beginTransaction, so a rollback of the inserts does
                // not bring the old nodes or recognitions back.
                Node.deleteAllNodes(database);

                Recognitions.removeAll(storage, dbHelper);

                database.beginTransaction();
                try {
                    for (Node node : nodes) {
                        // Every downloaded node is stored as confirmed, with its value reset to an
                        // empty string.
                        node.setIsConfirmed(true);
                        node.setValue("");
                        node.insertIntoDatabase(database, false);
                    }
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                    // Indexes come back once the bulk insert ends, committed or rolled back.
                    NodeDatabaseHelper.createIndexes(database);
                }
                // Saved only after the transaction has ended and indexes are rebuilt without an
                // exception.
                preferences.setNodesArea(latitude, longitude);
                preferences.setNodesTimestamp(new Date());

                Log.i(LOG_TAG, "End inserting nodes");

            } catch (Exception e) {
                Crashlytics.logException(e);
                e.printStackTrace();
                notifyFailure();
                throw e;
            }
        }
    }
}
