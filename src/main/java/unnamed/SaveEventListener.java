package unnamed;

/**
 * Listener for save requests. Each event says whether the save came from favorites or from
 * shaking.
 */
public interface SaveEventListener {

    void onEvent(SaveEvent saveEvent);

    public static class SaveEvent {

        public enum SaveMethod {SAVE_AS_FAVORITE, SAVE_BY_SHAKE}

        private SaveMethod method;

        public SaveEvent(SaveMethod method) {
            this.method = method;
        }

        public SaveMethod getMethod() {
            return method;
        }
    }

}
