package unnamed;

import java.util.Date;

/**
 * Callback for text events that also carry a creation time and a finished flag.
 */
public interface TimedEventListener {

    void onEvent(TimedEvent timedEvent);

    public static class TimedEvent {
        private String text;
        private Date timestamp;
        private boolean finished;

        public TimedEvent(String text, boolean finished) {
            this.text = text;
            // The timestamp is read from the clock when the event is built, not when a listener
            // receives it.
            this.timestamp = new Date();
            this.finished = finished;
        }

        public String getText() {
            return text;
        }

        public Date getTimestamp() {
            return timestamp;
        }

        public boolean isFinished() {
            return finished;
        }
    }

}
