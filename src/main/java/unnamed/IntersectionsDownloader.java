/*
 * Refreshes the locally stored intersection points around one point once the 12-hour,
 * distance-based cache no longer covers it. Raw coordinate pairs from the server become
 * IntersectionNode rows, written by plain SQLite inside one transaction while the indexes are
 * dropped. The area and time are then saved to preferences. Listeners are told only of failures; a
 * success shows only in preferences and the log.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.model.LatLng;
import com.google.inject.Singleton;

import java.util.Calendar;
import java.util.Date;

import ru.selmemex.android.network.SelmemexServer;

@Singleton
public class IntersectionsDownloader extends Downloader<IntersectionNode[]> {
    private static final String LOG_TAG = "NodesDownloader";
    private final SelmemexServer.API.V2 api;
    private SQLiteDatabase database;
    private final double latitude;
    private final double longitude;
    private final long radius;


    public IntersectionsDownloader(Context context, SelmemexServer.API.V2 api, SQLiteDatabase database, double latitude,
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
        // A null area means nothing has been cached yet, so this returns false and download
        // fetches.
        final LatLng cachedArea = preferences.getIntersectionsArea();
        if (null != cachedArea) {
            double distance = DistanceUtils.haversineMeters(longitude, latitude,
                    cachedArea.latitude, cachedArea.longitude);
            // Same rule as the other area downloaders: within DEFAULT_RADIUS minus radius, for
            // example 40000 - 2000 = 38000 meters.
            boolean inCachedRegion = !(distance > DEFAULT_RADIUS - radius);

            Calendar timeBound = Calendar.getInstance();
            timeBound.add(Calendar.HOUR, -12);
            boolean notExpired = preferences.getIntersectionsTimestamp().after(timeBound.getTime());

            return inCachedRegion && notExpired;
        }
        return false;
    }

    @Override
    public void download() throws Exception {
        // Fetch only when the check above fails.
        if (!shouldDownload()) {
            try {
                // Each inner array holds a longitude at index 0 and a latitude at index 1.
                double[][] intersections = api.getIntersections(DEFAULT_RADIUS, latitude, longitude);
                // Indexes are dropped before the bulk insert and recreated once the transaction
                // ends, committed or rolled back.
                NodeDatabaseHelper.dropIndexes(database);
                database.beginTransaction();
                try {
                    // Old rows are deleted inside the transaction, so a failed insert restores
                    // them on rollback.
                    IntersectionNode.deleteAll(database);
                    for (double[] rawIntersection : intersections) {
                        IntersectionNode intersectionNode = new IntersectionNode();
                        // Example: {30.5, 50.25} gives lon 30.5 and lat 50.25, and any further
                        // elements are ignored. A shorter array throws, the transaction rolls
                        // back, indexes are rebuilt, and the outer catch reports failure.
                        intersectionNode.setLon(rawIntersection[0]);
                        intersectionNode.setLat(rawIntersection[1]);
                        intersectionNode.save(database);
                    }
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                    NodeDatabaseHelper.createIndexes(database);
                }
                // Reached only after a commit, so a failed run leaves the previous cache markers
                // in place.
                preferences.setIntersectionsArea(latitude, longitude);
                preferences.setIntersectionsTimestamp(new Date());

                Log.i(LOG_TAG, "End inserting intersections");

            } catch (Exception e) {
                Crashlytics.logException(e);
                e.printStackTrace();
                // Failures anywhere above, including the fetch, are logged, reported to listeners
                // and rethrown.
                notifyFailure();
                throw e;
            }
        }
    }
}
