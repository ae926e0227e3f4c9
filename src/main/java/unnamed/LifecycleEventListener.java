package unnamed;

/**
 * Callback for lifecycle events. Each event carries one phase, STARTED or FINISHED, fixed when the
 * event is constructed.
 */
public interface LifecycleEventListener {

    void onEvent(LifecycleEvent lifecycleEvent);

    public static class LifecycleEvent {

        public enum Phase {
            STARTED, FINISHED
        }

        private Phase phase;

        public LifecycleEvent(Phase phase) {
            this.phase = phase;
        }

        public Phase getPhase() {
            return phase;
        }
    }

}
