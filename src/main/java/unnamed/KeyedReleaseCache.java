package unnamed;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Groups entries by key; when more than MAX_ENTRIES keys are held, the oldest group is removed and its images released.
 */
@Singleton
public class KeyedReleaseCache {
    /**
     * Eviction runs only when a new distinct key makes the map hold 11 keys; adding to an existing
     * key never evicts.
     */
    private static final int MAX_ENTRIES = 10;
    private HashMap<Integer, List<ImageCropInfo>> entriesByKey = new LinkedHashMap<>();

    @Inject
    public KeyedReleaseCache() {
    }

    public void put(int key, ImageCropInfo entry) {
        synchronized (this) {
            if (!entriesByKey.containsKey(key)) {
                entriesByKey.put(key, new ArrayList<ImageCropInfo>());
            }
            entriesByKey.get(key).add(entry);

            if (entriesByKey.size() > MAX_ENTRIES) {
                // The map keeps insertion order, so the first key is the oldest group, never the
                // one just added.
                int firstKey = entriesByKey.keySet().iterator().next();
                List<ImageCropInfo> toRelease = entriesByKey.get(firstKey);
                entriesByKey.remove(firstKey);

                for (ImageCropInfo info : toRelease) {
                    info.getImage().release();
                }
            }
        }
    }

    private boolean hasEntries(int key) {
        return entriesByKey.containsKey(key);
    }

    /**
     * Returns the list held in the map itself, not a copy. An unknown key gives a new empty list
     * that is not stored.
     */
    public List<ImageCropInfo> get(int key) {
        synchronized (this) {
            if (hasEntries(key)) {
                return entriesByKey.get(key);
            }

            return new ArrayList<>();
        }
    }
}
