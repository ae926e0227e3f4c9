package unnamed;

/**
 * Callback that receives a ValueEvent, a holder for one double set at construction.
 */
public interface ValueEventListener {

    void onEvent(ValueEvent valueEvent);

    public static class ValueEvent {
        private double value;

        public ValueEvent(double value) {
            this.value = value;
        }

        public double getValue() {
            return value;
        }
    }

}
