/*
 * Single-method callback through which slow frame recognition is reported.
 */
package unnamed;

/**
 * Told by PerformanceMonitor when the device recognises frames too slowly.
 */
public interface PerformanceCallback {
    void onLowPerformance();
}
