package unnamed;

import com.j256.ormlite.dao.CloseableIterator;

import ru.selmemex.android.model.api.Recognition;

/**
 * Recognition lookups by their link to a local node; a null local_node_id means unlinked.
 */
public interface RecognitionDao {
    /**
     * Finds all unlinked recognitions.
     * @return Closeable iterator of recognitions.
     */
    CloseableIterator<Recognition> iterateUnlinked();

    /**
     * Returns the first matching recognition, or null when none matches.
     */
    Recognition findByLocalNodeId(long nodeId);
}
