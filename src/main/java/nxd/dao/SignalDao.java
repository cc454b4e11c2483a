/*
 * Lists and counts logged requests to five fixed signal domains in the traffic database, filtered
 * by time window, user and client IP. The first SQL build runs initSearch, which normalizes stime
 * and etime in place and stores the conditions in the inherited searchOption. buildSignalWhere
 * then adds an or-group of the domains whose signal flags are set. When no time window is given,
 * the default window also switches on all five flags. selectList turns each matching domain back
 * into an upper-case signal name.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;

import admin.DbManager;
import nxd.data.SignalData;
import app.maintenance.DateFormats;
import app.file.Database;
import app.file.DateUtil;
import app.file.DbQuery;
import app.file.StringUtil;

public class SignalDao extends FirstDao {
	public String stime = "";
	public String etime = "";
	public String user = "";
	public String cltIp = "";
	
	public boolean signalPing = false;
	public boolean signalStart = false;
	public boolean signalStop = false;
	public boolean signalSwitch = false;
	public boolean signalIpupdate = false;
	
	
	public String getStimeOld() {
		String s = stime;
		if (!StringUtil.isEmpty(stime) && !stime.contains("/")) {
			s = DateUtil.convert("yyyyMMddHHmm", "yyyy/MM/dd HH:mm", stime);
		}
		return s;
	}
	
	public String getEtimeOld() {
		String s = etime;
		if (!StringUtil.isEmpty(etime) && !etime.contains("/")) {
			s = DateUtil.convert("yyyyMMddHHmm", "yyyy/MM/dd HH:mm", etime);
		}
		return s;
	}
	
	public String getStime() {
		String s = stime;
		if (!StringUtil.isEmpty(stime)) {
			s = DateFormats.toMinuteString(stime);
		}
		return s;
	}
	
	public String getEtime() {
		String s = etime;
		if (!StringUtil.isEmpty(etime)) {
			s = DateFormats.toMinuteString(etime);
		}
		return s;
	}
	
	/**
	 * Returns early once searchOption has entries, so the first build both fills it and fixes the
	 * bounds, and conditions a caller added beforehand replace the time, user and client-IP fields
	 * entirely.
	 */
	public void initSearch() {
		// SearchOptionによる条件設定ありの場合で、空以外の検索ワードがあれば、従来の検索条件を無視する
		if (searchOption.size() > 0) {
			return;
		}
		
		stime = DateFormats.toDbMinute(stime);
		etime = DateFormats.toDbMinute(etime);
		// Non-digits are stripped so the bounds compare against ctime as compact
		// yyyyMMddHHmm-style strings.
		stime = stime.replaceAll("\\D", "");
		etime = etime.replaceAll("\\D", "");
		
		// stime, etimeは必ず空以外とする
		if (StringUtil.isEmpty(stime) || StringUtil.isEmpty(etime)) {
			stime = DateUtil.timeBefore("yyyyMMddHHmm", -7200);
			etime = DateUtil.now("yyyyMMddHHmm");
			
			signalPing = true;
			signalStart = true;
			signalStop = true;
			signalSwitch = true;
			signalIpupdate = true;
		}
		
		searchOption.addKw("ctime", stime, SearchOption.GT);
		searchOption.addKw("ctime", etime, SearchOption.LE);
		
		if (!StringUtil.isEmpty(user)) {
			searchOption.addKw("user", user, SearchOption.LIKE);
		}
		if (!StringUtil.isEmpty(cltIp)) {
			searchOption.addKw("clt_ip", cltIp, SearchOption.LIKE);
		}
	}
	
	
	/**
	 * Calls initSearch, so the count SQL and the list SQL share the same conditions once the first
	 * of them is built.
	 */
	private String buildSignalWhere() {
		initSearch();
		String where = searchOption.toSql(SearchOption.AND);
		// When searchOption produces no text, the signal domain group is skipped too and nothing
		// is appended.
		if (StringUtil.isEmpty(where)) {
			return "";
		}
		
		String s = "";
		if (signalPing) s += " or domain = 'ping.signal.vendor.example'";
		if (signalStart) s += " or domain = 'start.signal.vendor.example'";
		if (signalStop) s += " or domain = 'stop.signal.vendor.example'";
		if (signalSwitch) s += " or domain = 'switch.signal.vendor.example'";
		if (signalIpupdate) s += " or domain = 'ipupdate.signal.vendor.example'";
		// Removes the leading or of the first term, e.g. " or domain = 'a' or domain = 'b'"
		// becomes "domain = 'a' or domain = 'b'".
		s = s.replaceFirst("or", "").trim();
		
		// With no flag set, the result is not limited to signal domains.
		if (!StringUtil.isEmpty(s)) {
			where += " and (" + s + ")";
		}
		return " and " + where;
	}
	
	private String buildSignalListSql() {
		return DbManager.getSignalListSql() + buildSignalWhere();
	}
	
	private String buildSignalCountSql() {
		return DbManager.getSignalCountSql() + buildSignalWhere();
	}
	
	public int selectCount() {
		Database db = DaoUtil.getDbTraffic();
		int count = db.queryInt(buildSignalCountSql());
		db.close();
		return count;
	}
	
	public List<SignalData> selectList() {
		int offset = StringUtil.calcOffset(limit, page);
		List<SignalData> ls = new ArrayList<>();
		
		Database db = DaoUtil.getDbTraffic();
		String sql = buildSignalListSql();
		sql += String.format(" order by id desc limit %s, %s", offset, limit);
		
		DbQuery rs = db.query(sql);
		while (rs.next()) {
			SignalData o = new SignalData();
			o.ctime = rs.getString("ctime");
			o.user = rs.getString("user");
			o.cltIp = rs.getString("clt_ip");
			// The signal name is the first label of the domain
			o.signal = rs.getString("domain").replaceFirst("\\..+$", "").toUpperCase();
			ls.add(o);
		}
		rs.close();
		db.close();
		return ls;
	}
}
