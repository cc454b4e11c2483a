/*
 * Static validation helpers shared by the DAOs. Some are format checks on names, passwords,
 * tokens, IPs, domains, URLs and classification rules, and these work on the string alone. Others
 * are duplicate or limit checks that count matching rows in the config database; each opens a
 * config connection and closes it before returning. The length error messages are filled in with
 * the limits once, when the class loads.
 */
package nxd.dao;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.file.Database;
import app.file.LibNet;
import app.file.StringUtil;
import app.maintenance.CidrRange;

public class ParamChecker {

	// Length limits for name
	public static final int MIN_NAME_LEN = 1;
	public static final int MAX_NAME_LEN = 64;

	// Length limits for user password
	public static final int MIN_PASSWD_LEN = 1;
	public static final int MAX_PASSWD_LEN = 128;

	public static final String ERR_NAME_CHAR = "Only alphabet, number, [-_] allowed in name.";
	public static final String ERR_USERNAME_CHAR = "Only alphabet, number, [.@-_] allowed in username.";
	public static final String ERR_GRPNAME_CHAR = "Only alphabet, number, [-_] allowed in group name.";
	public static final String ERR_PASSWD_CHAR = "Only ASCII character allowed in password.";
	public static final String ERR_TOKEN_INVALID = "Not a valid token, only alphabet and number, length must be 8.";
	/**
	 * Not final because the static block overwrites it with the limits filled in, giving Name
	 * length must be between 1 and 64.
	 */
	public static String ERR_NAME_LEN = "Name length must be between %s and %s.";
	public static String ERR_PASSWD_LEN = "Password length must be between %s and %s.";


	public static final String ERR_CLASSIFICATION_RULE_INVALID = "Not a valid classfication rule.";

	static {
		ERR_NAME_LEN = String.format(ERR_NAME_LEN, MIN_NAME_LEN, MAX_NAME_LEN);
		ERR_PASSWD_LEN = String.format(ERR_PASSWD_LEN, MIN_PASSWD_LEN, MAX_PASSWD_LEN);
	}

	// Test the validity of name length
	public static boolean isValidNameLen(String name) {
		// String.length counts UTF-16 units, so a name must be 1 to 64 of them.
		return name.length() >= MIN_NAME_LEN && name.length() <= MAX_NAME_LEN;
	}

	// Test the validity of name
	public static boolean isValidNameChar(String name) {

		// A name passes when no character falls outside letters, digits, underscore, hyphen and
		// äöü. The empty string contains no such character and passes, so length has to be checked
		// separately.
		return !name.matches(".*[^a-zA-Z0-9_äöü-].*");
	}

	// Test the validity of username
	public static boolean isValidUsernameChar(String name) {

		// Same test as isValidNameChar, but it also allows a dot and an at-sign.
		return !name.matches(".*[^a-zA-Z0-9\\.@_äöü-].*");
	}

	// Test the validity of group name
	public static boolean isValidGrpnameChar(String name) {

		// Inside a character class the escaped underscore is a plain underscore, so this accepts
		// the same set as isValidNameChar.
		return !name.matches(".*[^a-zA-Z0-9\\_äöü-].*");
	}

	// Test the validity of password length
	public static boolean isValidPasswdLen(String passwd) {
		return passwd.length() >= MIN_PASSWD_LEN && passwd.length() <= MAX_PASSWD_LEN;
	}

	// Test the validity of password
	public static boolean isValidPasswdChar(String passwd) {
		// Unlike the name checks, characters such as äöü fail here.
		return StringUtil.isAsciiOnly(passwd);
	}

	public static boolean isDupCategoryCustom(String name) {

		Database db = DaoUtil.getDbConfig();
		// Unlike the group, policy and user checks, the name is not lower-cased here.
		int count = db.queryInt("select count(*) from category_custom where name = ?", new Object[] { name });
		db.close();

		return (count > 0);
	}

