/*
 * Holds four lists of text prefixes (DNS allowed, DNS blocked, login allowed and bypass all) and
 * answers whether an address or domain string starts with any of them. Entries are appended by the
 * add methods and removed only by clear. The lists keep duplicates and insertion order, and each
 * check scans its list from the start.
 */
package app.welvito;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AllowedIpList {
	
	private static AllowedIpList instance = null;
	private List<String> dnsAllowedList = null;
	private List<String> dnsBlockedList = null;
	private List<String> loginAllowedList = null;
	private List<String> bypassAllList = null;

	private AllowedIpList() {
		dnsAllowedList = new ArrayList<>();
		dnsBlockedList = new ArrayList<>();
		loginAllowedList = new ArrayList<>();
		bypassAllList = new ArrayList<>();
	}

	public static AllowedIpList getInstance() {
		if (instance == null) {
			instance = new AllowedIpList();
		}
		return instance;
	}
	
	public synchronized void clear() {
		dnsAllowedList.clear();
		dnsBlockedList.clear();
		loginAllowedList.clear();
		bypassAllList.clear();
	}

	public synchronized void addDnsAllowed(String wildcard) {
		dnsAllowedList.add(wildcard);
	}

	public synchronized void addDnsBlocked(String wildcard) {
		dnsBlockedList.add(wildcard);
	}

	public synchronized void addLoginAllowed(String wildcard) {
		loginAllowedList.add(wildcard);
	}
	
	public synchronized void addBypassAll(String wildcard) {
		bypassAllList.add(wildcard);
	}

	public synchronized boolean isDnsAllowed(String ipDomain) {
		ipDomain = ipDomain + ".";
		// Empty lists are read differently by each check: the allowed and login checks pass
		// everything, while the blocked and bypass checks match nothing.
		if (dnsAllowedList.isEmpty()) {
			return true;
		}
		for(String wc : dnsAllowedList) {
			if (ipDomain.startsWith(wc)) {
				return true;
			}
		}
		return false;
	}

	public synchronized boolean isDnsBlocked(String ipDomain) {
		ipDomain = ipDomain + ".";
		for(String wc : dnsBlockedList) {
			if (ipDomain.startsWith(wc)) {
				return true;
			}
		}
		return false;
	}

	public synchronized boolean isLoginAllowed(String ipDomain) {
		ipDomain = ipDomain + ".";
		if (loginAllowedList.isEmpty()) {
			return true;
		}
		for(String wc : loginAllowedList) {
			if (ipDomain.startsWith(wc)) {
				return true;
			}
		}
		return false;
	}
	
	public synchronized boolean isBypassAll(String ipDomain) {
		ipDomain = ipDomain + ".";
		if (bypassAllList.isEmpty()) {
			return false;
		}
		for(String wc : bypassAllList) {
			if (ipDomain.startsWith(wc)) {
				return true;
			}
		}
		return false;
	}
	
	public synchronized void dump() {
		System.out.println(this);
	}

	@Override
	public String toString() {
		return "AllowedIp{" +
				"dnsAllowedList=" + Arrays.toString(dnsAllowedList.toArray()) +
				", dnsBlockedList=" + Arrays.toString(dnsBlockedList.toArray()) +
				", loginAllowedList=" + Arrays.toString(loginAllowedList.toArray()) +
				", bypassAllList=" + Arrays.toString(bypassAllList.toArray()) + 
				'}';
	}
}
