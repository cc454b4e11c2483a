/*
 * Reads and writes the single-row policy_globlist flags, refreshing the policy_globlist cache
 * after a successful update, and counts matching domains in a separate database.
 */
package nxd.dao;

import nxd.data.PolicyGloblistData;
import app.file.Database;
import app.file.StringUtil;
import app.file.DbQuery;

public class PolicyGloblistDao extends FirstDao {

    public PolicyGloblistData selectOne() {
        Database db = DaoUtil.getDbConfig();

        DbQuery q = db.openQuery("select * from policy_globlist");
        PolicyGloblistData data = new PolicyGloblistData();

        data.adRemove = q.getFlag("ad_remove");
        data.blockAds = q.getFlag("block_ads");
        data.blockPhimal = q.getFlag("block_phimal");
        data.blockPorn = q.getFlag("block_porn");

        q.close();
        db.close();
        return data;
    }

    public boolean update(PolicyGloblistData data) {
        String sql = "update policy_globlist set ";
        sql += "ad_remove = ?, block_ads = ?, block_phimal = ?, block_porn = ?";
        // The update has no where clause, so it writes every row of the table.
        boolean affected = DaoUtil.getDbConfig().updateAndClose(sql,
            StringUtil.boolToStr(data.adRemove), data.blockAds, StringUtil.boolToStr(data.blockPhimal), StringUtil.boolToStr(data.blockPorn)
        );
        if (!affected) {
            logger.error("DB error!");
            return false;
        }

        cacheRefresher.refresh("policy_globlist");
        return true;
    }

    public int selectCount() {
        // Uses the connection from getDbJahaslistMaster, not the config database used by the other
        // methods.
        Database db = DaoUtil.getDbJahaslistMaster();

        // Counts rows whose category is one of three fixed codes, compared as strings.
        int ret = db.queryInt("select count(*) from domain_jahas where category = '1' or category = '39' or category = '41'");

        db.close();
        return ret;
    }
}
