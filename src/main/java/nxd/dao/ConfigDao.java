/*
 * Loads the single config row into a ConfigData for the admin GUI. selectOneLocal() opens a config
 * session, reads every column into the matching field and returns the object.
 */
package nxd.dao;

import nxd.data.ConfigData;
import app.file.Database;
import app.file.DbQuery;

/**
 * The single row of the config table.
 */
public class ConfigDao extends FirstDao {

    /**
     * Returns a ConfigData with its default field values when openQuery yields null, that is when
     * no row could be read.
     */
    public ConfigData selectOneLocal() {
        ConfigData data = new ConfigData();

        try (Database db = DaoUtil.getDbConfig()) {
            // openQuery is positioned on the first row, so the getters below read it without a
            // next() call.
            DbQuery q = db.openQuery("select * from config");
            if (q == null) {
                return data;
            }

            data.blockRediIp = q.getString("block_redi_ip");
            data.silentBlock = q.getFlag("silent_block");
            data.rfBlockRediIp = q.getString("rf_block_redi_ip");
            data.ipv6BlockRediIp = q.getString("ipv6_block_redi_ip");
            data.enableLogin = q.getFlag("enable_login");
            data.disableLoginRedirection = q.getFlag("disable_login_redirection");
            data.loginDomain = q.getString("login_domain");
            data.logoutDomain = q.getString("logout_domain");
            data.loginSessionTtl = q.getInt("login_session_ttl");
            data.syslogHost = q.getString("syslog_host");
            data.syslogPort = q.getInt("syslog_port");
            data.exportBlockedOnly = q.getFlag("export_blocked_only");
            data.fromEachNode = q.getFlag("from_each_node");
            data.syslogJson = q.getFlag("syslog_json");
            data.remoteLogging = q.getFlag("remote_logging");
            data.fileExport = q.getFlag("file_export");
            data.netflowIp = q.getString("netflow_ip");
            data.netflowPort = q.getInt("netflow_port");
            data.useNetflow = q.getFlag("use_netflow");
            data.bypassMsUpdate = q.getFlag("bypass_ms_update");
            data.logRetentionDays = q.getInt("log_retention_days");
            data.sslOnly = q.getFlag("ssl_only");
            data.autoBackupDays = q.getInt("auto_backup_days");
            data.adminDomain = q.getString("admin_domain");
            data.agentPolicyUpdatePeriod = q.getInt("agent_policy_update_period");
            data.aQueryOnly = q.getFlag("a_query_only");
            data.guiLang = q.getString("gui_lang");
            data.guiDateFormat = q.getString("gui_date_format");
            data.disableVersionCheck = q.getFlag("disable_version_check");
            data.webLoginLimit = q.getInt("web_login_limit");
            // Closed by hand because the query is not declared in the try-with-resources header.
            q.close();
        }

        return data;
    }
}
