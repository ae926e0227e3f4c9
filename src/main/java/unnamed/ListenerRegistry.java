/*
 * Keeps ReportListener subscribers and hands each error to every one of them, in registration
 * order.
 */
package unnamed;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ListenerRegistry {

    /**
     * Copy-on-write lets listeners be added or removed during notifyError without a
     * ConcurrentModificationException; the running loop keeps its old snapshot.
     */
    private List<ReportListener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(ReportListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ReportListener listener) {
        listeners.remove(listener);
    }

    public void notifyError(Exception exception) {
        for (ReportListener listener : listeners) {
            listener.onError(exception);
        }
    }

}
