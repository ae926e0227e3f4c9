/*
 * Measures frame rate from OpenCV tick counts. The first tick only starts the clock; after that
 * every fifth tick computes the rate over those five frames, updates the text and stores a sample
 * in a ring buffer. getAverageFps may run on another thread, since it and addSample both lock the
 * sample array. It returns the mean of the middle 60% of stored samples, or 0 when there are 20 or
 * fewer.
 */
package unnamed;

import java.text.DecimalFormat;
import java.util.Arrays;

import org.opencv.core.Core;

public class FpsCounter {
	
	// number of frames between FPS updates
	private static final int REPORT_INTERVAL = 5; 
	// FPS text format
	private static final DecimalFormat fpsFormat = new DecimalFormat("0.00");
	
	private int frameCount;
	private double tickFrequency;
	private long lastTick;
	private double fps;
	private String fpsText;
	private boolean started = false;
	
	// Average FPS (without extreme values)
	private final static int MIN_SAMPLES = 20;
    private final static int SAMPLE_BUFFER_SIZE = 1000;
    private final double[] samples = new double[SAMPLE_BUFFER_SIZE];
    private int sampleIndex = 0;
	
	// Counter main methods
	
	public void reset() {
		// Restarts the count and the clock but keeps stored samples and the started flag.
		frameCount = 0;
		tickFrequency = Core.getTickFrequency();
		lastTick = Core.getTickCount();
		
	}
	
	public void tick() {
		if (!started) {
			reset();
			started = true;
		} else {
			frameCount++;
			if (frameCount % REPORT_INTERVAL == 0) { // report time
				long now = Core.getTickCount();
				// Example: with 1,000,000,000 ticks per second and 250,000,000 ticks since the
				// last report, 5 * 1e9 / 2.5e8 gives 20 fps.
				fps = REPORT_INTERVAL * tickFrequency / (now - lastTick);
				lastTick = now;
				fpsText = fpsFormat.format(fps);
				addSample(fps);
			}
		}
	}
	
	// Common
	
	public String getFpsText() {
		return fpsText;
	}
	
	public double getFps() {
		return fps;
	}
	
	public void clearFpsText() {
		fpsText = null;
	}
	
	// Average FPS
	
	public double getAverageFps() {
		double avg = 0.0;
		double[] realSamples;
		
        synchronized (samples) {
            // Slots that were never filled hold 0 and are skipped. Sorting a copy ascending lets the
            // trim below drop the extremes and keeps the ring buffer in the order it is written.
            double[] sorted = samples.clone();
            Arrays.sort(sorted);
            
            int sampleNum = 0;
            double sample;
            int realSamplesSize = 0;
            for (double s : sorted)
                if (s > 0.0)
                    realSamplesSize++;
            realSamples = new double[realSamplesSize];
            for (int i = 0; i < sorted.length && sampleNum < realSamples.length; i++) {
                sample = sorted[i];
                if (sample > 0.0) {
                    realSamples[sampleNum] = sample;
                    sampleNum++;
                }
            }
        }
        
        if (realSamples.length > MIN_SAMPLES) {
            // With 30 samples, start is 6 and the 18 values at indices 6 to 23 are averaged,
            // dropping the lowest six and the highest six.
            int start = (int)(realSamples.length * 0.2f);
            int num = 0;
            double[] clamped = new double[(int)(realSamples.length * 0.6f)];
            for (int i = start; i < realSamples.length - start && num < clamped.length; i++) {
                clamped[num] = realSamples[i];
                num++;
            }
            for (double s : clamped)
                avg += s;
            avg /= clamped.length;
        }
        
        return avg;
    }
		
	private void addSample(double sample) {
		synchronized (samples) {
			// Wraps before the last slot, so index 999 is never written and at most 999 samples
			// are kept, each new one overwriting the oldest.
			if (sampleIndex >= samples.length - 1) {
				sampleIndex = 0;
			}
			samples[sampleIndex++] = sample;
		}
	}
	
}
