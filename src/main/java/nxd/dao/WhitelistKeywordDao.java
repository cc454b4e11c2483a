/*
 * Manages the whitelist_kw table of keyword entries: search, count, paged listing, lookup, insert,
 * update and delete. addKw stores search conditions in the inherited searchOption, and
 * getWhereClause turns them into SQL for both selectCount and selectList. Entries carry the same
 * bypass and block flags as domain entries plus policy links in whkw_policy. Each successful write
 * refreshes the "whitelist_kw" cache.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;

import nxd.data.WhitelistData;
import app.file.Database;
import app.file.DbQuery;
import app.file.StringUtil;

public class WhitelistKeywordDao extends FirstDao{
	public void addKw(String keyword) {
		// Only the first keyword given to this DAO takes effect; later calls return while
		// conditions exist.
		if(searchOption.size() > 0) {
			return;
		}
		searchOption.addKw("keyword", keyword, SearchOption.LIKE);
		searchOption.addKw("description", keyword, SearchOption.LIKE);
	}
	
	private String getWhereClause() {
		String clause = searchOption.toSql(SearchOption.OR);
		
		if(StringUtil.isEmpty(clause)) {
			return "";
		}
		else {
			// With no system-entry filter the OR'ed keyword and description conditions can stand
			// alone, so no parentheses are needed.
			return " where " + clause;
		}
	}
	
	public int selectCount() {
		String where = getWhereClause();
		
		Database db = DaoUtil.getDbConfig();
		int cnt = db.queryInt("select count(*) from whitelist_kw" + where);
		db.close();
		
		return cnt;
	}

	/**
	 * No system-entry check applies here; the row is deleted, orphans cleaned, then the cache
	 * refreshed, stopping with false at the first failure.
	 */
	public boolean delete(int id) {
		if(!DaoUtil.getDbConfig().updateAndClose("delete from whitelist_kw where id = ?", new Object[]{id})) {
			logger.error("DB error!");
			return false;
		}
		if(!DaoUtil.deleteOrphan()) {
			logger.error("DB error!");
			return false;
		}
		cacheRefresher.refresh("whitelist_kw");
		return true;
	}

	public WhitelistData fillData(DbQuery rs) {
		WhitelistData data = new WhitelistData();
		
		data.id = rs.getInt("id");
		data.keyword = rs.getString("keyword");
		data.description = rs.getString("description");
		data.bypassAuth = StringUtil.toBoolean(rs.getString("bypass_auth"));
		data.bypassFilter = StringUtil.toBoolean(rs.getString("bypass_filter"));
		data.bypassLog = StringUtil.toBoolean(rs.getString("bypass_log"));
		data.adminBlock = StringUtil.toBoolean(rs.getString("admin_block"));
		data.dropPacket = StringUtil.toBoolean(rs.getString("drop_packet"));
		// Passing true fetches the policy map for a keyword entry rather than a domain entry.
		data.appliedPolicyMap = DaoUtil.getAppliedPolicyMap(data.id, true);
		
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
		sql = "select * from whitelist_kw" + where;
		// Sorted by lowercased keyword and then id so equal keywords keep a fixed order across
		// pages; offset and limit select one page.
		sql += String.format(" order by lower(keyword), id limit %s, %s", offset, limit);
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
	
	private boolean validateKeyword(WhitelistData d) {
		// A keyword is rejected when empty or containing any whitespace, so "foo bar" fails while
		// "foobar" passes.
		if (StringUtil.isEmpty(d.keyword) || d.keyword.matches(".*\\s+.*")) {
			logger.error("WKDcP, Invalid keyword!");
			return false;
		}
		return true;
	}
		
	public boolean insert(WhitelistData d) {
		d.sanitize();
		if(!validateKeyword(d)) {
			return false;
		}

		String sql = "insert into whitelist_kw(keyword, description, bypass_auth, bypass_filter, bypass_log, admin_block, drop_packet)"
				+ " values(?, ?, ?, ?, ?, ?, ?)";
		if(!DaoUtil.getDbConfig().updateAndClose(sql,
				new Object[] { d.keyword, d.description, StringUtil.toFlag(d.bypassAuth), StringUtil.toFlag(d.bypassFilter),
						StringUtil.toFlag(d.bypassLog), StringUtil.toFlag(d.adminBlock), StringUtil.toFlag(d.dropPacket) }
		)) {
			logger.error("DB error!");
			return false;
		}

		cacheRefresher.refresh("whitelist_kw");
		return true;
	}
	
	/**
	 * Yields null when openQuery returns no result set, which hasKeywordAlready treats as not
	 * found.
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
		return queryOne("select * from whitelist_kw where id = ?", new Object[]{id});
	}
	public WhitelistData selectOneByKeyword(String keyword) {
		return queryOne("select * from whitelist_kw where keyword = ?", new Object[]{keyword});
	}

	public boolean hasKeywordAlready(String keyword) {
		return (null != selectOneByKeyword(keyword));
	}
	
	/**
	 * The keyword itself is not changed. Description and flags are rewritten, and whkw_policy rows
	 * are deleted and reinserted from appliedPolicyArr. Any failing statement throws, returns
	 * false and skips the refresh, while finally still closes the connection.
	 */
	public boolean update(WhitelistData d) {
		d.sanitize();
		
		Database db = DaoUtil.getDbConfig();
		try {
			String sql = "update whitelist_kw set description = ?, bypass_auth = ?, bypass_filter = ?, bypass_log = ?, admin_block = ?, drop_packet = ? where id = ?";
			db.updateOrFail(sql, new Object[]{
				d.description, StringUtil.toFlag(d.bypassAuth), StringUtil.toFlag(d.bypassFilter), StringUtil.toFlag(d.bypassLog), StringUtil.toFlag(d.adminBlock), StringUtil.toFlag(d.dropPacket), d.id
			});
			
			// reset the applied policy map			
			db.updateOrFail("delete from whkw_policy where whkw_id = ?", new Object[]{d.id});
			// With a null array the entry ends with no policy links.
			if(d.appliedPolicyArr != null) {
				for(String policyId : d.appliedPolicyArr) {
					db.updateOrFail(
						"insert into whkw_policy(whkw_id, policy_id) values(?, ?)",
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

		cacheRefresher.refresh("whitelist_kw");
		return true;
	}
}
