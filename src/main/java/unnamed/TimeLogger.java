package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for time logging. You can set count of intervals to average
 * Example:
 * <pre>
 * {@code
 * TimeLogger logTimeHelper = new TimeLogger("Average value: %f ms", 20);
 * logTimeHelper.start();
 * //.. execution code here
 * logTimeHelper.logAverage();
 * }
 * </pre>
 */
public class TimeLogger {
    private static final String TAG = "LogTimeHelper";

    private String logFormat;
    private List<Long> samples;
    private int maxSamples;
    private long startTimeMillis;

    /**
     * Class constructor for single sample
     * @param logFormat output format
     */
    public TimeLogger(String logFormat) {
        this(logFormat, 1);
    }

    /**
     * Class constructor
     * @param logFormat output format
     * @param maxSamples how many samples averaging (1 sample == no averaging)
     */
    public TimeLogger(String logFormat, int maxSamples) {
        // With maxSamples of 0, every sample is dropped immediately, and the average becomes 0f/0,
        // which is NaN.
        this.logFormat = logFormat;
        this.maxSamples = maxSamples;
        samples = new ArrayList<Long>();
    }

    /**
     * Start time counting
     */
    public void start() {
        // Uses wall-clock time. Call start before each logAverage; otherwise the interval runs
        // from the previous start, or from 0 if start was never called.
        startTimeMillis = System.currentTimeMillis();
    }

    /**
     * Calculate current value and add to logs
     */
    public void logAverage() {
        long endTimeMillis = System.currentTimeMillis();
        long executionTimeMillis = (endTimeMillis - startTimeMillis);
        samples.add(executionTimeMillis);
        // Keeps a sliding window of the last maxSamples durations.
        if (samples.size() > maxSamples) {
            samples.remove(0);
        }

        float sumTimeMillis = 0;
        for (Long sample : samples) {
            sumTimeMillis += sample;
        }

        // logFormat needs exactly one floating-point conversion such as %f, because the average is
        // a float.
        Logger.getInstance().info(TAG, String.format(logFormat, sumTimeMillis / samples.size()));
    }
}
