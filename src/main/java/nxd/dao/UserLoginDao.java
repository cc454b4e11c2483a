package nxd.dao;

import javax.servlet.http.HttpServletRequest;

import nxd.listener.LocalTalkie;
import app.file.Database;
import app.file.StringUtil;

/**
 * Login state of users, for the block page and the user test.
 */
public class UserLoginDao extends FirstDao {
	private HttpServletRequest request = null;

	public UserLoginDao(HttpServletRequest request) {
		this.request = request;
	}

	/**
	 * Whether a user is logged in from this IP: the server answers "/FU ip" with the session or
	 * "/NOTFOUND".
	 */
	public static boolean isAuthedIp(String ip) {
		String r = LocalTalkie.getInstance().fetchUser(ip);
		// An empty reply counts as not logged in, and so do "/NOTFOUND" and "/ERR". Any other
		// reply counts as a session.
		return StringUtil.isNotEmpty(r) && !r.startsWith("/NOTFOUND") && !r.startsWith("/ERR");
	}

	/**
	 * The stored name of a user, matched without case, or "" when there is none.
	 */
	public String findUser(String name) {
		try (Database db = DaoUtil.getDbConfig()) {
			String r = db.queryString("select name from user where lower(name) = lower(?)", name);
			// A name with no match gives "", so callers never get null.
			return (r == null) ? "" : r;
		}
	}
}
