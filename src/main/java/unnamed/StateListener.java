package unnamed;

/**
 * A screen that can start and stop video recording.
 */
public interface StateListener {
    void startRecording();

    void stopRecording();
}
