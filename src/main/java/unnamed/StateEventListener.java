package unnamed;

/**
 * Callback for start/stop toggles. Each StateEvent carries one ToggleAction, START or STOP, fixed
 * at construction.
 */
public interface StateEventListener {

    void onEvent(StateEvent stateEvent);

    public static class StateEvent {

        public enum ToggleAction {
            START, STOP
        }

        private ToggleAction state;

        public StateEvent(ToggleAction state) {
            this.state = state;
        }

        public ToggleAction getState() {
            return state;
        }
    }

}
