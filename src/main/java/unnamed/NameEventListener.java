/*
 * Callback that receives a NameEvent. The event holds one name string set at construction.
 */
package unnamed;

public interface NameEventListener {

    void onEvent(NameEvent event);

    public static class NameEvent {
        private String name;

        public NameEvent(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
