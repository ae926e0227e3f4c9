/*
 * Region DAO built on ORMLite's base DAO, with the connection source and entity class supplied by
 * Guice injection or by the ORM helper's lookup.
 */
package unnamed;

import com.google.inject.Inject;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import ru.selmemex.android.model.api.Region;

public class RegionDaoImpl extends BaseDaoImpl<Region, Integer> implements RegionDao {
    @Inject
    public RegionDaoImpl(ConnectionSource connectionSource, Class<Region> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Return all regions
     */
    @Override
    public List<Region> findAll() {
        try {
            // An unfiltered query builder selects every row. A SQLException is printed and
            // swallowed, so the caller gets an immutable empty list and cannot tell a failure from
            // an empty table.
            return queryBuilder().query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return Collections.emptyList();
    }
}
