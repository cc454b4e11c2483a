/*
 * Manages non-system rows of the whitelist table: keyword search, count, paged listing, lookup,
 * insert, update and delete. addKw fills the inherited searchOption once, and getWhereClause turns
 * it into SQL shared by selectCount and selectList, so both use the same filter. Rows flagged as
 * system entries are hidden from listing and counting, and delete refuses them. Each successful
 * write ends with a "whitelist" cache refresh.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;

import nxd.data.WhitelistData;
import app.file.Database;
import app.file.DbQuery;
import app.file.LibNet;
import app.file.StringUtil;

public class WhitelistDomainDao extends FirstDao{
	public void addKw(String keyword) {
		// Search conditions are set only once per DAO; while any are present, later keywords are
		// ignored.
		if(searchOption.size() > 0) {
			return;
		}
		searchOption.addKw("domain", keyword, SearchOption.LIKE);
		searchOption.addKw("description", keyword, SearchOption.LIKE);
	}
	
	private String getWhereClause() {
		// The domain and description conditions are joined with OR, so a keyword matching either
		// column selects the row.
		String clause = searchOption.toSql(SearchOption.OR);
		
		if(StringUtil.isEmpty(clause)) {
			// system domain db is always excluded from the list
			return " where system_flag = 'FALSE'";
		}
		else {
			// The parentheses keep the OR'ed conditions under the system_flag test, giving
			// system_flag = 'FALSE' and (domain match or description match).
			return " where system_flag = 'FALSE' and (" + clause + ")";
		}
	}
	
	public int selectCount() {
		String where = getWhereClause();
		
		Database db = DaoUtil.getDbConfig();
		int cnt = db.queryInt("select count(*) from whitelist" + where);
		db.close();
		
		return cnt;
	}
	
	/*
	 * return true if the whitelist is a system entry
	 */
	private boolean isSystemEntry(int id) {
		Database db = DaoUtil.getDbConfig();
		int found = db.queryInt("select count(*) from whitelist where id = ? and system_flag = 'TRUE'", new Object[]{id});
		db.close();
		return found > 0;
	}
	/**
	 * Steps run in order: system-entry check, row delete, orphan cleanup, cache refresh; a failure
	 * at any step returns false and skips the refresh.
	 */
	public boolean delete(int id) {
		// can't delete a system entry
		if(isSystemEntry(id)) {
			logger.error("WDDd, You can't delete a system data!");
			return false;
		}
		
		if(!DaoUtil.getDbConfig().updateAndClose("delete from whitelist where id = ?", new Object[]{id})) {
			logger.error("DB error!");
			return false;
		}
		if(!DaoUtil.deleteOrphan()) {
			logger.error("DB error!");
			return false;
		}
		cacheRefresher.refresh("whitelist");
		return true;
	}

	/**
	 * Maps the current result row; flag columns are converted by StringUtil.toBoolean, and the
	 * applied-policy map is fetched with false for domain entries.
	 */
	public WhitelistData fillData(DbQuery rs) {
		WhitelistData data = new WhitelistData();
		
		data.id = rs.getInt("id");
		data.domain = rs.getString("domain");
		data.description = rs.getString("description");
		data.bypassAuth = StringUtil.toBoolean(rs.getString("bypass_auth"));
		data.bypassFilter = StringUtil.toBoolean(rs.getString("bypass_filter"));
		data.bypassLog = StringUtil.toBoolean(rs.getString("bypass_log"));
		data.adminBlock = StringUtil.toBoolean(rs.getString("admin_block"));
		data.dropPacket = StringUtil.toBoolean(rs.getString("drop_packet"));
		data.appliedPolicyMap = DaoUtil.getAppliedPolicyMap(data.id, false);
		
		return data;
	}

	public List<WhitelistData> selectList() {
		String where = getWhereClause();
		
		// compute offset IDs for the current page being selected
		int offset = StringUtil.getOffset(limit, page);
		
		// retrieve the data from the connected DB
		List<WhitelistData> list = new ArrayList<>();
		Database db;
		String sql;
		
		db = DaoUtil.getDbConfig();
		sql = "select * from whitelist" + where;
		// Ordering by lowercased domain and then id keeps pages stable and case-insensitive;
		// "limit offset, count" takes limit rows starting at offset.
		sql += String.format(" order by lower(domain), id limit %s, %s", offset, limit);
		// The result set is closed by try-with-resources and the connection in finally, even when
		// fillData throws.
		try(DbQuery rs = db.query(sql)) {
			while(rs.next()) {
				list.add(fillData(rs));
			}
		}
		finally {
			if(db != null) {
				db.close();
			}
		}
		
		return list;
	}
	
	private boolean validateDomain(WhitelistData d) {
		if(!LibNet.isValidWhitelistDomain(d.domain)) {
			logger.error("WDDcP, Invalid domain!");
			return false;
		}
		return true;
	}
		
	public boolean insert(WhitelistData d) {
		d.sanitize();
		if(!validateDomain(d)) {
			return false;
		}
		
		Database db;
		String sql;
		boolean r;
		
		db = DaoUtil.getDbConfig();
		sql = "insert into whitelist(domain, description, bypass_auth, bypass_filter, bypass_log, admin_block, drop_packet)"
			+ " values(?, ?, ?, ?, ?, ?, ?)";
		// Boolean options are stored as flags from StringUtil.toFlag, the form fillData converts
		// back with toBoolean.
		r = db.updateAndClose(sql,
				new Object[]{d.domain, d.description, StringUtil.toFlag(d.bypassAuth), StringUtil.toFlag(d.bypassFilter), StringUtil.toFlag(d.bypassLog), StringUtil.toFlag(d.adminBlock), StringUtil.toFlag(d.dropPacket)}
		);
		if(!r) {
			logger.error("DB error!");
			return false;
		}
		cacheRefresher.refresh("whitelist");
		return true;
	}

	/**
	 * Returns null when openQuery yields no result set; otherwise builds the entry from it.
	 */
	private WhitelistData queryOne(String sql, Object[] binds) {
		Database db = DaoUtil.getDbConfig();
		DbQuery rs = db.openQuery(sql, binds);
		if(rs == null) {
			db.close();
			return null;
		}

		WhitelistData d = fillData(rs);
		
		rs.close();
		db.close();
		return d;
	}
	
	public WhitelistData selectOne(int id) {
		return queryOne("select * from whitelist where id = ?", new Object[]{id});
	}
	public WhitelistData selectOneByDomain(String domain) {
		return queryOne("select * from whitelist where domain = ?", new Object[]{domain});
	}

	public boolean hasDomainAlready(String domain) {
		// An exact domain match counts as existing, including system entries, since
		// selectOneByDomain has no system_flag filter.
		return (null != selectOneByDomain(domain));
	}
	
	/**
	 * The domain is not rewritten and not validated here; only description, flags and policy links
	 * change. Links are replaced by deleting every wh_policy row for the id and inserting one per
	 * listed policy. Any exception returns false without a refresh, and the connection is closed
	 * in finally.
	 */
	public boolean update(WhitelistData d) {
		d.sanitize();
		
		Database db;
		String sql;
		
		db = DaoUtil.getDbConfig();
		
		try {
			sql = "update whitelist set description = ?, bypass_auth = ?, bypass_filter = ?, bypass_log = ?, admin_block = ?, drop_packet = ? where id = ?";
			db.updateOrFail(sql, 
					new Object[]{d.description, StringUtil.toFlag(d.bypassAuth), StringUtil.toFlag(d.bypassFilter), StringUtil.toFlag(d.bypassLog), StringUtil.toFlag(d.adminBlock), StringUtil.toFlag(d.dropPacket), d.id}
			);
			
			// reset the applied policy map			
			db.updateOrFail("delete from wh_policy where wh_id = ?", new Object[]{d.id});
			// A null array leaves the entry with no policy links, since the old ones were already
			// deleted.
			if(d.appliedPolicyArr != null) {
				for(String policyId : d.appliedPolicyArr) {
					db.updateOrFail(
							"insert into wh_policy(wh_id, policy_id) values(?, ?)",
							new Object[]{d.id, policyId}
					);
				}
			}
		}
		catch(Exception e) {
			logger.error("DB error!");
			return false;
		}
		finally {
			db.close();			
		}

		cacheRefresher.refresh("whitelist");
		return true;
	}
}
