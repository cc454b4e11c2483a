/*
 * Reads and writes the single dns_setup row of the config DB. selectOne() copies every column into
 * a DnsSetupData. update() sanitizes such an object, writes all its fields back in one statement
 * and then asks cacheRefresher to refresh "dns_setup".
 */
package nxd.dao;

import nxd.data.DnsSetupData;
import app.file.Database;
import app.file.DbQuery;
import app.file.StringUtil;

/**
 * The single dns_setup row: upstream and local DNS, answer cache, DNS over HTTPS, attack
 * protection and the allowed/blocked query types.
 */
public class DnsSetupDao extends FirstDao {
	/**
	 * Returns the data object in every case; fields not read keep their defaults.
	 */
	public DnsSetupData selectOne() {
		String sql = "select * from dns_setup";
		DnsSetupData data = new DnsSetupData();
		try(Database dbConfig = DaoUtil.getDbConfig()) {
			// openQuery positions on the first and only row, so no next() call is needed.
			try(DbQuery rs = dbConfig.openQuery(sql)) {
				data.upstreamDns1 = rs.getString("upstream_dns1");
				data.upstreamDns2 = rs.getString("upstream_dns2");
				data.upstreamDns3 = rs.getString("upstream_dns3");
				data.upstreamTimeout = rs.getInt("upstream_timeout");
				data.upstreamLoadBalance = rs.getFlag("upstream_load_balance");
				data.cltCacheTtl = rs.getInt("clt_cache_ttl");
				data.respCacheSize = rs.getInt("resp_cache_size");
				data.usePersistentCache = rs.getFlag("use_persistent_cache");
				data.useNegativeCache = rs.getFlag("use_negative_cache");
				data.minimalResponses = rs.getFlag("minimal_responses");
				data.localDns = rs.getString("local_dns");
				data.localDomain = rs.getString("local_domain");
				data.localTimeout = rs.getInt("local_timeout");
				data.localLoadBalance = rs.getFlag("local_load_balance");
				data.useLocalDns = rs.getFlag("use_local_dns");
				data.dynamicDnsDomain = rs.getString("dynamic_dns_domain");
				data.dynamicDnsTtl = rs.getInt("dynamic_dns_ttl");
				data.enableDynamicDns = rs.getFlag("enable_dynamic_dns");
				data.inMemoryCacheSize = rs.getInt("in_memory_cache_size");
				data.persistentCacheSize = rs.getInt("persistent_cache_size");
				data.negativeCacheSize = rs.getInt("negative_cache_size");
				data.minCacheTtl = rs.getInt("min_cache_ttl");
				data.blockCacheTtl = rs.getInt("block_cache_ttl");
				data.httpsDnsType = rs.getInt("https_dns_type");
				data.httpsDnsUrl = rs.getString("https_dns_url");
				data.httpsDnsTimeout = rs.getInt("https_dns_timeout");
				data.failsafeWithUdp53 = rs.getFlag("failsafe_with_udp53");
				data.useHttpsDns = rs.getFlag("use_https_dns");
				data.dropAttackRequestByDomain = rs.getFlag("drop_attack_request_by_domain");
				data.dropAttackRequestByIp = rs.getFlag("drop_attack_request_by_ip");
				data.dropHostnameWithoutDomain = rs.getFlag("drop_hostname_without_domain");
				data.dropPtrForPrivateIp = rs.getFlag("drop_ptr_for_private_ip");
				data.allowPtrForServerIp = rs.getFlag("allow_ptr_for_server_ip");
				data.allowedRequestType = rs.getString("allowed_request_type");
				data.blockedRequestType = rs.getString("blocked_request_type");
			}
		} catch(Exception e) {
			// Any exception while reading is swallowed, and the fields set before it are returned
			// with the rest at their defaults.
			;
		}
		return data;
	}
	public boolean update(DnsSetupData data) {
		// Sanitizes the data before it is written.
		data.sanitize();
		Database dbConfig = DaoUtil.getDbConfig();
		// No where clause: every row of dns_setup is updated, which matches the one-row table.
		String sql = "update dns_setup set upstream_dns1 = ?, upstream_dns2 = ?, upstream_dns3 = ?, upstream_timeout = ?, upstream_load_balance = ?"
				+ ", clt_cache_ttl = ?, resp_cache_size = ?, use_persistent_cache = ?, use_negative_cache = ?, minimal_responses = ?"
				+ ", local_dns = ?, local_domain = ?, local_timeout = ?, local_load_balance = ?, use_local_dns = ?"
				+ ", dynamic_dns_domain = ?, dynamic_dns_ttl = ?, enable_dynamic_dns = ?"
				+ ", in_memory_cache_size = ?, persistent_cache_size = ?, negative_cache_size = ?, min_cache_ttl = ?, block_cache_ttl = ?"
				+ ", https_dns_type = ?, https_dns_url = ?, https_dns_timeout = ?, failsafe_with_udp53 = ?, use_https_dns = ?"
				+ ", drop_attack_request_by_domain = ?, drop_attack_request_by_ip = ?, drop_hostname_without_domain = ?"
				+ ", drop_ptr_for_private_ip = ?, allow_ptr_for_server_ip = ?, allowed_request_type = ?, blocked_request_type = ?";
		// The arguments must follow the placeholder order of the SQL exactly: 35 values, with each
		// boolean turned into its stored form by StringUtil.boolToStr. Adding a column means
		// adding it at the same position in both.
		if(!dbConfig.updateAndClose(sql,
				data.upstreamDns1, data.upstreamDns2, data.upstreamDns3, data.upstreamTimeout, StringUtil.boolToStr(data.upstreamLoadBalance),
				data.cltCacheTtl, data.respCacheSize, StringUtil.boolToStr(data.usePersistentCache), StringUtil.boolToStr(data.useNegativeCache), StringUtil.boolToStr(data.minimalResponses),
				data.localDns, data.localDomain, data.localTimeout, StringUtil.boolToStr(data.localLoadBalance), StringUtil.boolToStr(data.useLocalDns),
				data.dynamicDnsDomain, data.dynamicDnsTtl, StringUtil.boolToStr(data.enableDynamicDns),
				data.inMemoryCacheSize, data.persistentCacheSize, data.negativeCacheSize, data.minCacheTtl, data.blockCacheTtl,
				data.httpsDnsType, data.httpsDnsUrl, data.httpsDnsTimeout, StringUtil.boolToStr(data.failsafeWithUdp53), StringUtil.boolToStr(data.useHttpsDns),
				StringUtil.boolToStr(data.dropAttackRequestByDomain), StringUtil.boolToStr(data.dropAttackRequestByIp), StringUtil.boolToStr(data.dropHostnameWithoutDomain),
				StringUtil.boolToStr(data.dropPtrForPrivateIp), StringUtil.boolToStr(data.allowPtrForServerIp), data.allowedRequestType, data.blockedRequestType)) {
			logger.error("DB error!");
			return false;
		}
		// Runs only after a successful write, so a failed update leaves the cached settings as
		// they were.
		cacheRefresher.refresh("dns_setup");
		return true;
	}
}
