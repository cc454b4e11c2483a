/*
 * Base class for the DAOs, holding their shared state: paging fields, a SearchOption, a logger and
 * the LocalTalkie instance used to signal table changes. Every construction reconfigures log4j
 * from Paths.log4jFile, with the rolling file redirected to Paths.nxLogFile. The list and delete
 * methods return neutral defaults (zero, an empty list, false), so a subclass overrides only what
 * its table supports. The log helpers pass patterns and arguments on to SLF4J.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import admin.Paths;
import nxd.listener.LocalTalkie;
import app.file.FileUtil;

import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * this class is the parent class of other DAO (data access object)
 *
 */
class FirstDao {
	protected LocalTalkie cacheRefresher = null;
	
	protected Logger logger = null;
	
	/**
	 * Page size and page number, starting at 1, read by subclasses when they build paged queries.
	 */
	public int limit = 25;
	public int page = 1;
	
	public SearchOption searchOption = null;
	
	public FirstDao() {
		Properties p = FileUtil.loadProperties(Paths.log4jFile);
		// This replaces whatever file path the properties file gives the rollingfile appender.
		p.setProperty("log4j.appender.rollingfile.File", Paths.nxLogFile);
		PropertyConfigurator.configure(p);
		logger = LoggerFactory.getLogger(getClass());
		
		cacheRefresher = LocalTalkie.getInstance();
		// Each DAO gets its own empty SearchOption, so filters do not carry over between
		// instances.
		searchOption = new SearchOption();
	}
	
	/**
	 * List-page defaults; each DAO overrides the ones its table supports.
	 */
	public void addKw(String kw) {
	}
	
	public int selectCount() {
		return 0;
	}
	
	public List<?> selectList() {
		return new ArrayList<>();
	}
	
	public boolean delete(int id) {
		return false;
	}
	
	public boolean deleteAll() {
		return false;
	}
	
	public Map<Integer, String>  getPolicyIdNameMap() {
		return DaoUtil.getPolicyIdNameMap();
	}

	public void logDebug(String pattern, Object... obj) {
		logger.debug(pattern, obj);
	}
	
	public void logInfo(String pattern, Object... obj) {
		logger.info(pattern, obj);
	}
	
	public void logWarn(String pattern, Object... obj) {
		logger.warn(pattern, obj);
	}
	
	public void logError(String pattern, Object... obj) {
		logger.error(pattern, obj);
	}
}
