/*
 * Maps a sign's slug prefix to a localized warning string. One method returns a longer description
 * and the other a short label, and both return null for a slug that matches none of the prefixes.
 */
package unnamed;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import ru.selmemex.android.R;
import ru.selmemex.android.model.api.MetaSign;

/**
 * Provides human descriptions or label for signs.
 */
@Singleton
public class SignTextResolver {
    private Context context;

    @Inject
    public SignTextResolver(Context context) {
        this.context = context;
    }

    /**
     * Prefixes are tested in order and the first match wins; for example, maximum_speed_60 gives
     * the slow-down description. Bump slugs have a label but no description, so they get null
     * here.
     */
    public String describeSign(MetaSign sign) {
        if (sign.getSlug().startsWith("maximum_speed_")) {
            return context.getString(R.string.warningSlowDownDescription);
        } else if (sign.getSlug().startsWith("no_parking")) {
            return context.getString(R.string.warningCantParkDescription);
        } else if (sign.getSlug().startsWith("give_way")) {
            return context.getString(R.string.warningGiveWayDescription);
        } else if (sign.getSlug().startsWith("pedestrian_crossing")) {
            return context.getString(R.string.warningPedestrianCrossingDescription);
        } else {
            return null;
        }
    }

    /**
     * The sign and its slug must be non-null, because getSlug is dereferenced for each test. Bump
     * shares the slow-down label with the speed limit prefix.
     */
    public String getSignLabel(MetaSign sign) {
        if (sign.getSlug().startsWith("maximum_speed_") || sign.getSlug().startsWith("bump")) {
            return context.getString(R.string.warningSlowDown);
        } else if (sign.getSlug().startsWith("no_parking")) {
            return context.getString(R.string.warningCantPark);
        } else if (sign.getSlug().startsWith("give_way")) {
            return context.getString(R.string.warningGiveWay);
        } else if (sign.getSlug().startsWith("pedestrian_crossing")) {
            return context.getString(R.string.warningPedestrianCrossing);
        } else {
            return null;
        }
    }

}
