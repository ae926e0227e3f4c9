/*
 * ORMLite DAO for Recognition rows keyed by Integer. It answers two queries on the local_node_id
 * column and wraps SQLException in RuntimeException, so callers handle no checked exceptions.
 */
package ru.selmemex.android.model.api;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class RecognitionDaoImpl extends BaseDaoImpl<Recognition, Integer> implements RecognitionDao {
    public RecognitionDaoImpl(ConnectionSource connectionSource, Class<Recognition> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    @Override
    public CloseableIterator<Recognition> recognitionsWithoutNodes() {
        try {
            // The iterator holds an open database cursor, so the caller must close it.
            return queryBuilder().where().isNull("local_node_id").iterator();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Recognition findByLocalNodeId(long localNodeId) {
        try {
            // queryForFirst returns null when no row has this id, or the first matching row when
            // several do.
            return queryBuilder().where().eq("local_node_id", localNodeId).queryForFirst();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
