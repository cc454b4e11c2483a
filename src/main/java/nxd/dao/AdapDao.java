/*
 * Handles Active Directory entries in the ldap table by extending LdapDao so that rows map to
 * AdapData. All reads go through toAdapData, which fills default user and group filters when they
 * are empty. insert and update sanitize the data, then require an IPv4 host, an admin and a base
 * DN. They write with updateAndClose and refresh the ldap cache; update refreshes the whitelist
 * cache as well. Each method takes a config connection from DaoUtil and closes it before
 * returning.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;

import nxd.data.AdapData;
import nxd.data.LdapData;
import app.file.Database;
import app.file.DbQuery;
import app.file.LibNet;
import app.file.StringUtil;

public class AdapDao extends LdapDao {
	//constructor
	public AdapDao() {
	}
	// override
	@Override
	protected LdapData mapRow(DbQuery rs) {
		// Routes LdapDao's row mapping through toAdapData, so base-class queries yield AdapData
		// objects.
		return this.toAdapData(rs);
	}
	@Override
	public int selectCount() {
		// Counts rows with the literal ldap_type 1.
		String sql = "select count(*) from ldap where ldap_type = 1";
		Database dbConfig = DaoUtil.getDbConfig();
		int count = dbConfig.queryInt(sql);
		dbConfig.close();
		return count;
	}
	protected AdapData toAdapData(DbQuery rs) {
		AdapData data = new AdapData();
		data.id = rs.getInt("id");
		data.host = rs.getString("host");
		data.admin = rs.getString("admin");
		data.passwd = rs.getString("passwd");
		// Both password fields start out as the stored column value.
		data.passwdNotEncoded = rs.getString("passwd");
		data.basedn = rs.getString("basedn");
		data.domain = rs.getString("domain");
		data.period = rs.getInt("period");
		data.followReferral = rs.getBoolean("follow_referral");
		data.ldapType = rs.getInt("ldap_type");
		data.excludeKeyword = rs.getString("exclude_keyword");
		data.excludeEmptyGroup = rs.getBoolean("exclude_empty_group");
		data.dnsIp = rs.getString("dns_ip");
		data.dnsTimeout = rs.getInt("dns_timeout");
		data.dnsLoadBalance = rs.getBoolean("dns_load_balance");
		data.useSsl = rs.getBoolean("use_ssl");
		data.port = rs.getInt("port");
		data.sslCertificateCn = rs.getString("ssl_certificate_cn");
		data.userFilter = rs.getString("user_filter");
		data.grpFilter = rs.getString("grp_filter");
		// An empty filter falls back to the defaults, so readers get a filter string even for rows
		// stored without one.
		if(StringUtil.isEmpty(data.userFilter)) {
			data.userFilter = "(&(objectCategory=person)(objectClass=user))";
		}
		if(StringUtil.isEmpty(data.grpFilter)) {
			data.grpFilter = "(objectClass=group)";
		}
		return data;
	}
	@Override
	public AdapData selectOne(int id) {
		Database dbConfig = DaoUtil.getDbConfig();
		String sql = "select * from ldap where id = ? and ldap_type = ?";
		DbQuery rs = dbConfig.openQuery(sql, id, LdapData.TYPE_AD);
		// A null result means no row came back; the connection is still closed before returning
		// null.
		if(rs == null) {
			dbConfig.close();
			return null;
		}
		AdapData data = this.toAdapData(rs);
		rs.close();
		dbConfig.close();
		return data;
	}
	@Override
	public List<LdapData> selectList() {
		Database dbConfig = DaoUtil.getDbConfig();
		// TYPE_AD is formatted straight into the SQL text; selectOne binds it as a parameter
		// instead.
		String sql = String.format("select * from ldap where ldap_type = %s order by id desc", LdapData.TYPE_AD);
		List<LdapData> data = new ArrayList<>();
		DbQuery rs = dbConfig.query(sql);
		while(rs.next()) {
			data.add(this.toAdapData(rs));
		}
		rs.close();
		dbConfig.close();
		return data;
	}
	private boolean validate(AdapData data) {
		// The host must be an IPv4 literal, so a host name fails validation.
		if(!LibNet.isIpv4(data.host)) {
			logger.error("AdapDao.checkParam, Invalid host IP!");
			return false;
		}
		if(StringUtil.isEmpty(data.admin)) {
			logger.error("AdapDao.checkParam, Admin missing!");
			return false;
		}
		if(StringUtil.isEmpty(data.basedn)) {
			logger.error("AdapDao.checkParam, Base DN missing!");
			return false;
		}
		return true;
	}
	public boolean insert(AdapData data) {
		data.sanitize();
		if(!this.validate(data)) {
			return false;
		}
		Database dbConfig = DaoUtil.getDbConfig();
		// Only these columns are set; the table supplies the rest.
		String sql = "insert into ldap(host, admin, passwd, basedn, domain, period, ldap_type, dns_ip, user_filter, grp_filter)";
		sql += " values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		// New rows get these default filters, whatever filters data carries.
		String userFilter = "(&(objectCategory=person)(objectClass=user))";
		String grpFilter = "(objectClass=group)";
		if(!dbConfig.updateAndClose(sql, data.host, data.admin, data.passwd, data.basedn, data.domain, data.period, LdapData.TYPE_AD, data.dnsIp, userFilter, grpFilter)) {
			logger.error("DB error!");
			return false;
		}
		cacheRefresher.refresh("ldap");
		return true;
	}
	public boolean update(AdapData data) {
		data.sanitize();
		if(!this.validate(data)) {
			return false;
		}
		Database dbConfig = DaoUtil.getDbConfig();
		String sql = "update ldap set host = ?, admin = ?, passwd = ?, basedn = ?";
		sql += ", domain = ?, period = ?, follow_referral = ?, ldap_type = ?, exclude_keyword = ?";
		sql += ", dns_ip = ?, dns_timeout = ?, dns_load_balance = ?, use_ssl = ?, port = ?";
		sql += ", ssl_certificate_cn = ?, user_filter = ?, grp_filter = ?, exclude_empty_group = ?";
		sql += " where id = ?";
		// Booleans go through toDbValue. Every column, the filters included, is taken from data.
		if(!dbConfig.updateAndClose(sql, data.host, data.admin, data.passwd, data.basedn, data.domain, data.period,
				StringUtil.toDbValue(data.followReferral), data.ldapType, data.excludeKeyword,
				data.dnsIp, data.dnsTimeout, StringUtil.toDbValue(data.dnsLoadBalance), StringUtil.toDbValue(data.useSsl),data.port,
				data.sslCertificateCn, data.userFilter, data.grpFilter, StringUtil.toDbValue(data.excludeEmptyGroup),
				data.id)) {
			logger.error("DB error!");
			return false;
		}
		// update refreshes the whitelist cache as well as ldap; insert refreshes only ldap.
		cacheRefresher.refresh("whitelist");
		cacheRefresher.refresh("ldap");
		return true;
	}
}
