/*
 * Lazily creates one shared Clock whose getCurrentTime returns wall-clock epoch milliseconds.
 */
package unnamed;

public class Clock {

	private static Clock instance;

	public static synchronized Clock getInstance() {
		if (instance == null) {
			instance = new Clock();
		}
		return instance;
	}

	public long getCurrentTime() {
		return System.currentTimeMillis();
	}
}
