/*
 * Lists pending login requests with paging and keyword search, and approves a request by turning
 * it into a user account. Keyword filters go into the inherited searchOption and are joined with
 * OR, so one keyword matches either the user name or the client IP. Approval inserts the user with
 * a new token, optionally links the user to a group, deletes the request row and invalidates the
 * user cache.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;

import nxd.data.LoginRequestData;
import app.file.Database;
import app.file.DbQuery;
import app.file.StringUtil;
import app.maintenance.TokenUtils;

public class LoginRequestDao extends FirstDao {

	private String buildWhere() {
		String where = searchOption.toSql(SearchOption.OR);
		if (StringUtil.isEmpty(where)) {
			return "";
		}

		return " where " + where;
	}

	/**
	 * Does nothing once any filter exists, so a second call cannot stack more conditions. Both
	 * columns get the same LIKE keyword.
	 */
	public void addKw(String keyword) {
		if (searchOption.size() > 0) {
			return;
		}

		searchOption.addKw("uname", keyword, SearchOption.LIKE);
		searchOption.addKw("clt_ip", keyword, SearchOption.LIKE);
	}

	public int selectCount() {
		String where = buildWhere();

		Database db = DaoUtil.getDbConfig();
		int res = db.queryInt("select count(*) from login_request" + where);
		db.close();

		return res;
	}

	private LoginRequestData mapRow(DbQuery q) {
		LoginRequestData bean = new LoginRequestData();

		bean.id = q.getInt("id");
		bean.ctime = q.getString("ctime");
		bean.uname = q.getString("uname");
		bean.cltIp = q.getString("clt_ip");
		bean.osname = q.getString("osname");

		return bean;
	}

	public List<LoginRequestData> selectList() {
		String where = buildWhere();
		// The offset is derived from limit and page. Rows are sorted by user name without regard
		// to case.
		int offset = StringUtil.computeOffset(limit, page);

		List<LoginRequestData> res = new ArrayList<LoginRequestData>();
		String source = "select * from login_request" + where;
		String sql = source + String.format(" order by lower(uname) limit %s, %s", offset, limit);

		Database db = DaoUtil.getDbConfig();
		DbQuery q = db.query(sql);
		while (q.next()) {
			res.add(mapRow(q));
		}
		q.close();
		db.close();

		return res;
	}

	private boolean checkParam(LoginRequestData bean) {

		if (ParamChecker.isDupUser(bean.uname)) {
			logger.error("LoginRequestDao.checkParam, User already exists!");
			return false;
		}

		return true;
	}

	public boolean approve(LoginRequestData bean) {

		bean.sanitize();
		if (!checkParam(bean)) {
			return false;
		}

		try (Database db = DaoUtil.getDbConfig()) {
			String sql = "insert into user(name, policy_id, ft_policy_id, token)"
					+ " values(?, ?, ?, ?)";
			String token = TokenUtils.generateUniqueToken(db, 8);
			// Any failed insert, link or delete returns false before the cache is invalidated. A
			// grpId of zero or less skips the group link.
			if (db.update(sql, new Object[] { bean.uname, bean.policyId, bean.ftPolicyId, token })) {

				if (bean.grpId > 0) {
					// The new row's id is found by the name just inserted; checkParam has already
					// required that name to be new, ignoring case.
					int userId = db.queryInt("select id from user where name = ?", new Object[] { bean.uname });
					if (!db.update("insert into user_grp(user_id, grp_id) values(?, ?)",
							new Object[] { userId, bean.grpId })) {
						logger.error("DB error!");
						return false;
					}
				}

				if (!db.update("delete from login_request where id = ?", new Object[] { bean.id })) {
					logger.error("DB error!");
					return false;
				}
			} else {
				logger.error("DB error!");
				return false;
			}

		} catch (Exception e) {
			logger.error("DB error!");
			return false;
		}

		cacheRefresher.invalidate("user");

		return true;
	}

}
