/*
 * Queries network flow records from the traffic database, either as single rows or as byte totals
 * per user. Callers set the public filter fields, then call selectCount or selectList. These call
 * initSearch, which normalizes the time window and turns each filter that is set into a condition
 * on the inherited searchOption. The conditions are appended with AND to base SQL supplied by
 * DbManager. With userSumFlag set, counting and listing switch to distinct users and summed sizes.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import admin.DbManager;
import nxd.data.NetflowData;
import app.file.Database;
import app.file.DateUtil;
import app.file.DbQuery;
import app.file.LibNet;
import app.file.StringUtil;
import app.maintenance.DateFormats;

public class NetflowDao extends FirstDao {
	public String stime = "";
	public String etime = "";
	public String user = "";
	public String cltIp = "";
	public String srcIp = "";
	public String dstIp = "";
	public int srcPort = 0;
	public int dstPort = 0;
	public int protocol = 0;

	public boolean userSumFlag = false;

	// for yyyyMMddHHmm format
	public String getStimeOld() {
		String res = stime;
		// An empty value, or one already holding a slash, is taken as final and returned
		// unchanged.
		if (!StringUtil.isEmpty(stime) && !stime.contains("/")) {
			res = DateUtil.convert("yyyyMMddHHmm", "yyyy/MM/dd HH:mm", stime);
		}

		return res;
	}

	public String getEtimeOld() {
		String res = etime;
		if (!StringUtil.isEmpty(etime) && !etime.contains("/")) {
			res = DateUtil.convert("yyyyMMddHHmm", "yyyy/MM/dd HH:mm", etime);
		}

		return res;
	}

	public String getStime() {
		String res = stime;
		// Same rule as getStimeOld, but the conversion is left to DateFormats.toMinuteString.
		if (!StringUtil.isEmpty(stime) && !stime.contains("/")) {
			res = DateFormats.toMinuteString(stime);
		}

		return res;
	}

	public String getEtime() {
		String res = etime;
		if (!StringUtil.isEmpty(etime) && !etime.contains("/")) {
			res = DateFormats.toMinuteString(etime);
		}

		return res;
	}

	/**
	 * Returns early once searchOption holds entries, so the calls made by both count and list add
	 * no duplicate conditions. Both times are reduced to digits. If either end is then empty, the
	 * window becomes the two hours up to now, that is now minus 7200 seconds through now.
	 */
	public void initSearch() {
		if (searchOption.size() > 0) {
			return;
		}

		stime = DateFormats.toDbMinute(stime);
		etime = DateFormats.toDbMinute(etime);

		stime = stime.replaceAll("\\D", "");
		etime = etime.replaceAll("\\D", "");

		if (StringUtil.isEmpty(stime) || StringUtil.isEmpty(etime)) {
			stime = DateUtil.formatRelative("yyyyMMddHHmm", (-2) * 3600);
			etime = DateUtil.formatNow("yyyyMMddHHmm");
		}

		// The window is open at the start and closed at the end: ctime must be greater than stime
		// and at most etime.
		searchOption.addKw("ctime", stime, SearchOption.GT);
		searchOption.addKw("ctime", etime, SearchOption.LE);

		if (!StringUtil.isEmpty(user)) {
			searchOption.addKw("user", user, SearchOption.LIKE);
		}
		
		if (!StringUtil.isEmpty(cltIp)) {
			searchOption.addKw("clt_ip", cltIp, SearchOption.LIKE);
		}

		// Addresses are matched as numbers, so input that is not IPv4 adds no condition at all.
		if (!StringUtil.isEmpty(srcIp) && LibNet.isIpv4(srcIp)) {
			searchOption.addKw("src_ip", LibNet.ipToLong(srcIp));
		}

		if (!StringUtil.isEmpty(dstIp) && LibNet.isIpv4(dstIp)) {
			searchOption.addKw("dst_ip", LibNet.ipToLong(dstIp));
		}

		if (srcPort > 0) {
			searchOption.addKw("src_port", srcPort);
		}

		if (dstPort > 0) {
			searchOption.addKw("dst_port", dstPort);
		}

		// 1000 is the All entry from getProtoMap, so it adds no protocol condition; zero adds none
		// either.
		if ((protocol > 0) && (protocol != 1000)) {
			searchOption.addKw("protocol", protocol);
		}
	}

	public Map<String, String> getProtoMap() {
		Map<String, String> res = new LinkedHashMap<>();
		res.put("1000", "All");
		res.put("6", "TCP");
		res.put("17", "UDP");

		return res;
	}

	private String buildAndCondition() {
		initSearch();

		String where = searchOption.toSql(SearchOption.AND);
		if (StringUtil.isEmpty(where)) {
			return "";
		}

		return " and " + where;
	}

	private String buildSumSource() {
		return DbManager.selectNetflowRecords() + buildAndCondition();
	}

	private String buildDetailSource() {
		return DbManager.countNetflowRecords() + buildAndCondition();
	}

	public int selectCount() {
		// Without userSumFlag the count query from DbManager is used. With the flag, the
		// row-selecting source becomes a subquery and distinct users are counted.
		String sql = buildDetailSource();
		if (userSumFlag) {
			sql = "select count(distinct user) from (" + buildSumSource() + ")";
		}

		Database db = DaoUtil.getDbTraffic();
		int res = db.queryInt(sql);
		db.close();

		return res;
	}

	private List<NetflowData> selectUserSum() {
		int offset = StringUtil.computeOffset(limit, page);
		List<NetflowData> res = new ArrayList<>();

		Database db = DaoUtil.getDbTraffic();
		// Totals are ranked by summed size, largest first, and then paged. Each row's ctime is set
		// to the window end instead of being read from the database.
		String source = "select user as user, sum(size) as size" + " from (" + buildSumSource() + ")";
		source += " group by user";
		String sql = source + String.format(" order by sum(size) desc limit %s, %s", offset, limit);
		DbQuery q = db.query(sql);
		while (q.next()) {
			NetflowData data = new NetflowData();
			data.ctime = this.etime;
			data.user = q.getString("user");
			data.size = q.getLong("size");
			res.add(data);
		}
		q.close();
		db.close();

		return res;
	}

	public List<NetflowData> selectList() {
		if (userSumFlag) {
			return selectUserSum();
		}

		int offset = StringUtil.computeOffset(limit, page);

		List<NetflowData> res = new ArrayList<>();

		Database db = DaoUtil.getDbTraffic();

		String source = buildSumSource();
		// Single rows come newest id first. IP columns are stored as numbers and converted back to
		// dotted form.
		String sql = source + String.format(" order by id desc limit %s, %s", offset, limit);
		DbQuery q = db.query(sql);
		while (q.next()) {
			NetflowData data = new NetflowData();
			data.ctime = q.getString("ctime");
			data.cltIp = q.getString("clt_ip");
			data.user = q.getString("user");
			data.srcIp = LibNet.longToIp(q.getLong("src_ip"));
			data.dstIp = LibNet.longToIp(q.getLong("dst_ip"));
			data.srcPort = q.getInt("src_port");
			data.dstPort = q.getInt("dst_port");
			data.size = q.getLong("size");
			data.protocol = q.getInt("protocol");
			res.add(data);
		}
		q.close();
		db.close();

		return res;
	}
}
