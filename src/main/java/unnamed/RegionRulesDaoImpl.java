/*
 * RegionRules DAO on ORMLite's base DAO that returns the first stored row as the current rules.
 */
package unnamed;

import com.google.inject.Inject;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import ru.selmemex.android.model.api.RegionRules;

public class RegionRulesDaoImpl extends BaseDaoImpl<RegionRules, Integer> implements RegionRulesDao {
    @Inject
    public RegionRulesDaoImpl(ConnectionSource connectionSource, Class<RegionRules> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Return the first stored rules, or empty rules when none are stored
     */
    @Override
    public RegionRules findRules() {
        try {
            // queryForFirst gives null on an empty table. Both that case and a SQLException return
            // a newly built empty RegionRules, so callers never receive null.
            RegionRules rules = queryBuilder().queryForFirst();
            if (rules == null) {
                rules = new RegionRules();
            }
            return rules;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new RegionRules();
    }
}
