/*
 * ORMLite DAO for Recognition rows that finds those whose local_node_id is null or equal to a
 * given node id. SQL errors are rethrown as unchecked exceptions.
 */
package unnamed;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import ru.selmemex.android.model.api.Recognition;

public class RecognitionDaoImpl extends BaseDaoImpl<Recognition, Integer> implements RecognitionDao {
    public RecognitionDaoImpl(ConnectionSource connectionSource, Class<Recognition> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    @Override
    public CloseableIterator<Recognition> iterateUnlinked() {
        try {
            // The iterator holds a database cursor until the caller closes it or reads it to the
            // end.
            return queryBuilder().where().isNull("local_node_id").iterator();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Recognition  findByLocalNodeId(long nodeId) {
        try {
            // Returns null when no row matches; when several match, the database decides which
            // comes first.
            return queryBuilder().where().eq("local_node_id", nodeId).queryForFirst();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
