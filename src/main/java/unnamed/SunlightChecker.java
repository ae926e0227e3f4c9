/*
 * Computes sunrise and sunset for the place and date of incoming GPS fixes and reports whether the
 * latest fix's timestamp falls between them. locationReceived() recalculates only on the first fix
 * or when the day of month changes. isDaylight() reads the cached times. Guice provides a single
 * shared instance.
 */
package unnamed;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;
import com.luckycatlabs.sunrisesunset.dto.Location;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import ru.selmemex.android.model.sensor.GPSLocationCallback;
import ru.selmemex.android.model.sensor.SelmemexLocation;

@Singleton
public class SunlightChecker implements GPSLocationCallback
{
    private static final String TAG = "SolarCalculator";

    /**
     * Used only to format log messages.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    private SelmemexLocation lastLocation;
    private Calendar sunrise;
    private Calendar sunset;

    private Calendar lastCalendarDate;

    @Inject
    public SunlightChecker()
    {
        // Empty
    }

    public boolean isDaylight()
    {
        if (lastLocation != null)
        {
            final Calendar now = Calendar.getInstance();

            now.setTimeInMillis(lastLocation.getTime());

            Logger.getInstance().info(TAG, "Check is light enough: " + dateFormat.format(now.getTime()));

            // Uses the fix's own time, not the current clock, and returns false when either time
            // is null.
            return sunrise != null && sunset != null && now.after(sunrise) && now.before(sunset);
        }

        // Before the first fix arrives, daylight is assumed.
        return true;
    }

    @Override
    public void locationReceived(final SelmemexLocation location)
    {
        Calendar current = Calendar.getInstance();
        current.setTimeInMillis(location.getTime());

        // Only the day-of-month number is compared, so the 5th of one month followed by the 5th of
        // the next reuses the old times; the time zone is the device default from
        // Calendar.getInstance().
        if (lastLocation == null || lastCalendarDate.get(Calendar.DAY_OF_MONTH) != current.get(Calendar.DAY_OF_MONTH))
        {
            final SunriseSunsetCalculator sunriseSunsetCalculator = new SunriseSunsetCalculator(new Location(location.getLatitude(), location
                    .getLongitude()), current.getTimeZone());

            sunrise = sunriseSunsetCalculator.getOfficialSunriseCalendarForDate(current);
            sunset = sunriseSunsetCalculator.getOfficialSunsetCalendarForDate(current);

            lastCalendarDate = current;

            if (sunrise != null && sunset != null)
            {
                Logger.getInstance().info(TAG, "Sunrise: " + dateFormat.format(sunrise.getTime()) + " Sunset: " + dateFormat
                        .format(sunset.getTime()));
            }
        }

        lastLocation = location;
    }
}
