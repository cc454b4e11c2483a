/*
 * Flags a domain as under attack once queries for it with an uncommon record type reach the
 * configured threshold. Counts are kept per record type and domain pair. When a pair reaches the
 * threshold it goes into a blocked set and is answered true without further counting until
 * clearBlocked is called. A threshold of 0 turns detection off.
 */
package app.welvito;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import admin.AppConfig;
import app.file.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.Type;

public class AttackDomainDetector {
	
	private static AttackDomainDetector instance = null;
	private Logger logger = null;
	private AppConfig settings = null;
	private Map<String, Long> hitCounts = null; 
	private Map<String, String> blockedKeys = null;

	private AttackDomainDetector() {
		logger = LoggerFactory.getLogger(getClass());
		settings = AppConfig.getInstance();
		hitCounts = new ConcurrentHashMap<>();
		blockedKeys = new ConcurrentHashMap<>();
	}

	public static AttackDomainDetector getInstance() {
		if (instance == null) {
			instance = new AttackDomainDetector();
		}
		return instance;
	}

	public boolean isCommonRecordType(int type) {
		switch (type) {
			case Type.A:
			case Type.NS:
			case Type.SOA:
			case Type.PTR:
			case Type.MX:
			case Type.AAAA:
			case Type.SRV:
				return true;
			default:
				return false;
		}
	}

	private String buildKey(String domain, int type) {
		// Example: type 16 with example.org gives the key 16,example.org.
		return type + "," + domain;
	}

	public void clearCounts() {
		hitCounts.clear();
	}
	
	public void clearBlocked() {
		blockedKeys.clear();
	}
	
	public boolean isAttackDomain(String domain, int type) {
		if (settings.attackThreshold == 0 || isCommonRecordType(type)) {
			return false;
		}
		String key = buildKey(domain, type);
		if (blockedKeys.containsKey(key)) {
			return true;
		}
		Long cnt = hitCounts.get(key);  
		if (cnt == null) {
			cnt = 1L;
		}
		else {
			cnt++;
		}
		hitCounts.put(key, cnt);
		// With a threshold of 3, the first two hits return false and the third logs, blocks the
		// key and returns true.
		if (cnt >= settings.attackThreshold) {
			if (cnt == settings.attackThreshold || cnt % 10 == 0) { // Suppress duplicates in the log
				logger.warn("AttackerDic.isAttackDomain, Attack domain found, domain = {}, type = {}, cnt = {}.", domain, StringUtil.typeName(type), cnt);
			}
			blockedKeys.put(key, "");
			return true;
		}
		return false;
	}
}
