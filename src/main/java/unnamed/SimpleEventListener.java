package unnamed;

/**
 * Callback for an event that carries no data. SimpleEvent has no fields.
 */
public interface SimpleEventListener {

    void onEvent(SimpleEvent event);

    public static class SimpleEvent {
    }
}
