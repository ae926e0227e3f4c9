/*
 * ORMLite DAO contract for RegionRules rows, adding a lookup of the stored rules.
 */
package unnamed;

import com.j256.ormlite.dao.Dao;

import ru.selmemex.android.model.api.RegionRules;

public interface RegionRulesDao extends Dao<RegionRules, Integer> {
    /**
     * Return stored rules
     */
    RegionRules findRules();
}
