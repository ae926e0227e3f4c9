/*
 * Holds the current RegionRules, read through DatabaseProvider, and derives everything from its
 * measure-system string: the factor from m/s, the unit label, and which localized warning template
 * to fill. Every method reads regionRules when called, so loadRegionRules changes later results
 * without recreating the singleton.
 */
package unnamed;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.text.DecimalFormat;

import ru.selmemex.android.R;
import ru.selmemex.android.model.api.RegionRules;

/**
 * Formats speeds and warnings by the region's measure system. Rules are loaded in the constructor
 * and replaced whenever loadRegionRules is called.
 */
@Singleton
public class LocalFormatter {
    private static final String TAG = "LocalFormatter";
    private static final DecimalFormat INTEGER_FORMAT = new DecimalFormat("#");

    private DatabaseProvider regionRulesProvider;
    private Context context;
    private RegionRules regionRules;

    @Inject
    public LocalFormatter(Context context, DatabaseProvider regionRulesProvider) {
        this.context = context;
        this.regionRulesProvider = regionRulesProvider;
        loadRegionRules();
    }

    public final void loadRegionRules() {
        Logger.getInstance().debug(TAG, "Local formatter initialization");
        synchronized (this) {
            // Reloading swaps the whole RegionRules object, so the formatting methods see the new
            // measure system on their next call.
            regionRules = regionRulesProvider.getRegionRulesDao().findRules();
        }
    }

    /**
     * Only "kmh" selects 3.6; any other value uses 2.237. For example, 10 becomes 36 or 22.37.
     */
    public float convertSpeed(float speed) {
        return speed *
                (regionRules.getMeasureSystem().equalsIgnoreCase("kmh") ? 3.6f : 2.237f);
    }

    public String getSpeedUnit() {
        // Only "mph" yields mph; any other value yields km/h.
        return (regionRules.getMeasureSystem().equalsIgnoreCase("mph") ? "mph" : "km/h");
    }

    /**
     * A whole speed followed by the region's unit, e.g. "60 km/h".
     */
    public String format(int speed) {
        // No conversion happens here: 60 prints as "60 km/h" or "60 mph", depending only on the
        // unit.
        return speed + " " + getSpeedUnit();
    }

    public String formatAverageSpeedWarning(double lowerLimit) {
        String format;
        // Only the template is chosen here. The number is printed unchanged apart from sign and
        // rounding, so -42.7 prints "43" in either template.
        if (regionRules.getMeasureSystem().equalsIgnoreCase("mph")) {
            format = context.getString(R.string.warningAvgSpeedMph);
        } else {
            format = context.getString(R.string.warningAvgSpeed);
        }

        // The "#" pattern rounds to an integer half-even, so 12.5 prints "12" and 12.6 prints
        // "13".
        return String.format(format, INTEGER_FORMAT.format(Math.abs(lowerLimit)));
    }

    public String formatDistanceWarning(double distance) {
        String format;

        if (regionRules.getMeasureSystem().equalsIgnoreCase("mph")) {
            // The sign selects behind (negative) or ahead. Only the magnitude is printed, and no
            // unit conversion happens here.
            if (distance < 0) {
                format = context.getString(R.string.warningBehindFt);
            } else {
                format = context.getString(R.string.warningAheadFt);
            }
        } else {
            if (distance < 0) {
                format = context.getString(R.string.warningBehind);
            } else {
                format = context.getString(R.string.warningAhead);
            }
        }

        // For example, -120.4 takes the behind template and prints "120".
        return String.format(format, INTEGER_FORMAT.format(Math.abs(distance)));
    }

}
