/*
 * Loads and saves the single-row policy_nxproxy settings, and can regenerate the auto-switch
 * hostname on its own. Both writes update the row with no where clause. On success they refresh
 * the policy_nxproxy cache; on failure they log and return false.
 */
package nxd.dao;

import nxd.data.PolicyNxProxyData;
import app.file.Database;
import app.file.StringUtil;
import app.file.DbQuery;
import app.policy.AutoSwitchConfig;

public class PolicyNxProxyDao extends FirstDao {

    /**
     * Reads the single policy_nxproxy row. The flags come from getFlag and the other columns
     * are plain strings.
     */
    public PolicyNxProxyData selectOne() {
        Database db = DaoUtil.getDbConfig();
        // The result is read as the current row with no next call, so this relies on openQuery
        // positioning on the first row.
        DbQuery q = db.openQuery("select * from policy_nxproxy");

        PolicyNxProxyData data = new PolicyNxProxyData();

        data.enableFilter = q.getFlag("enable_filter");
        data.localDns = q.getString("local_dns");
        data.localDomain = q.getString("local_domain");
        data.autoSwitchDomain = q.getString("auto_switch_domain");
        data.useAutoSwitch = q.getFlag("use_auto_switch");
        data.enableAndroid = q.getFlag("enable_android");
        data.bypassedPackages = q.getString("bypassed_packages");

        q.close();
        db.close();
        return data;
    }

    public boolean update(PolicyNxProxyData data) {
        // Sanitizing comes before binding, so the stored strings are the cleaned ones. The flags
        // are bound through boolToStr.
        data.sanitize();

        Database db = DaoUtil.getDbConfig();

        String sql = "update policy_nxproxy set enable_filter = ?";
        sql += ", local_dns = ?, local_domain = ?, auto_switch_domain = ?, use_auto_switch = ?";
        sql += ", enable_android = ?, bypassed_packages = ?";
        boolean affected = db.updateAndClose(sql,
                StringUtil.boolToStr(data.enableFilter),
                data.localDns, data.localDomain, data.autoSwitchDomain, StringUtil.boolToStr(data.useAutoSwitch),
                StringUtil.boolToStr(data.enableAndroid), data.bypassedPackages
        );
        if (!affected) {
            logger.error("DB error!");
            return false;
        }

        cacheRefresher.refresh("policy_nxproxy");
        return true;
    }

    public boolean newAutoSwitchDomain() {
        Database db = DaoUtil.getDbConfig();

        // Only auto_switch_domain changes, taking a new value from
        // AutoSwitchConfig.generateHostname. The other columns keep their values, so this can run
        // without reading the row first.
        boolean affected = db.updateAndClose("update policy_nxproxy set auto_switch_domain = ?", AutoSwitchConfig.generateHostname());
        if (!affected) {
            logger.error("DB error!");
            return false;
        }

        cacheRefresher.refresh("policy_nxproxy");
        return true;
    }
}
