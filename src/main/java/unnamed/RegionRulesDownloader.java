/*
 * Keeps the stored traffic rules for the current location no more than an hour old. When the
 * stored rules time is an hour or more old, the rules for the point are fetched and swapped into
 * the database as a single row. The time is saved, and if speed comes from GPS the city, highway
 * and warning-threshold values are copied into preferences. Listeners then get the fetched object,
 * or hear of a failure.
 */
package unnamed;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.google.inject.Singleton;
import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Callable;

import ru.selmemex.android.model.api.RegionRules;
import ru.selmemex.android.network.SelmemexServer;

@Singleton
public class RegionRulesDownloader extends Downloader<RegionRules> {
    private static final String LOG_TAG = "RegionRulesDownloader";
    private final SelmemexServer.API.V2 api;
    private SelmemexOrmHelper dbHelper;
    private final double latitude;
    private final double longitude;

    /**
     * No radius: the rules depend only on the point given here.
     */
    public RegionRulesDownloader(Context context,
                                 SelmemexServer.API.V2 api,
                                 SelmemexOrmHelper db,
                                 double latitude, double longitude) {
        super(context);
        this.api = api;
        this.latitude = latitude;
        this.longitude = longitude;

        dbHelper = db;
    }

    @Override
    public boolean shouldDownload() {
        Calendar timeBound = Calendar.getInstance();
        timeBound.add(Calendar.HOUR, -1);
        // True while the rules were saved within the last hour; the location is not compared.
        return preferences.getRulesTimestamp().after(timeBound.getTime());
    }

    @Override
    public void download() throws Exception {
        // Fetches only when the stored rules are an hour or more old.
        if (!shouldDownload()) {
            try {
                final RegionRulesDao regionRulesDao = dbHelper.getRegionRulesDao();

                final RegionRules regionRules = api.getRegionRules(latitude, longitude);

                TransactionManager.callInTransaction(dbHelper.getConnectionSource(),
                        new Callable() {
                            @Override
                            public Object call() throws Exception {
                                return insertRegionRules();
                            }

                            // Clears the old rules and creates the new row in one transaction, so
                            // there is never an empty table after a failed insert.
                            public Void insertRegionRules() throws SQLException {
                                dbHelper.clearRegionRules();

                                regionRulesDao.create(regionRules);

                                return null;
                            }
                        });

                preferences.setRulesTimestamp(new Date());
                // Only in the GPS speed mode are the limits overwritten from the fetched rules;
                // other modes keep the user's values.
                if (preferences.getSpeedSource() == SettingsReader.SpeedSource.DETERMINE_BY_GPS) {
                    // Each value is cast to int, so a fractional limit such as 59.9 would be
                    // stored as 59.
                    preferences.setSpeedLimitCity((int) regionRules.getCitySpeedLimit());
                    preferences.setSpeedLimitHighway((int) regionRules.getHighwaySpeedLimit());
                    preferences.setAllowedSpeeding((int) regionRules.getMaxWarningThreshold());
                }
                // Listeners get the fetched object itself, not a re-read of the table.
                notifySuccess(regionRules);

            } catch (Exception e) {
                Crashlytics.logException(e);
                e.printStackTrace();
                notifyFailure();
                throw e;
            }
        }
    }
}
