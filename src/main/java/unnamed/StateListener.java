package unnamed;

/**
 * Pairs the onStart2 callback with the onStop2 callback.
 */
public interface StateListener {
    void onStart2();

    void onStop2();
}
