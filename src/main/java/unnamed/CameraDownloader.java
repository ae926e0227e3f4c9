/*
 * Keeps a local camera table current for the area around one point. shouldDownload returns true
 * while the last saved area center and timestamp still cover this point. download runs only when
 * shouldDownload returns false. It then replaces the table in one transaction, saves the new
 * center and time in preferences, and tells listeners whether it succeeded or failed.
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

import ru.selmemex.android.model.api.Camera;
import ru.selmemex.android.network.SelmemexServer;

@Singleton
public class CameraDownloader extends Downloader<Camera[]> {
    private static final String LOG_TAG = "CamerasDownloader";
    private final SelmemexServer.API.V2 api;
    private SelmemexOrmHelper dbHelper;
    private final double latitude;
    private final double longitude;
    /**
     * Margin taken off DEFAULT_RADIUS in shouldDownload; a larger margin means the point must lie
     * closer to the cached center.
     */
    private final long radius;


    public CameraDownloader(Context context, SelmemexServer.API.V2 api, SelmemexOrmHelper db, double latitude,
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
        final LatLng cachedArea = preferences.getCamerasArea();
        if (null != cachedArea) {
            double distance = DistanceUtils.haversineMeters(longitude, latitude,
                    cachedArea.latitude, cachedArea.longitude);
            // The point counts as covered when it is within DEFAULT_RADIUS minus radius of the
            // cached center. With radius 5000 the limit is 35000, so a distance of 30000 passes
            // and 36000 forces a download. A NaN distance also passes, because the negated
            // comparison is then true.
            boolean inCachedRegion = !(distance > DEFAULT_RADIUS - radius);

            Calendar timeBound = Calendar.getInstance();
            timeBound.add(Calendar.HOUR, -12);
            // The cache is fresh only if it was saved less than 12 hours ago.
            boolean notExpired = preferences.getCamerasTimestamp().after(timeBound.getTime());

            return inCachedRegion && notExpired;
        }
        return false;
    }

    @Override
    public void download() throws Exception {
        // Work happens only when the cache is missing, stale or too far away; otherwise the call
        // returns and no listener hears anything.
        if (!shouldDownload()) {
            try {
                final CameraDao cameraDao = dbHelper.getCameraDao();

                final Camera[] cameras = api.getCameras(DEFAULT_RADIUS, latitude, longitude);
                // Clearing and inserting share one transaction, so a failure rolls back to the
                // previous rows.
                TransactionManager.callInTransaction(dbHelper.getConnectionSource(),
                        new Callable() {
                            @Override
                            public Object call() throws Exception {
                                return insertCameras();
                            }

                            public Void insertCameras() throws SQLException {
                                dbHelper.clearCameras();

                                for (Camera camera: cameras) {
                                    cameraDao.create(camera);
                                }

                                return null;
                            }
                        });
                // Area and time are saved only after the commit, so a failed attempt leaves the
                // old markers and the next call tries again.
                preferences.setCamerasArea(latitude, longitude);
                preferences.setCamerasTimestamp(new Date());
                notifySuccess(cameras);

            } catch (Exception e) {
                Crashlytics.logException(e);
                e.printStackTrace();
                notifyFailure();
                // Listeners learn of the failure before the exception goes back to the caller.
                throw e;
            }
        }
    }
}
