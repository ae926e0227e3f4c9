/*
 * Counts events and reports once the count has reached a fixed threshold, until reset.
 */
package unnamed;

public class ThresholdCounter {
	private int count;
	private int threshold;

	public ThresholdCounter(int threshold) {
		this.threshold = threshold;
	}

	public void increment() {
		++count;
	}

	public boolean reachedThreshold() {
		return count >= threshold;
	}

	public void reset() {
		count = 0;
	}
}
