/*
 * Removes traffic rows older than a retention window and deletes lookup rows that neither log nor
 * signal references. Every statement runs through the Database passed in by the caller, and
 * verbose only turns progress logging on or off.
 */
package app.maintenance;

import admin.AppConfig;

import app.file.Database;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbCleaner {
	
	private Logger log = null;
	
	private AppConfig settings = null;
	
	private boolean verbose = false;
	
	
	public DbCleaner(boolean verbose) {
		this.verbose = verbose;
		log = LoggerFactory.getLogger(getClass());
		settings = AppConfig.getInstance();
	}

	public void deleteOldTrafficData(Database db) {
		if (verbose) {
			log.info("DbCleaner.deleteOldTrafficData, Started.");
		}
		// The data retention time
		int retentionDays = settings.retentionDays;
		// Clamps the window so that, for example, a setting of 0 or 1 still keeps 3 days of data.
		if (retentionDays < 3) {
			// 3 days is the least amount of data.
			retentionDays = 3;
		}
		
		String[] tables = new String[] {"log", "signal", "netflow", "block", "request_count_1m", "request_count_5m", "request_count_1h", "request_count_1d", "report_cache"};
		for (String table : tables) {
			if (verbose) {
				log.info("DbCleaner.deleteOldTrafficData, Deleting data from {}.", table);
			}
			// With 30 days on table log, the statement becomes "delete from log where ctime <
			// formatdatetime(dateadd('DAY', -30, now()), 'yyyyMMddHHmm')". ctime is therefore
			// compared against a yyyyMMddHHmm string, so the comparison works only when ctime
			// holds that same format.
			String delete = String.format("delete from %s where ctime <", table);
			String cutoff = String.format(" formatdatetime(dateadd('DAY', -%s, now()), 'yyyyMMddHHmm')", retentionDays);
			db.update(delete + cutoff);
		}
	}
	
	public void deleteOrphanedTrafficData(Database db) {
		if (verbose) {
			log.info("DbCleaner.deleteOrphanedTrafficData, Started.");
		}
		if (verbose) {
			log.info("DbCleaner.deleteOrphanedTrafficData, Deleting data from log_clt_ip.");
		}
		// An id is removed only when neither log nor signal references it. Both conditions must
		// hold, or rows still in use by signal would be lost.
		String q = "delete from log_clt_ip where id not in (select distinct(clt_ip_id) from log)";
		q += (" and id not in (select distinct(clt_ip_id) from signal)");
		db.update(q);
		
		if (verbose) {
			log.info("DbCleaner.deleteOrphanedTrafficData, Deleting data from log_domain.");
		}
		q = "delete from log_domain where id not in (select distinct(domain_id) from log)";
		q += (" and id not in (select distinct(domain_id) from signal)");
		db.update(q);
	}

}
