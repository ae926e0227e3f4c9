package unnamed;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A process-wide map from video id to a status string. Listeners are told after every put and
 * clear. The upload task writes it on a background thread while the gallery reads it and adds or
 * removes its listener on the main thread, so both collections are concurrent ones.
 */
public class ResultCache {
    public interface CacheListener {
        void onChanged();
    }

    private static Map<Integer, CacheEntry> entries = new ConcurrentHashMap<>();
    private static final Collection<CacheListener> listeners = new CopyOnWriteArrayList<>();

    public static final String EMPTY = "";

    public static String get(int key){
        CacheEntry entry = entries.get(key);
        if(entry != null){
            // An expired entry is dropped on read and reported as missing.
            if(entry.isExpired()){
                entries.remove(key);
            }
            else{
                return entry.getValue();
            }
        }

        // Returned for missing and expired keys alike, never null.
        return EMPTY;
    }

    public static void put(int key, String value){
        entries.put(key, new CacheEntry(value));

        // Listeners run synchronously on the calling thread, including the upload task's
        // background thread.
        for (CacheListener listener : listeners) {
            if (listener != null) listener.onChanged();
        }
    }

    public static void clear(){
        entries.clear();

        for (CacheListener listener : listeners) {
            if (listener != null) listener.onChanged();
        }
    }

    public static void addListener(CacheListener listener) {
        // Duplicate registrations are ignored, so each listener hears about a change once.
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public static void removeListener(CacheListener listener) {
        if (listeners.contains(listener)) listeners.remove(listener);
    }
}
