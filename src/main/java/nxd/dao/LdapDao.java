/*
 * Keeps LDAP server settings in the config database's ldap table. It counts and lists entries of
 * one type, reads one entry, inserts or updates entries after validation, and deletes an entry
 * together with the users and groups linked to it. Connection tests and imports go through
 * LdapConnection and LdapImporter. Each change that succeeds asks the inherited cacheRefresher to
 * refresh the "whitelist" and "ldap" caches. Connections are closed by explicit calls, not
 * try-with-resources.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;

import nxd.adap.LdapConnection;
import nxd.adap.LdapImporter;
import nxd.data.LdapData;
import app.file.Database;
import app.file.DbQuery;
import app.file.LibNet;
import app.file.StringUtil;

public class LdapDao extends FirstDao {
    
    @Override
    public int selectCount() {
        // The count filters on the literal 2 while selectList formats LdapData.TYPE_LD, so the two
        // agree only while those values are equal.
        String sql = "select count(*) from ldap where ldap_type = 2";
        final Database db = DaoUtil.getDbConfig();
        final int count = db.queryInt(sql);
        db.close();
        return count;
    }
    
    /**
     * The passwd column fills both passwd and passwdNotEncoded; flag columns are read as booleans
     * through getFlag.
     */
    protected LdapData mapRow(final DbQuery q) {
        final LdapData data = new LdapData();
        data.id = q.getInt("id");
        data.host = q.getString("host");
        data.admin = q.getString("admin");
        data.passwd = q.getString("passwd");
        data.passwdNotEncoded = q.getString("passwd");
        data.basedn = q.getString("basedn");
        data.domain = q.getString("domain");
        data.period = q.getInt("period");
        data.followReferral = q.getFlag("follow_referral");
        data.ldapType = q.getInt("ldap_type");
        data.excludeKeyword = q.getString("exclude_keyword");
        data.useSsl = q.getFlag("use_ssl");
        data.port = q.getInt("port");
        data.sslCertificateCn = q.getString("ssl_certificate_cn");
        
        return data;
    }
    
    @Override
    public List<LdapData> selectList() {
        final String sql = String.format("select * from ldap where ldap_type = %s order by id desc", LdapData.TYPE_LD);

        LdapData data;
        final List<LdapData> l = new ArrayList<>();
        final Database db = DaoUtil.getDbConfig();
        final DbQuery q = db.query(sql);
        while (q.next()) {
            data = this.mapRow(q);
            l.add(data);
        }
        q.close();
        db.close();
        return l;
    }
    
    /**
     * Users and groups with this ldap_id are removed before the ldap row. updateOrFail throws, so
     * the first failure skips the remaining deletes and returns false. DaoUtil.deleteOrphan must
     * then succeed before the caches are refreshed.
     */
    @Override
    public boolean delete(final int id) {
        final Database db = DaoUtil.getDbConfig();
        try {
            db.updateOrFail("delete from user where ldap_id = ?", new Object[] { id });
            db.updateOrFail("delete from grp where ldap_id = ?", new Object[] { id });
            db.updateOrFail("delete from ldap where id = ?", new Object[] { id });
        } catch (Exception e) {
            logger.error("DB error!");
            return false;
        } finally {
            db.close();
        }
        
        if (DaoUtil.deleteOrphan() == false) {
            logger.error("DB error!");
            return false;
        }
        
        super.cacheRefresher.requestRefresh("whitelist");
        super.cacheRefresher.requestRefresh("ldap");
        return true;
    }
    
    /**
     * The host must be an IPv4 literal, so a host name is rejected; admin and base DN must be
     * non-empty, and no other field is checked.
     */
    private boolean validate(final LdapData data) {
        if (LibNet.isIpv4(data.host) == false) {
            logger.error("LDcP, Invalid host IP!");
            return false;
        }
        
        if (StringUtil.isEmpty(data.admin)) {
            logger.error("LDcP, Admin missing!");
            return false;
        }
        
        if (StringUtil.isEmpty(data.basedn)) {
            logger.error("LDcP, Base DN missing!");
            return false;
        }
        
        return true;
    }
    
    /**
     * Stores only host, admin, password, base DN, domain and period, and forces the type to
     * TYPE_LD; the other columns keep their defaults until update sets them. updateAndClose closes
     * the connection it runs on.
     */
    public boolean insert(final LdapData data) {
        data.sanitize();
        
        if (this.validate(data) == false) {
            return false;
        }

        if (DaoUtil.getDbConfig().updateAndClose(
                "insert into ldap(host, admin, passwd, basedn, domain, period, ldap_type)"
                        + " values(?, ?, ?, ?, ?, ?, ?)",
                new Object[] { data.host, data.admin, data.passwd,
                        data.basedn, data.domain, data.period,
                        LdapData.TYPE_LD}) == false) {
            logger.error("DB error!");
            return false;
        }
        
        super.cacheRefresher.requestRefresh("whitelist");
        super.cacheRefresher.requestRefresh("ldap");
        return true;
    }
    
    /**
     * Throws with the connection's error message when the connection or query test fails; if the
     * connection test fails with an empty message, a generic text is used. The connection is
     * closed before each throw and the message is read after closing.
     */
    public void test(final int id) throws Exception {
        final LdapConnection ldapCon = new LdapConnection(id);

        if (ldapCon.testConnection() == false) {
            ldapCon.close();
            
            if (ldapCon.getErrorMessage().length() > 0) {
                throw new Exception(ldapCon.getErrorMessage());
            } else {
                throw new Exception("There might be no user or group.");
            }
        }
        
        if (ldapCon.testQuery() == false) {
            ldapCon.close();
            throw new Exception(ldapCon.getErrorMessage());
        }
        
        ldapCon.close();
    }
    
    /**
     * Returns the file path from LdapImporter, or null after logging when the import fails.
     */
    public String importLdap(final int ldapId) {
        final LdapImporter importer = new LdapImporter();
        final String filePath = importer.importLdap(ldapId);
        
        if (filePath == null) {
            logger.error("LDiL, LDAP Import failed!");
        }
        
        return filePath;
    }
    
    /**
     * Returns null when no row has this id, closing the connection first.
     */
    public LdapData selectOne(final int id) {
        final Database db = DaoUtil.getDbConfig();
        final DbQuery q = db.openQuery("select * from ldap where id = ?", new Object[] { id });
        if (q == null) {
            db.close();
            return null;
        }
        
        final LdapData data = this.mapRow(q);
        q.close();
        db.close();

        return data;
    }
    
    /**
     * Writes every editable column; booleans go in as ints through boolToInt. The values must
     * follow the placeholder order, with id last. Unlike insert, ldapType comes from data, so an
     * update can change the type.
     */
    public boolean update(final LdapData data) {
        data.sanitize();
        
        if (this.validate(data) == false) {
            return false;
        }
        
        final Database db = DaoUtil.getDbConfig();
        
        String sql = "update ldap set host = ?, admin = ?, passwd = ?, basedn = ?"
                + ", domain = ?, period = ?, follow_referral = ?, ldap_type = ?, exclude_keyword = ?";
        
        sql += ", use_ssl = ?, port = ?";
        sql += ", ssl_certificate_cn = ?";
        
        sql += " where id = ?";
        if (db.updateAndClose(sql, new Object[] { data.host, data.admin,
                data.passwd, data.basedn, data.domain, data.period,
                StringUtil.boolToInt(data.followReferral), data.ldapType,
                data.excludeKeyword,
                StringUtil.boolToInt(data.useSsl), data.port, 
                data.sslCertificateCn,
                data.id }) == false) {
            logger.error("DB error!");
            return false;
        }
        
        super.cacheRefresher.requestRefresh("whitelist");
        super.cacheRefresher.requestRefresh("ldap");
        return true;
    }
}
