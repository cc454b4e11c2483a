/*
 * Keeps the server's in-memory settings in step with the config DB from a daemon thread. On start
 * it records the current update_time stamps and loads a fixed set of tables. Every five seconds
 * after that it reads update_time again and reloads only the tables whose stamp moved, or whose
 * stamp is so recent that a later change could share the same second. Each table name goes through
 * reload, which copies the rows into the matching singleton. reload then passes the same name to
 * DomainStore and rebuilds the request handlers when DnsSetup reports a change.
 */
package admin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import alert.AlertConfig;
import app.file.Database;
import app.file.DbQuery;
import app.file.StringUtil;
import app.policy.AutoSwitchConfig;
import app.policy.QuotaStatus;
import app.policy.ScanOptions;
import app.welvito.AccessControl;
import app.welvito.AllowedIpList;
import app.welvito.ConditionalForwarder;
import app.welvito.DomainStore;
import app.welvito.RedirectionDic;
import dns.resolver.AdapResolver;
import dns.resolver.BlockDomainResolver;
import dns.resolver.DnsSetup;
import dns.resolver.HostResolver;
import nxd.classifier.PageClassifier;
import nxd.dao.AccessControlDao;
import nxd.dao.AllowedIpDao;
import nxd.dao.BlockPageDao;
import nxd.dao.ConditionalForwarderDao;
import nxd.dao.DnsSetupDao;
import nxd.dao.PolicyCxBlockDao;
import nxd.dao.PolicyNxProxyDao;
import nxd.dao.RedirectionDao;
import nxd.data.AccessControlData;
import nxd.data.AllowedIpData;
import nxd.data.ConditionalForwarderData;
import nxd.data.DnsSetupData;
import nxd.data.PolicyCxBlockData;
import nxd.data.PolicyNxProxyData;
import nxd.data.RedirectionData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fills the in-memory settings from the config DB at start-up, then polls update_time, where the
 * GUI's DAOs note each table they change, and reloads what has changed.
 */
class ConfigLoader extends Thread
{
	/**
	 * Owner of the request handlers; reload asks it to rebuild them when DnsSetup reports a
	 * change.
	 */
	private final Main app;
	private final Logger logger = LoggerFactory.getLogger(getClass());
	/**
	 * Last mtime seen for each table name. Entries stamped within the last second are removed
	 * again, so the next poll treats those tables as changed even if their stamp stays the same.
	 */
	private final Map<String, String> loadedTimes = new HashMap<String, String>();
	/**
	 * Pause between polls in milliseconds, so a GUI change reaches this process after roughly this
	 * delay plus the time its reload takes.
	 */
	private final int pollMillis = 5000;

	ConfigLoader(Main app)
	{
		this.app = app;
		// A daemon thread, so this endless loop does not keep the JVM alive once the other threads
		// end.
		setDaemon(true);
	}

	@Override
	public void run()
	{
		// Fills loadedTimes before the full load. The returned list is not needed, because loadAll
		// reloads its tables anyway. Without this step the first poll would find every entry
		// missing and report every table as changed.
		readUpdateTimes();
		loadAll();

		while(true)
		{
			StringUtil.sleep(pollMillis);
			poll();
		}
	}

	/**
	 * Reloads the tables whose update_time changed since the last look, or was within a second of it.
	 */
	void poll()
	{
		load(readUpdateTimes());
	}

	void loadAll()
	{
		// Tables loaded at start whatever their stamps. Other names, such as radius or block_page,
		// reach reload from poll once their update_time stamp changes.
		load(java.util.Arrays.asList("config", "dns_setup", "access_control", "allowed_ip", "conditional_forwarder", "redirection", "ldap", "alert",
				"policy_nxproxy", "policy_cxblock", "zone_file"));
		logger.info("CLlA, Settings loaded.");
	}

