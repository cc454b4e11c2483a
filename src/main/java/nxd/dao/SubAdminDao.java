/*
 * Keeps sub-administrator accounts in the config database: listing, reading one by id or name,
 * inserting, updating, deleting, and setting or checking a password. Passwords are stored as SHA-1
 * hex from DigestUtils.shaHex, and writes and checks hash the plaintext the same way. Inputs are
 * validated through ParamChecker before insert, update and password change, and toSubAdminData
 * maps a result row to SubAdminData for every read.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;

import nxd.data.SubAdminData;
import app.maintenance.TokenUtils;
import app.file.Database;
import app.file.DbQuery;
import app.file.StringUtil;

import org.apache.commons.codec.digest.DigestUtils;

public class SubAdminDao extends FirstDao {
	
	/**
	 * Reads the current row only; the caller advances and closes the query.
	 */
	private SubAdminData toSubAdminData(DbQuery rs) {
		SubAdminData o = new SubAdminData();
		o.id = rs.getInt("id");
		o.name = rs.getString("name");
		o.passwd = rs.getString("passwd");
		o.description = rs.getString("description");
		o.permDns = rs.getBoolean("perm_dns");
		o.permUser = rs.getBoolean("perm_user");
		o.permPolicy = rs.getBoolean("perm_policy");
		o.permCategory = rs.getBoolean("perm_category");
		o.permClassifier = rs.getBoolean("perm_classifier");
		o.permWhitelist = rs.getBoolean("perm_whitelist");
		o.permLogging = rs.getBoolean("perm_logging");
		o.permReport = rs.getBoolean("perm_report");
		o.permDashboard = rs.getBoolean("perm_dashboard");
		o.permSystem = rs.getBoolean("perm_system");
		return o;
	}

	public List<SubAdminData> selectList() {
		List<SubAdminData> ls = new ArrayList<>();
		String sql = "select * from sub_admin order by lower(name)";
		Database db = DaoUtil.getDbConfig();
		DbQuery rs = db.query(sql);
		while (rs.next()) {
			SubAdminData o = toSubAdminData(rs);
			ls.add(o);
		}
		rs.close();
		db.close();
		return ls;
	}
	
	/**
	 * Returns false only when an exception leaves the try block, including one thrown while
	 * closing.
	 */
	public boolean delete(int id) {
		try (Database db = DaoUtil.getDbConfig()) {
			String sql = "delete from sub_admin where id = ?";
			db.update(sql, new Object[]{id});
		}
		catch (Exception e) {
			logger.error("DB error!");
			return false;
		}
		return true;
	}
	
	private boolean checkParam(SubAdminData o) {
		// Values that StringUtil.isHashed accepts skip the checks, so an update may resend the
		// stored hash unchanged; an empty password is not checked either.
		if (!StringUtil.isEmpty(o.passwd) && !StringUtil.isHashed(o.passwd)) {
			if (!ParamChecker.isValidPasswdLen(o.passwd)) {
				logger.error("SubAdminDao.checkParam, {}", ParamChecker.ERR_PASSWD_LEN);
				return false;
			}
			if (!ParamChecker.isValidPasswdChar(o.passwd)) {
				logger.error("SubAdminDao.checkParam, {}", "Only ASCII character allowed in password.");
				return false;
			}
		}
		return true;
	}
	
	private boolean checkParamInsert(SubAdminData o) {
		if (!checkParam(o)) {
			return false;
		}

		if (!ParamChecker.isValidNameLen(o.name)) {
			logger.error("SubAdminDao.checkParamInsert, {}", ParamChecker.ERR_NAME_LEN);
			return false;
		}
		if (!ParamChecker.isValidUsernameChar(o.name)) {
			logger.error("SubAdminDao.checkParamInsert, {}", "Only alphabet, number, [-_] allowed in name.");
			return false;
		}
		
		// A name that already exists is rejected, so names stay unique through this path.
		if (ParamChecker.isDupSubAdmin(o.name)) {
			logger.error("SubAdminDao.checkParamInsert, admin already exists!");
			return false;
		}
		return true;
	}
	
	private boolean checkParamUpdate(SubAdminData o) {
		return checkParam(o);
	}
	
	/**
	 * Sanitizes first so the checks see the values that will be stored; only name, password hash
	 * and description are written, and the permission columns are not set here.
	 */
	public boolean insert(SubAdminData o) {
		o.sanitize();
		
		if (!checkParamInsert(o)) {
			return false;
		}

		// 無作為に生成した16文字の文字列をハッシュ保存する
		o.passwd = TokenUtils.randomAlphanumeric(16);
		o.passwd = DigestUtils.shaHex(o.passwd);

		boolean b = DaoUtil.getDbConfig().updateAndClose(
				"insert into sub_admin(name, passwd, description)" + 
				" values(?, ?, ?)", new Object[]{o.name, o.passwd, o.description});
		
		if (!b) {
			logger.error("DB error!");
			return false;
		}
		return true;
	}
	
	/**
	 * Returns null when openQuery returns null, closing the connection first; otherwise it maps
	 * the row and closes both the query and the connection.
	 */
	private SubAdminData querySubAdmin(String sql, Object[] a) {
		Database db = DaoUtil.getDbConfig();
		DbQuery rs = db.openQuery(sql, a);
		if (rs == null) {
			db.close();
			return null;
		}
		SubAdminData o = toSubAdminData(rs);
		rs.close();
		db.close();
		return o;
	}
	
	public SubAdminData selectOne(int id) {
		String sql = "select * from sub_admin where id = ?";
		return querySubAdmin(sql, new Object[]{id});
	}
	
	public SubAdminData selectOneByName(String name) {
		String sql = "select * from sub_admin where name = ?";
		return querySubAdmin(sql, new Object[]{name});
	}
	
	public boolean update(SubAdminData o) {
		o.sanitize();
		
		if (!checkParamUpdate(o)) {
			return false;
		}
		
		// Plaintext is hashed once here, while a value already hashed passes through, so saving a
		// form that echoes the stored hash does not hash it again; an empty value is written as it
		// is.
		if (!StringUtil.isEmpty(o.passwd) && !StringUtil.isHashed(o.passwd)) {
			o.passwd = DigestUtils.shaHex(o.passwd);
		}
		
		Database db = DaoUtil.getDbConfig();
		String sql = "update sub_admin set passwd = ?, description = ?" + 
		", perm_dns = ?, perm_user = ?, perm_policy = ?, perm_category = ?";
		sql += ", perm_classifier = ?, perm_whitelist = ?, perm_logging = ?, perm_report = ?";
		sql += ", perm_dashboard = ?, perm_system = ?";
		sql += " where id = ?";
		
		// Every column is overwritten, so a caller must fill all permission flags, not only the
		// changed ones.
		try {
			db.updateOrFail(sql, new Object[]{o.passwd, o.description, 
					o.permDns, o.permUser, o.permPolicy, o.permCategory, 
					o.permClassifier, o.permWhitelist, o.permLogging, o.permReport,
					o.permDashboard, o.permSystem,
					o.id});
		}
		catch (Exception e) {
			logger.error("DB error! - " + e.toString());
			return false;
		}
		finally {
			// The connection is closed whether the update succeeds or throws.
			db.close();
		}
		return true;
	}

	private boolean checkPasswd(String passwd) {
		if (!ParamChecker.isValidPasswdLen(passwd)) {
			logger.error("SubAdmin.checkPasswd, {}", ParamChecker.ERR_PASSWD_LEN);
			return false;
		}
		if (!ParamChecker.isValidPasswdChar(passwd)) {
			logger.error("SubAdmin.checkPasswd, {}", "Only ASCII character allowed in password.");
			return false;
		}
		return true;
	}

	/**
	 * Unlike update, the password is always treated as plaintext: it must pass the length and
	 * ASCII checks and is hashed before storage.
	 */
	public boolean updateAdminPw(String passwd, int id) {
		if (!checkPasswd(passwd)) {
			return false;
		}

		boolean b = DaoUtil.getDbConfig().updateAndClose(
				"update sub_admin set passwd = ? where id = ?", new Object[]{DigestUtils.shaHex(passwd), id});
		if (!b) {
			logger.error("DB error!");
			return false;
		}
		// Runs only after a successful write.
		cacheRefresher.refresh("admin");
		return true;
	}
	
	/**
	 * Hashes the given password the same way as the writes and compares it with the stored hash
	 * for the account id.
	 */
	public boolean isAdminPw(String passwd, int id) {
		SubAdminData o = selectOne(id);
		return DigestUtils.shaHex(passwd).equals(o.passwd);
	}
}
