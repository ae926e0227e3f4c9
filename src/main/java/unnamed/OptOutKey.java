/*
 * Supplies the preference key an opt-out is recorded under; PerformanceMonitor implements it.
 */
package unnamed;

public interface OptOutKey {
    String getPreferenceKey();
}
