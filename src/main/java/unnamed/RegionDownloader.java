/*
 * Keeps a local region table current around one point, with the shared 12-hour, distance-based
 * cache rule. When the check fails, regions within DEFAULT_RADIUS are fetched and swapped into the
 * table in one ORMLite transaction, and the area and time are saved. Listeners are called only
 * when that database step fails; success is recorded in preferences alone.
 */
package unnamed;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.model.LatLng;
import com.google.inject.Singleton;
import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Callable;

import ru.selmemex.android.model.api.Region;
import ru.selmemex.android.network.SelmemexServer;

@Singleton
public class RegionDownloader extends Downloader<Region[]> {
    private static final String LOG_TAG = "RegionDownloader";
    private final SelmemexServer.API.V2 api;
    private SelmemexOrmHelper dbHelper;
    private final double latitude;
    private final double longitude;
    private final long radius;


    public RegionDownloader(Context context, SelmemexServer.API.V2 api, SelmemexOrmHelper db, double latitude,
                            double longitude, long radius) {
        super(context);
        this.api = api;
        this.dbHelper = db;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;

    }


    @Override
    public boolean shouldDownload() {
        final LatLng cachedArea = preferences.getRegionArea();
        if (null != cachedArea) {
            double distance = DistanceUtils.haversineMeters(longitude, latitude,
                    cachedArea.latitude, cachedArea.longitude);
            // Example: with radius 8000 the limit is 32000, so a point 20000 from the cached
            // center keeps the cache.
            boolean inCachedRegion = !(distance > DEFAULT_RADIUS - radius);

            Calendar timeBound = Calendar.getInstance();
            timeBound.add(Calendar.HOUR, -12);
            // Expires 12 hours after the saved regions time.
            boolean notExpired = preferences.getRegionsTimestamp().after(timeBound.getTime());

            return inCachedRegion && notExpired;
        }
        return false;
    }

    @Override
    public void download() throws Exception {
        if (!shouldDownload()) {
            // The DAO lookup and the fetch sit outside the try block, so their exceptions
            // propagate without logging or notifyFailure.
            final RegionDao regionDao = dbHelper.getRegionDao();

            final Region[] regions = api.getRegions(DEFAULT_RADIUS, latitude, longitude);

            try {
                // Clear and inserts commit together or roll back together.
                TransactionManager.callInTransaction(dbHelper.getConnectionSource(),
                        new Callable() {
                            @Override
                            public Object call() throws Exception {
                                return insertRegions();
                            }

                            public Void insertRegions() throws SQLException {
                                dbHelper.clearRegions();

                                for (Region region: regions) {
                                    regionDao.create(region);
                                }

                                return null;
                            }
                        });
                // Written only after a successful commit.
                preferences.setRegionArea(latitude, longitude);
                preferences.setRegionsTimestamp(new Date());
            } catch (Exception e) {
                Crashlytics.logException(e);
                e.printStackTrace();
                notifyFailure();
                throw e;
            }
        }
    }
}
