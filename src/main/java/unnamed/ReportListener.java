/*
 * Callback for error and message reports; ListenerRegistry dispatches errors to it.
 */
package unnamed;

public interface ReportListener {

    void onError(Exception exception);

    void onMessage(String message);
}
