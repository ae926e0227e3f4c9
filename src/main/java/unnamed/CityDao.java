/*
 * ORMLite DAO contract for City rows keyed by Integer id, adding a read of the whole table.
 */
package unnamed;

import com.j256.ormlite.dao.Dao;

import java.util.List;

import ru.selmemex.android.model.api.City;

public interface CityDao extends Dao<City, Integer> {
    /**
     * Return all cities
     */
    List<City> findAll();
}
