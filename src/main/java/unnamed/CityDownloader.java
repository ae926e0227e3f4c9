/*
 * Keeps a local city table current for the area around one point, with the same cache rule as the
 * other area downloaders. shouldDownload returns true while the saved city area center lies close
 * enough and its timestamp is under 12 hours old. download runs only when that check fails. It
 * fetches cities within DEFAULT_RADIUS, swaps the table contents in one transaction, then saves
 * the area and time and notifies listeners.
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

import ru.selmemex.android.model.api.City;
import ru.selmemex.android.network.SelmemexServer;

@Singleton
public class CityDownloader extends Downloader<City[]> {
    private static final String LOG_TAG = "CityDownloader";
    private final SelmemexServer.API.V2 api;
    private SelmemexOrmHelper dbHelper;
    private final double latitude;
    private final double longitude;
    /**
     * Shrinks the coverage limit in shouldDownload to DEFAULT_RADIUS minus this value.
     */
    private final long radius;


    public CityDownloader(Context context, SelmemexServer.API.V2 api, SelmemexOrmHelper db, double latitude,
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
        final LatLng cachedArea = preferences.getCityArea();
        if (null != cachedArea) {
            double distance = DistanceUtils.haversineMeters(longitude, latitude,
                    cachedArea.latitude, cachedArea.longitude);
            // Example: radius 10000 gives a limit of 30000, so a point 25000 from the cached
            // center is covered and one 31000 away is not. A radius above 40000 makes the limit
            // negative, so the check never passes for a real distance.
            boolean inCachedRegion = !(distance > DEFAULT_RADIUS - radius);

            Calendar timeBound = Calendar.getInstance();
            timeBound.add(Calendar.HOUR, -12);
            // Stale once the stored time is 12 or more hours old.
            boolean notExpired = preferences.getCityTimestamp().after(timeBound.getTime());

            return inCachedRegion && notExpired;
        }
        return false;
    }

    @Override
    public void download() throws Exception {
        // Inverted check: the fetch happens only when the cache does not cover this point.
        if (!shouldDownload()) {
            try {
                final CityDao cityDao = dbHelper.getCityDao();

                final City[] cities = api.getCities(DEFAULT_RADIUS, latitude, longitude);

                // If an insert fails, the clear is rolled back too, so the old cities stay.
                TransactionManager.callInTransaction(dbHelper.getConnectionSource(),
                        new Callable() {
                            @Override
                            public Object call() throws Exception {
                                return insertCities();
                            }

                            public Void insertCities() throws SQLException {
                                dbHelper.clearCities();

                                for (City city: cities) {
                                    cityDao.create(city);
                                }

                                return null;
                            }
                        });

                // Saved after the commit, so the next check treats this point as the new center.
                preferences.setCityArea(latitude, longitude);
                preferences.setCityTimestamp(new Date());
                notifySuccess(cities);

            } catch (Exception e) {
                Crashlytics.logException(e);
                e.printStackTrace();
                notifyFailure();
                // Rethrown after Crashlytics logging and failure notification.
                throw e;
            }
        }
    }
}
