/*
 * Reads and writes the one access_control settings row. The allowed, blocked and bypass-all DNS
 * lists are stored comma-separated and returned space-separated. update writes every row and then
 * refreshes the access_control cache.
 */
package nxd.dao;

import nxd.data.AccessControlData;
import app.file.Database;
import app.file.DbQuery;

public class AccessControlDao extends FirstDao {
	// constructor
	public AccessControlDao() {
	}
	public AccessControlData selectOne() {
		String sql = "select * from access_control";
		AccessControlData data = new AccessControlData();
		try(Database dbConfig = DaoUtil.getDbConfig()) {
			try(DbQuery rs = dbConfig.openQuery(sql)) {
				data.dnsAllowed = rs.getString("dns_allowed").replaceAll(",", " ");
				data.dnsBlocked = rs.getString("dns_blocked").replaceAll(",", " ");
				data.bypassAll = rs.getString("bypass_all").replaceAll(",", " ");
			}
		} catch(Exception e) {
			// Errors are swallowed, such as a null column reaching replaceAll; fields not yet set
			// keep their defaults.
			;
		}
		return data;
	}
	public boolean update(AccessControlData data) {
		data.sanitize();
		Database dbConfig = DaoUtil.getDbConfig();
		String sql = "update access_control set dns_allowed = ?, dns_blocked = ?, bypass_all = ?";
		if(!dbConfig.updateAndClose(sql, data.dnsAllowed, data.dnsBlocked, data.bypassAll)) {
			logger.error("DB error!");
			return false;
		}
		cacheRefresher.refresh("access_control");
		return true;
	}
}
