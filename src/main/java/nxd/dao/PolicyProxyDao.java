/*
 * Loads and saves the single-row policy_proxy settings. selectOne reads the flags through getFlag
 * and the text and TTL columns directly. update sanitizes, binds the flags through boolToStr,
 * writes all seven columns with no where clause, then refreshes the policy_proxy cache.
 */
package nxd.dao;

import nxd.data.PolicyProxyData;
import app.file.Database;
import app.file.StringUtil;
import app.file.DbQuery;

public class PolicyProxyDao extends FirstDao {

    public PolicyProxyData selectOne() {
        Database db = DaoUtil.getDbConfig();
        DbQuery q = db.openQuery("select * from policy_proxy");
        PolicyProxyData data = new PolicyProxyData();

        data.enableProxy = q.getFlag("enable_proxy");
        data.blockHttps = q.getFlag("block_https");
        data.blockIpHost = q.getFlag("block_ip_host");
        data.blockOtherBrowser = q.getFlag("block_other_browser");
        data.blockedKeyword = q.getString("blocked_keyword");
        data.ieProxyBypass = q.getString("ie_proxy_bypass");
        data.cacheTtl = q.getInt("cache_ttl");

        q.close();
        db.close();
        return data;
    }

    public boolean update(PolicyProxyData data) {
        data.sanitize();

        // A false result from updateAndClose is logged and returned before any cache refresh, so a
        // failed write leaves the cache untouched.
        boolean ok = DaoUtil.getDbConfig().updateAndClose(
            "update policy_proxy set enable_proxy = ?, block_https = ?"
            + ", block_ip_host = ?, block_other_browser = ?, blocked_keyword = ?, ie_proxy_bypass = ?, cache_ttl = ?",
            StringUtil.boolToStr(data.enableProxy), StringUtil.boolToStr(data.blockHttps),
            StringUtil.boolToStr(data.blockIpHost), StringUtil.boolToStr(data.blockOtherBrowser), data.blockedKeyword, data.ieProxyBypass, data.cacheTtl
        );

        if (!ok) {
            logger.error("DB error!");
            return false;
        }

        cacheRefresher.refresh("policy_proxy");
        return true;
    }
}
