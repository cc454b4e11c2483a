/*
 * Reads and updates the single admin record, which holds a name and three passwords. selectOne
 * reads from the local database on a slave node, filling only the name and admin password, and
 * from the config database otherwise. Passwords must pass length and character checks. The admin
 * password is stored as a SHA-1 hex digest, which isAdminPw compares against; the client and
 * report passwords are stored as given. A successful write refreshes the admin cache for name and
 * admin password, and the config cache for the other two.
 */
package nxd.dao;

import nxd.data.AdminData;
import app.file.Database;
import app.file.DbQuery;

import org.apache.commons.codec.digest.DigestUtils;

public class AdminDao extends FirstDao {
	//constructor
	public AdminDao() {
	}
	public AdminData selectOne() {
		AdminData data = new AdminData();
		String sql = "select * from admin";
		// The node role is looked up again on every call through a new ClusterDao.
		if(new ClusterDao().isSlave()) {
			try(Database dbLocal = DaoUtil.getDbLocal()) {
				try(DbQuery rs = dbLocal.openQuery(sql)) {
					data.name = rs.getString("name");
					data.adminPw = rs.getString("admin_pw");
				}
			} catch(Exception e) {
				// On failure, the fields keep their defaults and the error is only logged.
				logger.error("AdminDao.selectOne, " + e.toString());
			}
		} else {
			try(Database dbConfig = DaoUtil.getDbConfig()) {
				try(DbQuery rs = dbConfig.openQuery(sql)) {
					data.name = rs.getString("name");
					data.adminPw = rs.getString("admin_pw");
					data.clientPw = rs.getString("client_pw");
					data.reportPw = rs.getString("report_pw");
				}
			} catch(Exception e) {
				logger.error("AdminDao.selectOne, " + e.toString());
			}
		}
		return data;
	}
	private boolean validate(AdminData data) {
		if(!ParamChecker.isValidNameLen(data.name)) {
			logger.error("Admin.checkParam, {}", ParamChecker.ERR_NAME_LEN);
			return false;
		}
		if(!ParamChecker.isValidNameChar(data.name)) {
			logger.error("Admin.checkParam, {}", "Only alphabet, number, [-_] allowed in name.");
			return false;
		}
		return true;
	}
	private boolean validatePasswd(String password) {
		if(!ParamChecker.isValidPasswdLen(password)) {
			logger.error("Admin.checkPasswd, {}", ParamChecker.ERR_PASSWD_LEN);
			return false;
		}
		if(!ParamChecker.isValidPasswdChar(password)) {
			logger.error("Admin.checkPasswd, {}", "Only ASCII character allowed in password.");
			return false;
		}
		return true;
	}
	public boolean update(AdminData data) {
		data.sanitize();
		if(!this.validate(data)) {
			return false;
		}
		Database dbConfig = DaoUtil.getDbConfig();
		String sql = "update admin set name = ?";
		if(!dbConfig.updateAndClose(sql, data.name)) {
			logger.error("DB error!");
			return false;
		}
		cacheRefresher.refresh("admin");
		return true;
	}
	public boolean updateAdminPw(String password) {
		if(!this.validatePasswd(password)) {
			return false;
		}
		Database dbConfig = DaoUtil.getDbConfig();
		String sql = "update admin set admin_pw = ?";
		// DigestUtils.shaHex stores the SHA-1 hex digest, not the plain text.
		if(!dbConfig.updateAndClose(sql, DigestUtils.shaHex(password))) {
			logger.error("DB error!");
			return false;
		}
		cacheRefresher.refresh("admin");
		return true;
	}
	public boolean updateClientPw(String password) {
		if(!this.validatePasswd(password)) {
			return false;
		}
		Database dbConfig = DaoUtil.getDbConfig();
		String sql = "update admin set client_pw = ?";
		// Stored as given, unlike admin_pw.
		if(!dbConfig.updateAndClose(sql, password)) {
			logger.error("DB error!");
			return false;
		}
		cacheRefresher.refresh("config");
		return true;
	}
	public boolean updateReportPw(String password) {
		if(!this.validatePasswd(password)) {
			return false;
		}
		Database dbConfig = DaoUtil.getDbConfig();
		String sql = "update admin set report_pw = ?";
		if(!dbConfig.updateAndClose(sql, password)) {
			logger.error("DB error!");
			return false;
		}
		cacheRefresher.refresh("config");
		return true;
	}
	public boolean isAdminPw(String password) {
		// Reads the stored record on every call, so a slave checks against its local copy.
		AdminData admin = this.selectOne();
		// equals is called on the computed digest, so a null stored hash just returns false.
		if(DigestUtils.shaHex(password).equals(admin.adminPw)) {
			return true;
		}
		return false;
	}
}
