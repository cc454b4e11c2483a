/*
 * Searches logged requests in the traffic database page by page, counts them and exports a page to
 * CSV. Callers set the public filter fields, then call selectCount, selectList or writeCsvFile.
 * Each of these builds SQL through buildWhereClause, whose first call turns the fields into
 * conditions in the inherited searchOption and normalizes stime and etime in place. Later calls
 * find searchOption non-empty and reuse those conditions. hasFilter, set while conditions are
 * added, decides whether selectCount runs the full count query or sums the per-minute table
 * request_count_1m.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;

import admin.DbManager;
import admin.Paths;
import nxd.data.RequestData;
import app.maintenance.DateFormats;
import app.file.Database;
import app.file.DateUtil;
import app.file.DbQuery;
import app.file.FileUtil;
import app.file.StringUtil;

public class RequestDao extends FirstDao {
	public String stime = "";
	public String etime = "";
	public String domain = "";
	public String user = "";
	public String grp = "";
	public String cltIp = "";
	public String policy = "";
	public String category = "";
	public boolean blockFlag = false;

	private boolean hasFilter = false;
	private boolean conditionsAdded = false;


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
	 * Only the first call does the work: it fills searchOption and sets conditionsAdded, and every
	 * later call returns early at the size check. If the caller filled searchOption before the
	 * first call, conditionsAdded is still false, so hasFilter becomes true and the count comes
	 * from the full count query rather than the per-minute sums.
	 */
	private void addSearchConditions() {
		// SearchOptionによる条件設定ありの場合で、空以外の検索ワードがあれば、従来の検索条件を無視する
		if (searchOption.size() > 0) {
			// Conditions the caller set are counted by the count query, not the per-minute totals
			hasFilter |= !conditionsAdded;
			return;
		}
		conditionsAdded = true;
		
		
		stime = DateFormats.toDbMinute(stime);
		etime = DateFormats.toDbMinute(etime);
		// Only digits are kept, so the bounds are compact yyyyMMddHHmm-style strings that compare
		// against ctime and that selectSumCount can bind directly.
		stime = stime.replaceAll("\\D", "");
		etime = etime.replaceAll("\\D", "");
		
		// stime, etimeは必ず空以外とする
		if (StringUtil.isEmpty(stime) || StringUtil.isEmpty(etime)) {
			stime = DateUtil.timeBefore("yyyyMMddHHmm", -7200);
			etime = DateUtil.now("yyyyMMddHHmm");
		}
		searchOption.addKw("ctime", stime, SearchOption.GT);
		searchOption.addKw("ctime", etime, SearchOption.LE);

		if (!StringUtil.isEmpty(domain)) {
			searchOption.addKw("domain", domain, SearchOption.LIKE);
			hasFilter = true;
		}
		if (!StringUtil.isEmpty(user)) {
			searchOption.addKw("user", user, SearchOption.LIKE);
			hasFilter = true;
		}
		if (!StringUtil.isEmpty(grp)) {
			searchOption.addKw("grp", grp, SearchOption.LIKE);
			hasFilter = true;
		}
		if (!StringUtil.isEmpty(cltIp)) {
			searchOption.addKw("clt_ip", cltIp, SearchOption.LIKE);
			hasFilter = true;
		}
		if (!StringUtil.isEmpty(policy)) {
			searchOption.addKw("policy", policy, SearchOption.LIKE);
			hasFilter = true;
		}
		if (!StringUtil.isEmpty(category)) {
			searchOption.addKw("category", category, SearchOption.LIKE);
			hasFilter = true;
		}
		
		// hasFilter is left alone here; selectSumCount covers the blocked case by summing
		// block_cnt instead of req_cnt.
		if (blockFlag) {
			searchOption.addKw("block_flag", 1);
		}
	}
	
	private String buildWhereClause() {
		addSearchConditions();
		String where = searchOption.toSql(SearchOption.AND);
		
		// Returns "" when no conditions apply and otherwise prefixes " and ", so the base SQL from
		// DbManager is expected to accept a trailing and-condition.
		if (StringUtil.isEmpty(where)) {
			return "";
		}
		return " and " + where;
	}
	
	private String buildListSql() {
		if (blockFlag) {
			return DbManager.getBlockedListSql() + buildWhereClause();
		}
		return DbManager.getRequestListSql() + buildWhereClause();
	}
	
	private String buildCountSql() {
		if (blockFlag) {
			return DbManager.getBlockedCountSql() + buildWhereClause();
		}
		return DbManager.getRequestCountSql() + buildWhereClause();
	}
	
	/**
	 * Binds stime and etime as normalized by addSearchConditions, so it gives a correct sum only
	 * after a build call; selectCount ensures this by building its SQL first.
	 */
	private int selectSumCount() {
		String sql = "select sum(req_cnt) from request_count_1m where ctime > ? and ctime <= ?";
		if (blockFlag) {
			sql = "select sum(block_cnt) from request_count_1m where ctime > ? and ctime <= ?";
		}
		
		Database db = DaoUtil.getDbTraffic();
		int count = db.queryInt(sql, new Object[]{stime, etime});
		db.close();
		return count;
	}
	

	public int selectCount() {
		// Built before hasFilter is read, since hasFilter is only set while the conditions are
		// added.
		String sql = buildCountSql();

		// Without filters other than time, the per-minute totals are used
		if (!hasFilter) {
			return selectSumCount();
		}

		Database db = DaoUtil.getDbTraffic();
		int count = db.queryInt(sql);
		db.close();
		return count;
	}
	
	public List<RequestData> selectList() {
		// limit and page are inherited; offset comes from StringUtil.calcOffset and rows are
		// returned newest first by id.
		int offset = StringUtil.calcOffset(limit, page);
		List<RequestData> ls = new ArrayList<>();
		
		Database db = DaoUtil.getDbTraffic();
		String sql = buildListSql();
		sql += String.format(" order by id desc limit %s, %s", offset, limit);
		
		DbQuery rs = db.query(sql);
		while (rs.next()) {
			RequestData o = new RequestData();
			o.ctime = rs.getString("ctime");
			o.blockFlag = rs.getInt("block_flag");
			o.reasonId = rs.getInt("reason_id");
			o.domain = rs.getString("domain");
			o.cltIp = rs.getString("clt_ip");
			o.user = rs.getString("user");
			o.policy = rs.getString("policy");
			o.grp = rs.getString("grp");
			o.category = rs.getString("category");
			o.cnt = rs.getInt("cnt");
			o.type = rs.getInt("type");
			o.detail = rs.getString("detail");
			ls.add(o);
		}
		rs.close();
		db.close();
		return ls;
	}
	
	public boolean writeCsvFile(String fn) {
		List<String[]> rows = new ArrayList<>();
		// Exports only the page selectList returns, as limited by limit and page, not every
		// matching row.
		List<RequestData> ls = selectList();
		int i;
		
		for (RequestData o: ls) {
			String[] row = new String[]{
					DateUtil.convert("yyyyMMddHHmm", DateFormats.getMinutePattern(true), o.ctime),
					o.blockFlag == 1 ? "Y" : "N",
					o.cnt + "",
					o.getTypeCode(),
					o.domain,
					o.user,
					o.cltIp,
					o.grp,
					o.policy,
					o.category,
					o.getReason(),
			};
			rows.add(row);
		}

		StringBuilder sb = new StringBuilder();
		for (String[] row: rows) {
			for (i = 0; i < row.length; i++) {
				String s = row[i];
				// Quotes are doubled and a field containing a comma or quote is wrapped, e.g. a"b
				// becomes "a""b" and x,y becomes "x,y".
				s = s.replace("\"", "\"\"");
				if ((s.indexOf(',') > -1) || (s.indexOf('"') > -1)) {
					s = '"' + s + '"';
				}
				if (i > 0) sb.append(',');
				sb.append(s);
			}
			// Each row ends with CRLF, matching the header line.
			sb.append("\r\n");
		}

		String csv =
				"Time,Block,Count,Type,Domain,User,Client-IP,Group,Policy,Category,Reason\r\n" +
				sb.toString();

		// The file goes under Paths.wwwDir, and the result is whatever FileUtil.writeText reports.
		return FileUtil.writeText(Paths.wwwDir + "/" + fn, csv);
	}
}
