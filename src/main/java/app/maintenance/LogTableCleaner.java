/*
 * Standalone job that points log4j's rolling file at Paths.nxLogFile, then deletes log_clt_ip and
 * log_domain rows that the log table no longer references. It logs row counts before and after
 * each delete.
 */
package app.maintenance;

import java.util.Properties;

import admin.DbManager;
import admin.Paths;

import app.file.Database;
import app.file.FileUtil;

import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogTableCleaner {
	
	Logger log = null;

	
	/**
	 * Logging must be configured before the logger is obtained so that output goes to the
	 * overridden file.
	 */
	public LogTableCleaner() {
		Properties props = FileUtil.loadProperties(Paths.log4jFile);
        props.setProperty("log4j.appender.rollingfile.File", Paths.nxLogFile);
        PropertyConfigurator.configure(props);
        this.log = LoggerFactory.getLogger(getClass());
	}
	
	public boolean cleanLogTables() {
		// Try-with-resources closes the connection even on failure. Any exception is logged and
		// reported as false.
		try (Database db = DbManager.getInstance().getConnection()) {
			int oldCnt = 0;
			int newCnt = 0;
			int deleted = 0;
			// log_clt_ip
			log.info("Cleaning log_clt_ip.");
			oldCnt = db.queryInt("select count(*) from log_clt_ip");
			// Only log is checked here, unlike DbCleaner, which also keeps ids referenced by
			// signal.
			db.update("delete from log_clt_ip where id not in (select distinct(clt_ip_id) from log)");
			newCnt = db.queryInt("select count(*) from log_clt_ip");
			// For example, 120 rows before and 95 after logs 25 deleted.
			deleted = oldCnt - newCnt;
			log.info("{} client IP deleted, oldCnt = {}, newCnt = {}.", deleted, oldCnt, newCnt);
			// log_domain
			log.info("Cleaning log_domain.");
			oldCnt = db.queryInt("select count(*) from log_domain");
			db.update("delete from log_domain where id not in (select distinct(domain_id) from log)");
			newCnt = db.queryInt("select count(*) from log_domain");
			deleted = oldCnt - newCnt;
			log.info("{} domain deleted, oldCnt = {}, newCnt = {}.", deleted, oldCnt, newCnt);
			return true;
		}
		catch (Exception e) {
			log.error("DCdIOTD, {}", e.toString());
			return false;
		}
	}
	
	public static void main(String[] args) {
		new LogTableCleaner().cleanLogTables();
	}

}
