/*
 * Bundles one MileageCalculator with a counter that increment and getCount update and read
 * atomically, so several threads can count without locking.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicInteger;

import ru.selmemex.android.model.sensor.MileageCalculator;

public class MileageHolder {
    private final MileageCalculator mileageCalculator = new MileageCalculator();
    private final AtomicInteger counter = new AtomicInteger(0);

    public MileageCalculator getMileageCalculator() {
        return mileageCalculator;
    }

    public void increment() {
        counter.incrementAndGet();
    }

    public int getCount() {
        return counter.get();
    }
}
