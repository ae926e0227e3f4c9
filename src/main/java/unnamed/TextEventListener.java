package unnamed;

/**
 * Callback that receives a TextEvent, which holds one string set at construction.
 */
public interface TextEventListener {

    void onEvent(TextEvent textEvent);

    class TextEvent {
        private String text;

        public TextEvent(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

}
