/*
 * Remembers, for each domain, the second at which it was last added, so callers can ask whether
 * that domain was seen in the last 60 seconds. Both public methods synchronize on the instance.
 * The map is capped at 2000 entries by wiping it completely rather than by evicting old entries.
 */
package nxd.dao;

import java.util.HashMap;
import java.util.Map;

import app.file.DateUtil;

public class LoginRediDic {
	private static LoginRediDic instance = null;

	private Map<String, Integer> domainTimes = null;
	private final int maxSize = 2000;
	private final int expireSeconds = 60;

	public LoginRediDic() {
		domainTimes = new HashMap<>();
	}

	public static LoginRediDic getInstance() {
		if (instance == null) {
			instance = new LoginRediDic();
		}

		return instance;
	}

	/**
	 * Reaching the cap clears every entry and reports false. Otherwise a domain added at second
	 * 100 counts as redirected through second 160, and is not redirected from second 161.
	 */
	public synchronized boolean isRedirected(String domain) {
		if (domainTimes.size() >= maxSize) {
			domainTimes.clear();
			return false;
		}

		Integer prev = domainTimes.get(domain);
		if ((prev != null) && (DateUtil.nowSeconds() - prev.intValue() <= expireSeconds)) {
			return true;
		}

		return false;
	}

	public synchronized void addDomain(String domain) {
		if (domainTimes.size() >= maxSize) {
			domainTimes.clear();
		}

		System.out.println("LoginRediDic.addDomain, " + domain);
		System.out.println(domainTimes.size());
		domainTimes.put(domain, DateUtil.nowSeconds());
	}

}
