/*
 * Reads and writes the single bypass setting held in common_bypass: two flags and a domain. The
 * flags are read with getFlag and written with StringUtil.toDbValue.
 */
package nxd.dao;

import nxd.data.CommonBypassData;
import app.file.Database;
import app.file.DbQuery;
import app.file.StringUtil;

public class CommonBypassDao extends FirstDao {

	public CommonBypassData selectOne() {
		Database db = DaoUtil.getDbConfig();
		DbQuery rs = db.openQuery("select * from common_bypass");
		CommonBypassData data = new CommonBypassData();
		data.bypassAuth = rs.getFlag("bypass_auth");
		data.bypassFilter = rs.getFlag("bypass_filter");
		data.domain = rs.getString("domain");
		rs.close();
		db.close();
		return data;
	}

	public boolean update(CommonBypassData data) {
		data.sanitize();
		// With no where clause, every row of common_bypass gets these values. The cache is
		// refreshed only if the write succeeded.
		boolean success = DaoUtil.getDbConfig().updateAndClose("update common_bypass set bypass_auth = ?, bypass_filter = ?, domain = ?"
				, StringUtil.toDbValue(data.bypassAuth)
				, StringUtil.toDbValue(data.bypassFilter)
				, data.domain
				);
		if (success) {
			cacheRefresher.refresh("common_bypass");
			return true;
		}
		logger.error("DB error!");
		return false;
	}

}