	/**
	 * Returns the tables whose mtime changed since the last call, and those whose mtime was the
	 * second the last call began in or the one before: mtime holds seconds, so a later save in that
	 * second, or one stamped in it that commits just after, leaves it the same.
	 */
	private List<String> readUpdateTimes()
	{
		List<String> changed = new java.util.ArrayList<String>();
		try(Database db = DbManager.getInstance().getDatabase())
		{
			// the database's clock, which stamps mtime, read before the stamps
			String second = db.queryString("select formatdatetime(dateadd('SECOND', -1, now()), 'yyyyMMddHHmmss')");
			try(DbQuery rs = db.query("select tname, mtime from update_time"))
			{
				while(rs.next())
				{
					String tname = rs.getString("tname");
					String mtime = rs.getString("mtime");
					// Map.put returns the previous stamp, or null for a table seen for the first
					// time, so a new row and a different stamp both count as changed.
					if(!mtime.equals(loadedTimes.put(tname, mtime))) changed.add(tname);
					// Stamps compare as yyyyMMddHHmmss strings. Example: with the database clock
					// at 12:00:05, second holds 12:00:04, so stamps of 12:00:04 or 12:00:05 are
					// forgotten and reported again on the next poll. A stamp of 12:00:03 stays and
					// is skipped until it changes.
					if(mtime.compareTo(second) >= 0) loadedTimes.remove(tname);
				}
			}
		}
		catch(Exception ex)
		{
			// A failed read is logged, and the tables found before the failure are still returned
			// and reloaded. The rest are picked up by a later poll, since their entries were not
			// updated.
			logger.error("CLrUT, {}", ex.toString());
		}
		return changed;
	}

	private void load(List<String> tnames)
	{
		for(String tname: tnames)
		{
			try
			{
				// Each table gets its own try, so one bad table doesn't stop the rest. Its
				// loadedTimes entry is already updated, so it is only tried again once its stamp
				// changes or is recent.
				reload(tname);
			}
			catch(Exception ex)
			{
				logger.error("CLr, {}, {}", tname, ex.toString());
			}
		}
	}

	private static String[] words(String list)
	{
		return list.trim().isEmpty() ? new String[0] : list.trim().split("\\s+");
	}