	// Test if there is duplicated group object
	public static boolean isDupGroup(String name) {
		Database db = DaoUtil.getDbConfig();
		// Both sides are compared in lower case, so Sales and sales count as duplicates.
		int count = db.queryInt("select count(*) from grp where lower(name) = ?",
				new Object[] { name.toLowerCase() });
		db.close();

		return (count > 0);
	}

	// Test if there is duplicated policy object
	public static boolean isDupPolicy(String name) {
		Database db = DaoUtil.getDbConfig();
		int count = db.queryInt("select count(*) from policy where lower(name) = ?",
				new Object[] { name.toLowerCase() });
		db.close();

		return (count > 0);
	}

	// Test if there is duplicated user object
	public static boolean isDupUser(String name) {
		Database db = DaoUtil.getDbConfig();
		int count = db.queryInt("select count(*) from user where lower(name) = ?",
				new Object[] { name.toLowerCase() });
		db.close();

		return (count > 0);
	}

	public static boolean isDupToken(int id, String token) {
		Database db = DaoUtil.getDbConfig();
		// The user's own row is excluded, so saving an unchanged token is not a duplicate. The
		// input is upper-cased first, so a lower-case token matches an upper-case stored one.
		int count = db.queryInt("select count(*) from user where id <> ? and token = ?",
				new Object[] { id, token.toUpperCase() });
		db.close();

		return (count > 0);
	}

	// Test if there is duplicated sub admin
	public static boolean isDupSubAdmin(String name) {

		// The literal name admin is reserved whatever the database holds. The sub_admin check
		// ignores case, but the comparison with the main admin name is exact.
		if (name.equals("admin")) {
			return true;
		}

		Database db = DaoUtil.getDbConfig();
		try {
			int count = db.queryInt("select count(*) from sub_admin where lower(name) = ?",
					new Object[] { name.toLowerCase() });
			if (count > 0) {
				return true;
			}

			String adminName = db.queryString("select name from admin");
			if (adminName.equals(name)) {
				return true;
			}
		} finally {
			db.close();
		}

		return false;
	}

	public static boolean isValidToken(String token) {

		// Exactly eight ASCII letters or digits: ab12CD34 passes, ab12CD3 fails.
		return token.matches(String.format("[a-zA-Z0-9]{%d}", 8));
	}

	public static boolean isValidBlockIp(String blockIps) {

		// Splits on runs of commas and whitespace, so a, b gives two pieces. One piece that is not
		// IPv4 fails the whole list.
		String[] arr = blockIps.split("[,\\s]+");
		for (String addr : arr) {
			if (!LibNet.isIpv4(addr.trim())) {
				return false;
			}
		}

		return true;
	}

	// Test if the number of custom domain exceeds the maximum
	public static boolean hasMaxCustomDomain() {

		Database db = DaoUtil.getDbConfig();
		int count = db.queryInt("select count(*) from category_domain");
		db.close();

		// This cap of 300000 covers all categories together; the next method applies the same
		// figure to one category.
		return count >= 300000;
	}

	public static boolean hasMaxCustomDomainForCategory(int categoryId) {

		Database db = DaoUtil.getDbConfig();
		int count = db.queryInt("select count(*) from category_domain where category_id = " + categoryId);
		db.close();

		return count >= 300000;
	}

	public static boolean isDupCategoryDomain(String domain, int categoryId) {

		int count;
		Database db = DaoUtil.getDbConfig();
		count = db.queryInt("select count(*) from category_domain where domain = ? and category_id = ?",
				new Object[] { domain, categoryId });
		db.close();

		return (count > 0);
	}

	// Test if it is a valid IP
	public static boolean isValidIp(String ip) {

		return LibNet.isIpv4(ip);
	}

	// Test if it is a valid domain
	public static boolean isValidDomain(String domain) {

		return LibNet.isWildcardDomain(domain);
	}

	public static boolean isValidEmail(String email) {
		return LibNet.isEmail(email);
	}

