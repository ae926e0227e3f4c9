// Stand-in for the Draradex activity-recognition SDK
// (com.draradex.android.sdk.location.DraradexDetectedActivity).
package com.draradex.android.sdk.location;

import java.io.Serializable;

/**
 * <p>
 * <strong>Location</strong>
 * </p>
 *
 * One detected user activity with its confidence.
 */
public class DraradexDetectedActivity implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The activities the SDK tells apart. */
    public enum ActivityType {
        STILL,
        IN_VEHICLE,
        IN_VEHICLE_HOLDING,
        TILTING,
        WALKING,
        ON_FOOT
    }

    private final ActivityType detectedActivity;
    private final double confidence;

    DraradexDetectedActivity(ActivityType detectedActivity, double confidence) {
        this.detectedActivity = detectedActivity;
        this.confidence = confidence;
    }

    /** Returns the detected activity. **/
    public ActivityType getDetectedActivity() {
        return detectedActivity;
    }

    /** Returns the confidence, from 0 to 1. **/
    public double getConfidence() {
        return confidence;
    }

    @Override
    public String toString() {
        return detectedActivity + "=" + confidence;
    }
}
