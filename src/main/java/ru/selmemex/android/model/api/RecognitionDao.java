package ru.selmemex.android.model.api;

import com.j256.ormlite.dao.CloseableIterator;

/**
 * Both queries match on the local_node_id column, and callers must close any iterator they
 * receive.
 */
public interface RecognitionDao {
    /**
     * Iterates through all recognitions which have no node in db
     */
    CloseableIterator<Recognition> recognitionsWithoutNodes();

    /**
     * Finds Recognition by associated local node id
     */
    Recognition findByLocalNodeId(long localNodeId);
}
