/*
 * Abstract provider that reports availability and supplies trial advices to show.
 */
package unnamed;

public abstract class AdviceSource {
    public abstract boolean isAvailable();
    public abstract Iterable<TrialAdvice> getAdvices();
}
