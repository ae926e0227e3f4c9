/*
 * Compares the recognizer's average fps with its target, at most once a minute, and calls back
 * when the average falls below a fifth of the target. Calling optOut stops all further checks.
 */
package unnamed;

import android.util.Log;

import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Tracks the device performance from the data of RecognitionService.
 */
@Singleton
public class PerformanceMonitor implements OptOutKey {

    private static final int CHECK_INTERVAL_SECONDS = 60;
    private static final float THRESHOLD_RATIO = 0.2f;

    private boolean optedOut = false;
    private final RecognitionService recognitionService;
    private long lastCheckTime;

    private static final String TAG = "PerformanceMonitoring";

    @Inject
    public PerformanceMonitor(RecognitionService recognitionService) {
        this.recognitionService = recognitionService;
    }


    public void checkPerformance(PerformanceCallback callback) {
        // lastCheckTime starts at 0, so the first call always runs; later calls within 60000 ms of
        // a check return at once.
        if (isCheckedRecently() || optedOut) {
            return;
        }

        Log.i(TAG, "check device performance");

        lastCheckTime = System.currentTimeMillis();
        double averageFps = recognitionService.getStatistics().getAverageFps();
        // An average of 0.0 means nothing has been measured yet, so it is skipped. With a target
        // of 30 the limit is 6 fps: an average of 5 triggers the callback and 7 does not.
        if (averageFps != 0.0 && averageFps < (recognitionService.getTargetFps() * THRESHOLD_RATIO)) {
            callback.onLowPerformance();
        }
    }

    public void optOut() {
        // Held in memory only, for the life of this singleton.
        this.optedOut = true;
    }


    private boolean isCheckedRecently() {
        return lastCheckTime + 1000 * CHECK_INTERVAL_SECONDS > System.currentTimeMillis();
    }

    @Override
    public String getPreferenceKey() {
        return "OPT_OUT_PERFORMANCE_MONITORING";
    }
}
