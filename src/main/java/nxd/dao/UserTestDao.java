/*
 * Asks the cache refresher to test a user and turns its reply into a UserTestData, and forwards
 * quota, bandwidth and login-session resets for that user. A reply that is null or starts with
 * "/NOTFOUND" or "/ERR" is treated as failure. Any other reset reply counts as success. Only a
 * successful login-session reset is followed by a second refresh call.
 */
package nxd.dao;

import nxd.data.UserTestData;
import app.welvito.DomainStore;
import app.file.StringUtil;

public class UserTestDao extends FirstDao{
	public UserTestData test(String name) {
		// run the test
		String r = cacheRefresher.testUser(name);
		// A failed lookup yields a UserTestData with default fields rather than null, so callers
		// must not rely on null to detect a missing user.
		if(r == null || r.startsWith("/NOTFOUND")) {			
			logger.error("UTDt, Couldn't find the user, name = {}", name);
			return new UserTestData();
		}
		
		// extract the returned data
		String grp = "";
		// Defaults stand for any key absent from the reply; isFreetime and sessionTtl start at
		// "0", so a missing key reads as not free time and a zero TTL.
		String pname = "";
		String appPname = "";
		String quota = "";
		String quotaCnt = "";
		String bwdtLimit = "";
		String bwdtUsed = "";
		String isFreetime = "0";
		String sessionTtl = "0";
		
		// The reply is a list of "key : value" pairs separated by comma plus space, for example
		// "pname : p1, quota : 100"; pairs with an unknown key are ignored.
		for(String p : r.split(", ")) {
			// Group names come joined by bare commas so they survive the split on ", "; the
			// replaceAll adds a space for display, turning "a,b" into "a, b".
			if(p.startsWith("grp : ")) grp = p.replaceFirst("grp : ", "").replaceAll(",", ", ");
			else if(p.startsWith("pname : ")) pname = p.replaceFirst("pname : ", "");
			else if(p.startsWith("appPname : ")) appPname = p.replaceFirst("appPname : ", "");
			else if(p.startsWith("quota : ")) quota = p.replaceFirst("quota : ", "");
			else if(p.startsWith("quotaCnt : ")) quotaCnt = p.replaceFirst("quotaCnt : ", "");
			else if(p.startsWith("bwdtLimit : ")) bwdtLimit = StringUtil.toNumber(p.replaceFirst("bwdtLimit : ", "")) + "";
			else if(p.startsWith("bwdtConsumed : ")) bwdtUsed = StringUtil.toNumber(p.replaceFirst("bwdtConsumed : ", "")) + "";
			else if(p.startsWith("isFreeTime : ")) isFreetime = p.replaceFirst("isFreeTime : ", "");
			else if(p.startsWith("loginSessionTtl : ")) sessionTtl = p.replaceFirst("loginSessionTtl : ", "");
		}
		
		UserTestData d = new UserTestData();
		d.name = name;
		d.groupName = grp;
		d.policyName = pname;
		d.appliedPolicyName = appPname;
		d.quotaConsumed = StringUtil.toNumber(quotaCnt);
		d.quotaLimit = StringUtil.toNumber(quota);
		d.bandwidthConsumed = StringUtil.toNumber(bwdtUsed);
		d.bandwidthLimit = StringUtil.toNumber(bwdtLimit);
		// Only the exact string "1" means free time; any other value, including "true", gives
		// false.
		d.isFreeTime = isFreetime.equals("1");
		d.loginSessionTtl = StringUtil.toNumber(sessionTtl);
		// The session count is not in the test reply and is read from DomainStore instead.
		d.loginSessionCount = DomainStore.getInstance().getLoginSessionCount(name);
		
		return d;
	}

	public boolean quotaReset(String name) {
		// reset the current quota consumption value of the user		
		String r = cacheRefresher.resetQuota(name);
		if(r == null || r.startsWith("/ERR")) {
			logger.error("UTDqR, Quota reset failed, name = {}", name);
			return false;
		}
		return true;		
	}

	public boolean bwdtReset(String name) {
		// reset the current bandwidth consumption value of the user
		String res = cacheRefresher.resetBandwidth(name);
		if(res == null || res.startsWith("/ERR")) {
			logger.error("UTDbR, Bandwidth reset failed, name = {}", name);
			return false;
		}
		return true;
	}
	public boolean loginSessionReset(String name) {
		// reset the number of login sessions
		String res = cacheRefresher.resetLoginSession(name);
		if(res == null || res.startsWith("/ERR")) {
			logger.error("UserTestDao.loginSessionReset, Login session reset failed, name = {}", name);
			return false;
		}
		// Runs only after the reset reply passed the check, sending "/LR " plus the user name,
		// e.g. "/LR alice".
		cacheRefresher.refresh("/LR " + name);
		return true;
	}
	
	public String findUser(String name) {
		// Delegates the lookup to UserLoginDao, built with a null argument.
		return new UserLoginDao(null).findUser(name);
	}
}
