// Stand-in for the Draradex activity-recognition SDK
// (com.draradex.android.sdk.location.DraradexDetectedActivities).
// Read from the broadcast the engine stand-in (LocationEngineService) sends to the registered
// receiver: String[] extra "detectedActivities" (DraradexDetectedActivity.ActivityType names),
// double[] extra "detectedActivitiesConfidence" (0..1, same order), optional long extra
// "detectedActivitiesTime" (ms since the epoch).
package com.draradex.android.sdk.location;

import android.content.Intent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * <p>
 * <strong>Location</strong>
 * </p>
 *
 * The activities detected at one moment, most probable first.
 */
public class DraradexDetectedActivities implements Serializable {
    private static final long serialVersionUID = 1L;

    static final String EXTRA_ACTIVITIES = "detectedActivities";
    static final String EXTRA_CONFIDENCES = "detectedActivitiesConfidence";
    static final String EXTRA_TIME = "detectedActivitiesTime";

    private final List<DraradexDetectedActivity> detectedActivities;
    private final long time;

    private DraradexDetectedActivities(List<DraradexDetectedActivity> detectedActivities, long time) {
        this.detectedActivities = Collections.unmodifiableList(detectedActivities);
        this.time = time;
    }

    /**
     * Instantiates {@link DraradexDetectedActivities} from an {@link Intent}, or returns null when
     * the intent carries no detected activities. Names this SDK does not know are skipped.
     */
    public static DraradexDetectedActivities fromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        String[] names = intent.getStringArrayExtra(EXTRA_ACTIVITIES);
        double[] confidences = intent.getDoubleArrayExtra(EXTRA_CONFIDENCES);
        if (names == null || confidences == null || names.length != confidences.length) {
            return null;
        }
        List<DraradexDetectedActivity> list = new ArrayList<DraradexDetectedActivity>(names.length);
        for (int i = 0; i < names.length; i++) {
            try {
                list.add(new DraradexDetectedActivity(DraradexDetectedActivity.ActivityType.valueOf(names[i]), confidences[i]));
            } catch (IllegalArgumentException | NullPointerException e) {
                // an activity of another SDK version
            }
        }
        return new DraradexDetectedActivities(list, intent.getLongExtra(EXTRA_TIME, System.currentTimeMillis()));
    }

    /** Returns the detected activities, most probable first. **/
    public List<DraradexDetectedActivity> getDetectedActivities() {
        return detectedActivities;
    }

    @Override
    public String toString() {
        return "DraradexDetectedActivities{time=" + time + ", detectedActivities=" + detectedActivities + '}';
    }
}
