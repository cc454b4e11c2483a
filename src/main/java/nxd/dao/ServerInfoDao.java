/*
 * Reports server start time, uptime and the last minute's request count straight from the
 * ReportStats singleton, with no database access.
 */
package nxd.dao;

import admin.ReportStats;

public class ServerInfoDao extends FirstDao {
	public int getStartTime() {
		return ReportStats.getInstance().getStartTime(); 
	}
	
	public int getUptime() {
		return ReportStats.getInstance().getUptime(); 
	}
	
	public int getLastLoad() {
		return ReportStats.getInstance().getLastMinuteCount();
	}

}
