/*
 * Base class for the downloaders. It holds a listener list and a SettingsPreferences built from
 * the context, and leaves the cache check and the fetch to subclasses. Subclasses call
 * notifySuccess or notifyFailure from download to pass a result to every registered listener.
 */
package unnamed;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class Downloader<T> {
    /**
     * In meters. Area subclasses use it both as the fetch radius and in the coverage limit.
     */
    protected static final int DEFAULT_RADIUS = 40000;

    /**
     * Copy-on-write, so listeners may be added or removed during a notification without a
     * ConcurrentModificationException.
     */
    private final List<DownloadListener<T>> listeners = new CopyOnWriteArrayList<>();
    protected Context context;
    protected SettingsPreferences preferences;

    protected Downloader(Context context) {
        this.context = context;
        preferences = new SettingsPreferences(context);
    }

    public final void addListener(DownloadListener<T> listener) {
        listeners.add(listener);
    }

    public final void removeListener(DownloadListener listener) {
        listeners.remove(listener);
    }

    protected final void notifySuccess(T data) {
        for (DownloadListener<T> listener: listeners) {
            listener.onSuccess(data);
        }
    }

    protected final void notifyFailure() {
        for (DownloadListener<T> listener: listeners) {
            listener.onFailure();
        }
    }

    public abstract boolean shouldDownload();

    public abstract void download() throws Exception;
}