	void reload(String tname)
	{
		logger.info("CLr, Reloading {}.", tname);
		AppConfig config = AppConfig.getInstance();
		switch(tname)
		{
			case "config":
			case "radius":
				// AppConfig.reload reads both the cfg file and the config and radius tables, so
				// either table name triggers the whole reload.
				config.reload();
				// Runs after the reload so that the block resolver gets the block_redi_ip just
				// read.
				BlockDomainResolver.getInstance().setDomains(config.blockServerIp);
				// both payloads also read settings of AppConfig
				AutoSwitchConfig.getInstance().buildPayloads();
				ScanOptions.getInstance().buildArgs();
				break;

			case "dns_setup":
				DnsSetupData dns = new DnsSetupDao().selectOne();
				DnsSetup setup = DnsSetup.getInstance();
				setup.upstreamDnsArr[0] = dns.upstreamDns1;
				setup.upstreamDnsArr[1] = dns.upstreamDns2;
				setup.upstreamDnsArr[2] = dns.upstreamDns3;
				setup.upstreamTimeout = dns.upstreamTimeout;
				setup.respCacheSize = dns.respCacheSize;
				setup.usePersistentCache = dns.usePersistentCache;
				setup.useNegativeCache = dns.useNegativeCache;
				setup.minimalResponses = dns.minimalResponses;
				setup.localDns = dns.localDns;
				setup.localDomain = dns.localDomain;
				setup.localTimeout = dns.localTimeout;
				setup.useLocalDns = dns.useLocalDns;
				setup.dynamicDnsDomain = dns.dynamicDnsDomain;
				setup.dynamicDnsTtl = dns.dynamicDnsTtl;
				setup.enableDynamicDns = dns.enableDynamicDns;
				setup.httpsDnsType = dns.httpsDnsType;
				setup.httpsDnsUrl = dns.httpsDnsUrl;
				setup.httpsDnsTimeout = dns.httpsDnsTimeout;
				setup.failsafeWithUdp53 = dns.failsafeWithUdp53;
				setup.useHttpsDns = dns.useHttpsDns;
				setup.dropAttackRequestByDomain = dns.dropAttackRequestByDomain;
				setup.dropAttackRequestByIp = dns.dropAttackRequestByIp;
				setup.dropHostnameWithoutDomain = dns.dropHostnameWithoutDomain;
				setup.dropPtrForPrivateIp = dns.dropPtrForPrivateIp;
				setup.allowPtrForServerIp = dns.allowPtrForServerIp;
				setup.minCacheTtl = dns.minCacheTtl;
				setup.blockCacheTtl = dns.blockCacheTtl;
				setup.setBlockedTypes(dns.allowedRequestType, dns.blockedRequestType);
				QuotaStatus.getInstance().buildPayload();
				break;

			case "policy_nxproxy":
				PolicyNxProxyData nxproxy = new PolicyNxProxyDao().selectOne();
				AutoSwitchConfig autoSwitch = AutoSwitchConfig.getInstance();
				autoSwitch.enableFilter = nxproxy.enableFilter;
				autoSwitch.dnsName = nxproxy.autoSwitchDomain;
				autoSwitch.ldapDomains = nxproxy.localDomain;
				autoSwitch.enableAll = nxproxy.enableAndroid;
				autoSwitch.bypassPatterns = nxproxy.bypassedPackages;
				// Built after all five fields are set, so the payloads come from a single row.
				autoSwitch.buildPayloads();
				break;

			case "policy_cxblock":
				PolicyCxBlockData cxblock = new PolicyCxBlockDao().selectOne();
				ScanOptions scan = ScanOptions.getInstance();
				scan.eventFilterEnabled = cxblock.enableFilter;
				scan.countLimit = cxblock.cacheTtl;
				scan.setRules(cxblock.blockedKeyword);
				// Built after the flag, count and rules are set from the same row.
				scan.buildArgs();
				break;

			case "zone_transfer":
				HostResolver.getInstance().reload();
				break;

			case "zone_file":
				HostResolver.getInstance().loadZones();
				break;

			case "classifier_setup":
			case "classifier_ruleset":
				// Only with blacklist_type 5. For other types, changes to these tables do nothing
				// here beyond the DomainStore call below.
				if(config.blacklistType == 5) PageClassifier.getInstance().reset();
				break;

			case "access_control":
				AccessControlData acl = new AccessControlDao().selectOne();
				AccessControl access = AccessControl.getInstance();
				for(String ip: words(acl.dnsAllowed)) access.addDnsAllowed(ip);
				for(String ip: words(acl.dnsBlocked)) access.addDnsBlocked(ip);
				for(String ip: words(acl.bypassAll)) access.addBypassAll(ip);
				access.reload();
				break;

			case "allowed_ip":
				AllowedIpData allowed = new AllowedIpDao().selectOne();
				// an unreadable row keeps the lists as they are
				if(allowed == null) break;
				AllowedIpList list = AllowedIpList.getInstance();
				// the checks wait for the whole refill, so they never see the lists emptied
				synchronized(list)
				{
					list.clear();
					for(String ip: words(allowed.dnsAllowed)) list.addDnsAllowed(ip);
					for(String ip: words(allowed.dnsBlocked)) list.addDnsBlocked(ip);
					for(String ip: words(allowed.loginAllowed)) list.addLoginAllowed(ip);
					for(String ip: words(allowed.bypassAll)) list.addBypassAll(ip);
				}
				break;

			case "conditional_forwarder":
				ConditionalForwarder forwarder = ConditionalForwarder.getInstance();
				// Cleared and then refilled from every row, so rows deleted in the GUI disappear
				// here too.
				forwarder.clear();
				for(ConditionalForwarderData data: new ConditionalForwarderDao().selectList()) forwarder.add(data.domain, data.ip);
				break;

			case "redirection":
				RedirectionDic redirection = RedirectionDic.getInstance();
				redirection.clear();
				for(RedirectionData data: new RedirectionDao().selectList()) redirection.add(data.src, data.dst);
				break;

			case "ldap":
				AdapResolver.getInstance().loadResolvers();
				break;

			case "block_page":
				new BlockPageDao().writeCache();
				break;

			case "alert":
				AlertConfig.getInstance().loadFromDatabase();
				break;

			default:
				break;
		}
		// Called for every table name, including names the switch ignores.
		DomainStore.getInstance().reload(tname);

		DnsSetup dnsSetup = DnsSetup.getInstance();
		// Checked after the switch, so upstream settings just copied from dns_setup are seen. Any
		// table name can lead here once DnsSetup reports a change.
		if(dnsSetup.isChanged())
		{
			dnsSetup.saveUpstreamState();
			app.reloadRequestHandlers();
		}
	}
}
