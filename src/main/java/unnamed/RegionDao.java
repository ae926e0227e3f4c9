/*
 * ORMLite DAO contract for Region rows keyed by Integer id, adding a read of the whole table.
 */
package unnamed;

import com.j256.ormlite.dao.Dao;

import java.util.List;

import ru.selmemex.android.model.api.Region;

public interface RegionDao extends Dao<Region, Integer> {
    /**
     * Return all regions.
     */
    List<Region> findAll();
}
