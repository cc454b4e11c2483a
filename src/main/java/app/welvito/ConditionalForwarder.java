/*
 * Maps DNS zone names to resolvers built from comma-separated server lists, and finds the resolver
 * for the nearest configured zone at or above a queried name.
 */
package app.welvito;

import java.util.HashMap;
import java.util.Map;

import app.file.LibNet;
import app.file.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Resolver;

public class ConditionalForwarder {

	private static ConditionalForwarder instance = null;
	private Logger logger = null;
	private Map<String, Resolver> resolversByZone = null;

	private ConditionalForwarder() {
		logger = LoggerFactory.getLogger(getClass());
		resolversByZone = new HashMap<>();
	}

	public static ConditionalForwarder getInstance() {
		if (instance == null) {
			instance = new ConditionalForwarder();
		}
		return instance;
	}

	public synchronized void clear() {
		resolversByZone.clear();
	}

	public synchronized void add(String zone, String csvServers) {
		try {
			String[] servers = StringUtil.trimAll(csvServers.split(","));
			// If building the resolver throws, the error is logged and any earlier resolver for
			// the zone stays. A successful add replaces it.
			ExtendedResolver resolver = new ExtendedResolver(servers);
			resolversByZone.put(zone, resolver);
		} catch (Exception e) {
			logger.error("ConditionalForwarder.add, " + e.toString());
		}
	}

	public synchronized Resolver findResolver(String domain) {
		// Tries the full name first, then each parent from LibNet.getDomainParent while the name
		// still has a dot. Returns null when no zone matches, and keys must match exactly.
		String zone = domain;
		Resolver resolver = resolversByZone.get(zone);
		if (resolver != null) return resolver;
		while (zone.indexOf('.') > -1) {
			zone = LibNet.getDomainParent(zone);
			resolver =  resolversByZone.get(zone);
			if (resolver != null) return resolver;
		}
		return null;
	}
}
