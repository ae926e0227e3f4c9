/*
 * ORMLite DAO for MetaSign rows that reads the whole table or finds a sign by its slug column.
 * Slug results are kept in a static map shared by every instance until clearCache empties it.
 */
package unnamed;

import com.google.inject.Inject;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import ru.selmemex.android.model.api.MetaSign;

public class MetaSignDaoImpl extends BaseDaoImpl<MetaSign, Integer> implements MetaSignDao {
    /**
     * Entries are never refreshed when rows change; only clearCache empties the map.
     */
    private static HashMap<String, MetaSign> metaSignCache = new HashMap<>();

    @Inject
    public MetaSignDaoImpl(ConnectionSource connectionSource, Class<MetaSign> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    @Override
    public List<MetaSign> findAll() {
        try {
            return queryBuilder().query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return Collections.emptyList();
    }

    @Override
    public MetaSign findBySlug(String slug) {
        // A slug with no row caches null, and containsKey rather than get is what stops that slug
        // being queried again. On a SQLException nothing is cached, so this call returns null and
        // the next call queries again.
        if (!metaSignCache.containsKey(slug)) {
            try {
                MetaSign sign = queryBuilder().where().eq("slug", slug).queryForFirst();
                metaSignCache.put(slug, sign);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return metaSignCache.get(slug);
    }

    @Override
    public void clearCache() {
        metaSignCache.clear();
    }
}
