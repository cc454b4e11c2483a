/*
 * Manages temporary whitelist entries in whitelist_temp, each holding a domain, description, user
 * name, type, creation time and TTL. addKw builds an OR search over domain, description and user
 * name that selectCount and selectList both use. Inserts are refused when the category system is a
 * global list and when the domain fails LibNet's whitelist check. Each successful insert or delete
 * refreshes the "whitelist_temp" cache.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;

import nxd.data.WhitelistTempData;
import app.file.Database;
import app.file.DateUtil;
import app.file.DbQuery;
import app.file.LibNet;
import app.file.StringUtil;

public class WhitelistTempDao extends FirstDao{
	public void addKw(String keyword) {
		// Conditions are added once; further keywords are ignored while any remain.
		if(searchOption.size() > 0) {
			return;
		}
		searchOption.addKw("domain", keyword, SearchOption.LIKE);
		searchOption.addKw("description", keyword, SearchOption.LIKE);
		searchOption.addKw("uname", keyword, SearchOption.LIKE);
	}
	
	private String getWhereClause() {
		String clause = searchOption.toSql(SearchOption.OR);
		
		if(StringUtil.isEmpty(clause)) {
			return "";
		}
		else {
			return " where (" + clause + ")";
		}
	}
	
	public int selectCount() {
		String where = getWhereClause();
		
		Database db = DaoUtil.getDbConfig();
		int cnt = db.queryInt("select count(*) from whitelist_temp" + where);
		db.close();
		
		return cnt;
	}

	public boolean delete(int id) {
		if(!DaoUtil.getDbConfig().updateAndClose("delete from whitelist_temp where id = ?", new Object[]{id})) {
			logger.error("DB error!");
			return false;
		}
		if(!DaoUtil.deleteOrphan()) {
			logger.error("DB error!");
			return false;
		}
		cacheRefresher.refresh("whitelist_temp");
		return true;
	}

	/**
	 * Unlike the other whitelist DAOs, no applied-policy map is loaded for temporary entries.
	 */
	public WhitelistTempData fillData(DbQuery rs) {
		WhitelistTempData data = new WhitelistTempData();
		
		data.id = rs.getInt("id");
		data.domain = rs.getString("domain");
		data.description = rs.getString("description");
		data.uname = rs.getString("uname");
		data.type = rs.getInt("type");
		data.ctime = rs.getInt("ctime");
		data.ttl = rs.getInt("ttl");
		
		return data;
	}

	public List<WhitelistTempData> selectList() {
		String where = getWhereClause();
		
		// compute offset IDs for the current page being selected
		int offset = StringUtil.getOffset(limit, page);
		
		// retrieve the data from the connected DB
		List<WhitelistTempData> list = new ArrayList<>();
		Database db;
		String sql;
		
		db = DaoUtil.getDbConfig();
		sql = "select * from whitelist_temp" + where;
		// Pages are ordered by lowercased domain then id, taking limit rows from the computed
		// offset.
		sql += String.format(" order by lower(domain), id limit %s, %s", offset, limit);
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
	
	private boolean validateDomain(WhitelistTempData d) {
		if(!LibNet.isValidWhitelistDomain(d.domain)) {
			logger.error("WhitelistUserDao.checkParam, Invalid domain!");
			return false;
		}
		return true;
	}


	/**
	 * Sanitizing comes before both checks, and the global-list check comes before domain
	 * validation, so the domain is never checked when a global list is active.
	 */
	public boolean insert(WhitelistTempData d) {
		d.sanitize();
		
		// A new CategorySystemDao is created on every insert to read the current setting.
		if((new CategorySystemDao()).isGloblist()) {
			logger.error("WhitelistUserDao.insert, Globlist doesn't support temporary whitelist!");
			return false;
		}
		if(!validateDomain(d)) {
			return false;
		}
		
		String sql = "insert into whitelist_temp(domain, description, uname, type, ctime, ttl)"
				+ " values(?, ?, ?, ?, ?, ?)";
		// The creation time is taken from DateUtil.now() at insert, so any ctime already set on
		// the input is not stored.
		if (!DaoUtil.getDbConfig().updateAndClose(sql,
			new Object[] { d.domain, d.description, d.uname, d.type, DateUtil.now(), d.ttl }
		)) {
			logger.error("DB error!");
			return false;
		}

		cacheRefresher.refresh("whitelist_temp");
		return true;
	}
}
