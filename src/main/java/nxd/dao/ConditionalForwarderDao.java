/*
 * Manages conditional forwarder entries, each pairing a domain with an ip, in the
 * conditional_forwarder table. Inserts and deletes refresh the "conditional_forwarder" cache only
 * when the statement succeeds; otherwise they log the failure and return false. The list is sorted
 * by domain and is not paged.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;

import nxd.data.ConditionalForwarderData;
import app.file.Database;
import app.file.DbQuery;
import app.file.StringUtil;

public class ConditionalForwarderDao extends FirstDao {

	private boolean checkParam(ConditionalForwarderData data) {
		// Only the domain is required; the ip is not checked here.
		if (StringUtil.isEmpty(data.domain)) {
			logger.error("ConditionalForwarderDao.checkParam, Domain missing!");
			return false;
		}
		return true;
	}
	
	public int selectCount() {
		Database db = DaoUtil.getDbConfig();
		String sql = "select count(*) from conditional_forwarder";
		int cnt = db.queryInt(sql);
		db.close();
		return cnt;
	}

	public List<ConditionalForwarderData> selectList() {
		Database db = DaoUtil.getDbConfig();	
		List<ConditionalForwarderData> dlist = new ArrayList<ConditionalForwarderData>();
		String sql = "select * from conditional_forwarder order by domain";
		DbQuery rs = db.query(sql);
		while (rs.next()) {
			ConditionalForwarderData data = new ConditionalForwarderData();
			data.id = rs.getInt("id");
			data.domain = rs.getString("domain");
			data.ip = rs.getString("ip");
			dlist.add(data);
		}
		rs.close();
		db.close();
		return dlist;
	}

	public boolean delete(int id) {
		boolean success = DaoUtil.getDbConfig().updateAndClose("delete from conditional_forwarder where id = ?", id);
		if (success) {
			cacheRefresher.refresh("conditional_forwarder");
			return true;
		}
		logger.error("DB error!");
		return false;
	}

	public boolean insert(ConditionalForwarderData data) {
		data.sanitize();
		// checkParam runs after sanitize, so a domain that sanitizing leaves empty is rejected.
		if (!checkParam(data)) return false;
		boolean success = DaoUtil.getDbConfig().updateAndClose("insert into conditional_forwarder(domain, ip) values(?, ?)"
			, data.domain, data.ip);
		if (success) {
			cacheRefresher.refresh("conditional_forwarder");
			return true;
		}
		logger.error("DB error!");
		return false;
	}

}
