/*
 * Combines a domain's categories from two sources: the custom entries of category_domain held in
 * memory, and the provider that config.blacklistType selects. reload rebuilds the policy block
 * sets and the custom entries from the config DB. lookupTypes triggers it lazily once the last
 * load is a minute old; there is no thread. getBlockTypes narrows the combined set to what a
 * policy blocks, and domainExists answers existence with a direct DNS query.
 */
package app.welvito;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

import admin.AppConfig;
import admin.DbManager;
import app.file.Database;
import app.file.DbQuery;
import app.file.StringUtil;
import dns.resolver.ResolverFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Resolver;

/**
 * Category lookups over the active blacklist type (3 Zvelo, 4 Komodia, 5 Jahaslist) plus the
 * custom categories of category_domain. Policy block categories and the category names are
 * reloaded from the config DB once a minute, except while paused.
 */
public class DictionaryReloader {

	private static DictionaryReloader instance = null;
	private Logger logger = null;
	private AppConfig config = null;
	private volatile Map<String, BitSet> customDomains = null;
	private volatile Map<Integer, BitSet> policyCategories = null;
	/**
	 * Set at the start of each load attempt; its initial 0 makes the constructor's first call
	 * load.
	 */
	private volatile long loadTime = 0;
	public boolean paused = false;

	private DictionaryReloader() {
		logger = LoggerFactory.getLogger(getClass());
		config = AppConfig.getInstance();
		customDomains = new HashMap<>();
		policyCategories = new HashMap<>();
		reloadIfOld();
	}

	public static synchronized DictionaryReloader getInstance() {
		if (instance == null) {
			instance = new DictionaryReloader();
		}
		return instance;
	}

	private void reloadIfOld() {
		// An unlocked pre-check lets most lookups skip the monitor; reload checks again under the
		// lock, so callers racing here load only once.
		if (!paused && System.currentTimeMillis() - loadTime >= 60000) {
			reload();
		}
	}

	private synchronized void reload() {
		if (System.currentTimeMillis() - loadTime < 60000) {
			return;
		}
		// Stamped before the queries, so after a failure the next attempt waits a full minute
		// while the old maps stay in use.
		loadTime = System.currentTimeMillis();
		Map<String, BitSet> domains = new HashMap<>();
		Map<Integer, BitSet> policies = new HashMap<>();
		DnsTypeRegistry registry = DnsTypeRegistry.getInstance();
		try (Database db = DbManager.getInstance().getConfigSession()) {
			try (DbQuery rs = db.query("select id, name from category_jahas")) {
				while (rs.next()) registry.register(rs.getInt("id"), rs.getString("name"));
			}
			try (DbQuery rs = db.query("select id, name from category_custom")) {
				while (rs.next()) registry.register(rs.getInt("id"), rs.getString("name"));
			}
			try (DbQuery rs = db.query("select category_id, domain from category_domain")) {
				while (rs.next()) {
					String domain = rs.getString("domain").trim().replaceFirst("^\\*\\.", "").replaceFirst("^www\\.", "");
					domains.computeIfAbsent(domain, k -> new BitSet()).set(rs.getInt("category_id"));
				}
			}
			try (DbQuery rs = db.query("select id, block_category from policy")) {
				while (rs.next()) policies.put(rs.getInt("id"), StringUtil.toBitSet(rs.getString("block_category")));
			}
		} catch (Exception e) {
			logger.error("DRr, {}", e.toString());
			return;
		}
		// The maps are swapped only after every query has succeeded.
		customDomains = domains;
		policyCategories = policies;
	}

	private BitSet lookupCustom(String domain) {
		BitSet out = new BitSet();
		String parent = domain;
		int loopCnt = 0;
		while (parent.indexOf('.') > -1 && loopCnt++ < 10) {
			BitSet bits = customDomains.get(parent);
			if (bits != null) {
				// Like CategoryLoader.lookup, but the nearest listed name contributes all its
				// bits, and farther parents are not consulted.
				out.or(bits);
				break;
			}
			parent = parent.replaceFirst("^[^\\.]+\\.", "");
		}
		return out;
	}

	/**
	 * All categories of the domain; empty when unclassified, never null.
	 */
	public BitSet lookupTypes(String domain, int policyId) {
		reloadIfOld();
		// Lowercased with one trailing root dot dropped, so "Example.COM." matches "example.com".
		domain = domain.toLowerCase().replaceFirst("\\.$", "");
		BitSet out = lookupCustom(domain);
		BitSet found = null;
		switch (config.blacklistType) {
			case 3:
				found = ZveloCategoryLookup.getInstance().lookupCategory(domain);
				break;
			case 4:
				found = DnsResolver.getInstance().lookupCategory(domain);
				break;
			case 5:
				found = CategoryLoader.getInstance().lookup(domain);
				break;
			default:
				break;
		}
		// Providers return null when they have nothing, e.g. Komodia under bypass; out already
		// holds the custom bits.
		if (found != null) {
			out.or(found);
		}
		return out;
	}

	/**
	 * The categories of the domain that the policy blocks; empty when none, never null.
	 */
	public BitSet getBlockTypes(String domain, int policyId) {
		BitSet out = lookupTypes(domain, policyId);
		BitSet blocked = policyCategories.get(policyId);
		// A policy id without a row blocks nothing.
		if (blocked == null) {
			out.clear();
		} else {
			out.and(blocked);
		}
		return out;
	}

	/**
	 * True when the domain resolves to a record of the given type. With useCache false the
	 * resolver cache is skipped.
	 */
	public boolean domainExists(String domain, int type, boolean useCache) {
		try {
			Resolver resolver = ResolverFactory.getInstance().getResolver();
			Lookup lookup = new Lookup(domain, type);
			lookup.setResolver(resolver);
			if (!useCache) {
				// Without a cache, this lookup does not reuse answers held in the shared cache.
				lookup.setCache(null);
			}
			lookup.run();
			return lookup.getResult() == Lookup.SUCCESSFUL;
		} catch (Exception e) {
			logger.error("DRdE, {}, {}", domain, e.toString());
			// Any failure, including an unparsable name, counts as not existing.
			return false;
		}
	}
}
