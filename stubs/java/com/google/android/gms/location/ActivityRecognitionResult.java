// Stand-in for Google Play services location
// (com.google.android.gms.location.ActivityRecognitionResult).
// The result is read from two int extras of the intent: EXTRA_ACTIVITY_TYPE ("activity_type",
// required) and EXTRA_ACTIVITY_CONFIDENCE ("activity_confidence", 0-100, default 100).
package com.google.android.gms.location;

import android.content.Intent;

/**
 * An activity-recognition result carried by the PendingIntent's intent.
 */
public class ActivityRecognitionResult {
    /** Int extra: the DetectedActivity type of the most probable activity. */
    public static final String EXTRA_ACTIVITY_TYPE = "activity_type";
    /** Int extra: its confidence, 0-100 (100 when absent). */
    public static final String EXTRA_ACTIVITY_CONFIDENCE = "activity_confidence";

    private final DetectedActivity mostProbableActivity;

    private ActivityRecognitionResult(DetectedActivity mostProbableActivity) {
        this.mostProbableActivity = mostProbableActivity;
    }

    /** True if the intent carries a result. */
    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_ACTIVITY_TYPE);
    }

    /** The result the intent carries, or null. */
    public static ActivityRecognitionResult extractResult(Intent intent) {
        if (!hasResult(intent)) {
            return null;
        }
        // The result holds just the one activity; the library's result also carries the list of
        // probable activities and the detection times.
        return new ActivityRecognitionResult(new DetectedActivity(
                intent.getIntExtra(EXTRA_ACTIVITY_TYPE, DetectedActivity.UNKNOWN),
                intent.getIntExtra(EXTRA_ACTIVITY_CONFIDENCE, 100)));
    }

    public DetectedActivity getMostProbableActivity() {
        return mostProbableActivity;
    }
}