	// Test if it is a valid classification rule
	public static boolean isValidClassificationRule(String rule) {

		// Empty alternatives such as a||b, (|a) or (a|) are rejected before compiling, since they
		// would let the rule match empty text.
		if (rule.contains("||") || rule.contains("(|") || rule.contains("|)")) {

			return false;
		}

		// Each backslash pair is removed before the length check. So \.com leaves com and passes,
		// while \.a leaves a and fails.
		String remain = rule.replaceAll("\\\\.", "");
		if (remain.length() < 2) {
			return false;
		}

		try {
			// A rule that fails to compile is rejected, and so is one that finds a match in the
			// empty string, such as a*.
			Pattern pattern = Pattern.compile(rule, Pattern.CASE_INSENSITIVE);
			Matcher m = pattern.matcher("");
			if (m.find()) {
				return false;
			}
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	public static boolean isDupClassificationRule(String target, String keyword, int category_id) {

		int count = 0;
		try ( Database db = DaoUtil.getDbConfig() ) {
			String sql = "select count(*) from classifier_ruleset where target = ? and keyword = ? and category_id = ?";
			// A duplicate needs target, keyword and category all to match. The try-with-resources
			// closes the connection.
			count = db.queryInt(sql, new Object[] { target, keyword, category_id });
		}

		return count > 0;
	}

	// Test if there is duplicate zone file domain
	public static boolean isDupZoneFile(String domain) {
		Database db = DaoUtil.getDbConfig();
		int count = db.queryInt("select count(*) from zone_file where domain = ?", new Object[] { domain });
		db.close();

		return (count > 0);
	}

	public static boolean isValidRepositoryUrl(String url) {
		// The whole string must match: an http or https scheme, a path with a slash, and a file
		// ending in .txt, .tgz or .tar.gz.
		return url.matches("https?://.*/.+\\.(txt|tgz|tar\\.gz)");
	}

	public static boolean isValidBlocklistUrl(String url) {
		return url.matches("https?://.*");
	}

	// start with px, cidr(xx.xx.xx.x/yy), range(zz.zz.zz.z1-zz.zz.zz.z255),
	// single address xx.xx.xx.xx
	public static String findInvalidAllowedIp(String allowedIps) {

		// Returns the first entry that fails, or an empty string when every entry passes. Entries
		// starting with px are skipped, and entries with a slash must parse as a CidrRange.
		// Entries with a hyphen need exactly two IPv4 ends in ascending order. Anything else must
		// be a single IPv4 address.
		String[] segs = allowedIps.trim().split("\\s+");
		for (String item : segs) {
			item = item.trim();
			if (item.startsWith("px")) {
				continue;
			}
			if (item.contains("/")) {
				try {
					CidrRange cidr = new CidrRange(item);
					cidr.getFirstAddress();
					cidr.getLastAddress();
				} catch (Exception e) {
					return item;
				}
			} else if (item.contains("-")) {
				String[] tks = item.split("-");
				if (tks.length == 2) {
					String first = tks[0];
					String last = tks[1];
					if (LibNet.ipToLong(first) > LibNet.ipToLong(last)) {
						return item;
					}

					if (!(LibNet.isIpv4(first) && LibNet.isIpv4(last))) {
						return item;
					}

				} else {
					return item;
				}				
			} else {
				if (!LibNet.isIpv4(item)) {
					return item;
				}
			}
		}

		return "";
	}

	public static boolean isValidUpstreamDnsServer(String upstreamList) {
		// Without a colon, the whole string must be IPv4. With one, it must be exactly
		// address:port with the port from 1 to 65535: 0 or 70000 fails, and a non-numeric port
		// parses as zero and fails.
		if (!upstreamList.contains(":")) {
			return LibNet.isIpv4(upstreamList);
		}

		String[] tks = upstreamList.split(":");
		if (tks.length != 2) {
			return false;
		}

		if (!LibNet.isIpv4(tks[0])) {
			return false;
		}

		int port = StringUtil.parseIntOrZero(tks[1]);
		if (port <= 0 || port > 0xffff) {
			return false;
		}

		return true;
	}

}
