/*
 * Logs admin actions to admin_activity and serves paged, filtered searches over them. The caller
 * sets the public search fields, then calls selectCount and selectList. Both build their WHERE
 * clause through initSearch, which fills the inherited searchOption only once. If the time range
 * is incomplete, the search covers the last 30 days through one minute ahead. insert requires all
 * four text fields before writing.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;

import nxd.data.AdminActivityData;
import app.file.Database;
import app.file.DateUtil;
import app.file.DbQuery;
import app.file.StringUtil;
import app.maintenance.DateFormats;

public class AdminActivityDao extends FirstDao {
	public String stime = "";
	public String etime = "";
	public String uname = "";
	public String cltIp = "";
	public String upage = "";
	public String action = "";
	//constructor
	public AdminActivityDao() {
	}
	public String getStime() {
		String stime = this.stime;
		// Values with no "/" are converted by DateFormats.toMinuteString; values that already
		// contain "/" come back unchanged.
		if(!StringUtil.isEmpty(this.stime) && !this.stime.contains("/")) {
			stime = DateFormats.toMinuteString(this.stime);
		}
		return stime;
	}
	public String getEtime() {
		String etime = this.etime;
		if(!StringUtil.isEmpty(this.etime) && !this.etime.contains("/")) {
			etime = DateFormats.toMinuteString(this.etime);
		}
		return etime;
	}
	public void initSearch() {
		// Returns early once the search conditions exist, so calling selectCount then selectList
		// neither reconverts the times nor adds duplicate conditions.
		if(this.searchOption.size() > 0) {
			return;
		}
		stime = DateFormats.toDbMinute(stime);
		etime = DateFormats.toDbMinute(etime);
		// Strips every non-digit after conversion, so both bounds compare as plain digit strings.
		stime = stime.replaceAll("\\D", "");
		etime = etime.replaceAll("\\D", "");
		// Both bounds are needed; if either is empty, both are replaced.
		if(!StringUtil.isEmpty(stime) && !StringUtil.isEmpty(etime)) {
			//do nothing
		} else {  //default to view latest 30 days
			// The offsets are in seconds: -60*60*24*30 = -2,592,000 s, or 30 days back; the end is
			// 60 s ahead.
			stime = DateUtil.formatNowWithOffset("yyyyMMddHHmm", -60*60*24*30);
			etime = DateUtil.formatNowWithOffset("yyyyMMddHHmm", 60);
		}
		// The start bound is exclusive (GT) and the end bound is inclusive (LE).
		searchOption.addKw("ctime", stime, SearchOption.GT);
		searchOption.addKw("ctime", etime, SearchOption.LE);
		if(!StringUtil.isEmpty(uname)) {
			searchOption.addKw("uname", this.uname, SearchOption.LIKE);
		}
		if(!StringUtil.isEmpty(cltIp)) {
			searchOption.addKw("clt_ip", this.cltIp, SearchOption.LIKE);
		}
		if(!StringUtil.isEmpty(this.upage)) {
			searchOption.addKw("upage", this.upage, SearchOption.LIKE);
		}
		if(!StringUtil.isEmpty(this.action)) {
			searchOption.addKw("action", this.action, SearchOption.LIKE);
		}
	}
	private boolean validate(AdminActivityData data) {
		if(StringUtil.isEmpty(data.uname)) {
			logger.error("AdminActivityDao.checkParam, uname missing!");
			return false;
		}
		if(StringUtil.isEmpty(data.cltIp)) {
			logger.error("AdminActivityDao.checkParam, cltIp missing!");
			return false;
		}
		if(StringUtil.isEmpty(data.upage)) {
			logger.error("AdminActivityDao.checkParam, page missing!");
			return false;
		}
		if(StringUtil.isEmpty(data.action)) {
			logger.error("AdminActivityDao.checkParam, action missing!");
			return false;
		}
		return true;
	}
	
	// for search
	private String whereClause() {
		// Each count or select builds its clause from the same searchOption, so both see the same
		// filters.
		this.initSearch();
		String whereClause = searchOption.toSql(SearchOption.AND);
		if(StringUtil.isEmpty(whereClause)) {
			return "";
		}
		return " where " + whereClause;
	}
	private String selectSql() {
		String sql = "select * from admin_activity";
		sql += this.whereClause();
		return sql;
	}
	private String countSql() {
		String sql = "select count(*) from admin_activity";
		sql += this.whereClause();
		return sql;
	}
	public int selectCount() {
		String sql = this.countSql();
		Database dbConfig = DaoUtil.getDbConfig();
		int count = dbConfig.queryInt(sql);
		dbConfig.close();
		return count;
	}
	public List<AdminActivityData> selectList() {
		int offset = StringUtil.pageOffset(this.limit, this.page);
		List<AdminActivityData> data = new ArrayList<>();
		Database dbConfig = DaoUtil.getDbConfig();
		// Newest first, using the "limit offset, count" form with the offset computed from page
		// and limit.
		String sql = this.selectSql() + String.format(" order by id desc limit %s, %s", offset, limit);
		DbQuery rs = dbConfig.query(sql);
		while(rs.next()) {
			AdminActivityData item = new AdminActivityData();
			// Only the first 12 characters of ctime are kept.
			item.ctime = StringUtil.truncate(rs.getString("ctime"), 12);
			item.uname = rs.getString("uname");
			item.cltIp = rs.getString("clt_ip");
			item.upage = rs.getString("upage");
			item.action = rs.getString("action");
			item.type = rs.getInt("type");
			data.add(item);
		}
		rs.close();
		dbConfig.close();
		return data;
	}
	public boolean insert(AdminActivityData data) {
		data.sanitize();
		if(!this.validate(data)) {
			return false;
		}
		Database dbConfig = DaoUtil.getDbConfig();
		String sql = "insert into admin_activity(uname, clt_ip, upage, action, type) values(?, ?, ?, ?, ?)";
		// type is written without validation.
		if(!dbConfig.updateAndClose(sql, data.uname, data.cltIp, data.upage, data.action, data.type)) {
			logger.error("DB error!");
			return false;
		}
		return true;
	}
}
