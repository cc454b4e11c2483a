/*
 * Loads and saves the single-row settings in the policy_cxblock table. selectOne maps the row to a
 * PolicyCxBlockData. update writes every column back with no where clause, so it applies to all
 * rows of the table, and a successful write triggers a refresh of the policy_cxblock cache.
 */
package nxd.dao;

import nxd.data.PolicyCxBlockData;
import app.file.Database;
import app.file.StringUtil;
import app.file.DbQuery;

public class PolicyCxBlockDao extends FirstDao {

    public PolicyCxBlockData selectOne() {
        Database db = DaoUtil.getDbConfig();
        DbQuery query = db.openQuery("select * from policy_cxblock");
        PolicyCxBlockData data = new PolicyCxBlockData();

        data.enableFilter = query.getFlag("enable_filter");
        data.cacheTtl = query.getInt("cache_ttl");
        data.blockedKeyword = query.getString("blocked_keyword");

        query.close();
        db.close();
        return data;
    }

    public boolean update(PolicyCxBlockData data) {
        // Sanitizing runs before the values are bound, so the stored row holds the cleaned values.
        data.sanitize();

        boolean ok = DaoUtil.getDbConfig().updateAndClose(
            "update policy_cxblock set enable_filter = ?, cache_ttl = ?, blocked_keyword = ?",
            StringUtil.boolToStr(data.enableFilter), data.cacheTtl, data.blockedKeyword
        );
        if (!ok) {
            logger.error("DB error!");
            return false;
        }

        cacheRefresher.refresh("policy_cxblock");
        return true;
    }
}
