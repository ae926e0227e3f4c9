package unnamed;

import com.j256.ormlite.dao.Dao;

import java.util.List;

import ru.selmemex.android.model.api.MetaSign;

/**
 * Sign DAO keyed by Integer id, with slug lookup and a cache that clearCache empties.
 */
public interface MetaSignDao extends Dao<MetaSign, Integer> {
    /**
     * Returns all signs.
     */
    List<MetaSign> findAll();

    /**
     * Return sign by slug.
     */
    MetaSign findBySlug(String slug);

    /**
     * Clears cache.
     */
    void clearCache();
}
