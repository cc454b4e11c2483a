/*
 * Computes request and block totals for a time window from the traffic DB and caches them in
 * report_cache. The constructor fixes the window. getStats() first asks ReportCache with a key
 * built from the window; on a miss it queries the log and block tables and stores the result.
 */
package nxd.dao;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import nxd.data.ReportStatsData;
import app.file.Database;
import app.file.DbQuery;
import app.file.StringUtil;

/**
 * Traffic totals of a time window (ctime 'yyyyMMddHHmm', stime inclusive, etime exclusive),
 * cached in report_cache. Empty times mean the previous day.
 */
public class D1ReportDao extends FirstDao {

	public String stime = "";
	public String etime = "";

	ReportCache reportCache = null;

	public D1ReportDao(String stime, String etime) {
		DateTimeFormatter fmt = DateTimeFormatter.ofPattern("yyyyMMdd");
		// An empty start becomes yesterday's date with "0000", and an empty end becomes today's
		// with "0000". Together they cover the previous day from midnight to midnight.
		this.stime = StringUtil.isEmpty(stime) ? LocalDate.now().minusDays(1).format(fmt) + "0000" : stime;
		this.etime = StringUtil.isEmpty(etime) ? LocalDate.now().format(fmt) + "0000" : etime;
		this.reportCache = new ReportCache();
	}

	public ReportStatsData getStats() {
		String keyword = reportCache.makeKw(stime, etime, "d1_stats");
		ReportStatsData ret = reportCache.getStats(keyword);
		if (ret != null)
			return ret;

		ret = new ReportStatsData();
		try (Database db = DaoUtil.getDbTraffic()) {
			// coalesce makes an empty window give a sum of 0 instead of null.
			DbQuery q = db.openQuery("select coalesce(sum(cnt), 0) req_sum, count(*) req_cnt, count(distinct domain_id) domain_cnt"
					+ ", count(distinct user_id) user_cnt, count(distinct clt_ip_id) clt_ip_cnt from log where ctime >= ? and ctime < ?", stime, etime);
			if (q == null) {
				logger.error("D1RDgS, DB error!");
				// Returns null without caching, so the next call tries the DB again.
				return null;
			}
			ret.reqSum = q.getInt("req_sum");
			ret.reqCnt = q.getInt("req_cnt");
			ret.domainCnt = q.getInt("domain_cnt");
			ret.userCnt = q.getInt("user_cnt");
			ret.cltIpCnt = q.getInt("clt_ip_cnt");
			q.close();

			q = db.openQuery("select coalesce(sum(cnt), 0) block_sum, count(*) block_cnt from block where ctime >= ? and ctime < ?", stime, etime);
			// If the block query fails, blockSum and blockCnt stay 0 and the result is still
			// cached.
			if (q != null) {
				ret.blockSum = q.getInt("block_sum");
				ret.blockCnt = q.getInt("block_cnt");
				q.close();
			}
		}

		reportCache.addCache(keyword, ret);
		return ret;
	}
}
