/*
 * Manages the free_time table in the config database: count, list ordered by stime, delete by id,
 * and insert. A delete or insert that succeeds calls
 * cacheRefresher.notifyTableUpdate("free_time"); a failure is logged and returns false without
 * notifying. insert sanitizes the data first, then requires at least one weekday, each between 1
 * and 7, and stores the weekdays as one comma-joined string in wday.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;

import nxd.data.FreeTimeData;
import app.file.Database;
import app.file.DbQuery;
import app.file.StringUtil;

/**
 * 
 * FreeTimeData Dao and DBMS interfacing class::free time
 * 
 */
public class FreeTimeDao extends FirstDao {

	public int selectCount() {
		Database db = DaoUtil.getDbConfig();
		int count = db.queryInt("select count(*) from free_time");
		db.close();
		return count;
	}

	public List<FreeTimeData> selectList() {
		List<FreeTimeData> fdataList = new ArrayList<FreeTimeData>();
		FreeTimeData fdata = null;
		Database db = DaoUtil.getDbConfig();
		// Ordering by stime returns the periods by start time.
		String query = "select * from free_time order by stime";
			DbQuery rs = db.query(query);
			while (rs.next()) {
				fdata = new FreeTimeData();
				fdata.id = rs.getInt("id");
				fdata.stime = rs.getString("stime");
				fdata.etime = rs.getString("etime");
				fdata.wday = rs.getString("wday");
				fdata.description = rs.getString("description");
				fdataList.add(fdata);
			}
			rs.close();
			db.close();
		return fdataList;
	}

	public boolean delete(int id) {
		String sql = "delete from free_time where id = ?";
		Database db = DaoUtil.getDbConfig();
		if (!db.updateAndClose(sql, new Object[]{id})) {
			logger.error("DB error!");
			return false;
		}
		cacheRefresher.notifyTableUpdate("free_time");
		return true;
	}
	
	private boolean validateWeekdays(FreeTimeData data) {
		String[] wdays = data.wdayArr;
		// A null or empty weekday array fails before the loop runs.
		if (wdays == null || wdays.length == 0) {
			logger.error("FTDcP, No weekday selected!");
			return false;
		}
		for (String wday:data.wdayArr) {
			int d = StringUtil.parseInt(wday);
			// Each parsed day must be in 1..7; for {"1","8"} the check fails at "8" and nothing is
			// inserted.
			if (d < 1 || d > 7) {
				logger.error("FTDcP, Invalid day found!");
				return false;
			}
		}
		return true;
	}
	
	public boolean insert(FreeTimeData data) {
		// Sanitizing comes first, so validation and the insert both use the sanitized fields.
		data.sanitize();
		// verifying weekdays
		if(!validateWeekdays(data)) return false;
		
		// For example, {"1","3","5"} is stored in wday as "1,3,5".
		String wdays = StringUtil.join(data.wdayArr, ",");
		String sql = "insert into free_time(stime, etime, wday, description) values(?, ?, ?, ?)";
		Database db = DaoUtil.getDbConfig();
		if (!db.updateAndClose(sql, new Object[]{data.stime, data.etime, wdays, data.description})) {
			logger.error("DB error!");
			return false;
		}
		cacheRefresher.notifyTableUpdate("free_time");
		return true;
	}
}
