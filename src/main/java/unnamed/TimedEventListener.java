package unnamed;

import java.util.Date;

public interface TimedEventListener {

    void onEvent(TimedEvent timedEvent);

    public static class TimedEvent {
        private String text;
        private Date timestamp;
        private boolean flag;

        public TimedEvent(String text, boolean flag) {
            this.text = text;
            // The timestamp is taken when the event is created, not when a listener receives it.
            this.timestamp = new Date();
            this.flag = flag;
        }

        public String getText() {
            return text;
        }

        public Date getTimestamp() {
            return timestamp;
        }

        public boolean isFlag() {
            return flag;
        }
    }

}
