/*
 * Stores computed report results in the report_cache table of the traffic database and reads them
 * back by a key that makeKw joins from start time, end time and report name with commas. Stats and
 * chart results are written as separate inserts under a key, each stamped with the current minute
 * by the database's formatdatetime(now(), 'yyyyMMddHHmm'). getStats and getChart look up by key,
 * copy the columns of the row openQuery returns, and return null when openQuery returns null.
 */
package nxd.dao;

import nxd.data.ReportChartData;
import nxd.data.ReportStatsData;
import app.file.Database;
import app.file.DbQuery;

class ReportCache extends FirstDao {
	public ReportCache() {
	
	}
	
	/**
	 * Builds the lookup key, e.g. makeKw("a", "b", "daily") gives "a,b,daily"; a read finds a
	 * write only when the same three values are passed to both.
	 */
	public String makeKw(String stime, String etime, String report) {
		return String.format("%s,%s,%s", stime, etime, report);
	}
	
	public void addCache(String kw, ReportStatsData d) {
		logger.debug("RCaC, " + kw);
		
		// The try-with-resources block closes the connection even if the insert throws.
		try (Database db = DaoUtil.getDbTraffic()) {
			String sql = "insert into report_cache(ctime, kw, req_sum, req_cnt, block_sum, block_cnt, domain_cnt, user_cnt, clt_ip_cnt)" + 
					" values(formatdatetime(now(), 'yyyyMMddHHmm'), ?, ?, ?, ?, ?, ?, ?, ?)";
			db.update(sql, new Object[]{kw, d.reqSum, d.reqCnt, d.blockSum, d.blockCnt, d.domainCnt, d.userCnt, d.cltIpCnt});
		}
	}
	
	public void addCache(String kw, ReportChartData d) {
		logger.debug("RCaC, " + kw);

		try (Database db = DaoUtil.getDbTraffic()) {
			String sql = "insert into report_cache(ctime, kw, chart1, chart2)" + 
					" values(formatdatetime(now(), 'yyyyMMddHHmm'), ?, ?, ?)";
			db.update(sql, new Object[]{kw, d.chart1, d.chart2});
		}
	}

	public ReportStatsData getStats(String kw) {
		ReportStatsData o = null;
		Database db = DaoUtil.getDbTraffic();
		String sql = "select * from report_cache where kw = ?";
		
		// A null result means no row was found, so the ReportStatsData stays null and callers must
		// treat null as a cache miss.
		DbQuery rs = db.openQuery(sql, new Object[]{kw});
		if (rs != null) {
			o = new ReportStatsData();
			o.reqSum = rs.getInt("req_sum");
			o.reqCnt = rs.getInt("req_cnt");
			o.blockSum = rs.getInt("block_sum");
			o.blockCnt = rs.getInt("block_cnt");
			o.domainCnt = rs.getInt("domain_cnt");
			o.userCnt = rs.getInt("user_cnt");
			o.cltIpCnt = rs.getInt("clt_ip_cnt");
			rs.close();
		}
		// The connection is closed on both the hit and the miss path.
		db.close();
		
		return o;
	}
	
	public ReportChartData getChart(String kw) {
		ReportChartData o = null;
		Database db = DaoUtil.getDbTraffic();
		String sql = "select * from report_cache where kw = ?";
		
		DbQuery rs = db.openQuery(sql, new Object[]{kw});
		if (rs != null) {
			o = new ReportChartData();
			o.chart1 = rs.getString("chart1");
			o.chart2 = rs.getString("chart2");
			rs.close();
		}
		db.close();
		return o;
	}
}
