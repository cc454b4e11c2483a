/*
 * Holds the global settings as public fields. Its sanitize override bounds string lengths and
 * numeric ranges through StringUtil helpers, and lowercases the GUI language and date format. It
 * changes values but never rejects them, and it does not check that they are consistent with each
 * other.
 */
package nxd.data;

import app.file.StringUtil;

public class ConfigData extends FirstData {

    public String blockRediIp = "";
    public boolean silentBlock = false;
    public String rfBlockRediIp = "";
    public String ipv6BlockRediIp = "";
    public boolean enableLogin = false;
    public boolean disableLoginRedirection = false;
    public String loginDomain = "";
    public String logoutDomain = "";
    public int loginSessionTtl = 0;
    public String syslogHost = "";
    public int syslogPort = 0;
    public boolean exportBlockedOnly = false;
    public boolean fromEachNode = false;
    public boolean syslogJson = false;
    public boolean remoteLogging = false;
    public boolean fileExport = false;
    public String netflowIp = "";
    public int netflowPort = 0;
    public boolean useNetflow = false;
    public boolean bypassMsUpdate = false;
    public int logRetentionDays = 0;
    public boolean sslOnly = false;
    public int autoBackupDays = 0;
    public String adminDomain = "";
    public int agentPolicyUpdatePeriod = 0;
    public boolean aQueryOnly = false;
    public String guiLang = "";
    public String guiDateFormat = "";
    public boolean disableVersionCheck = false;
    public int webLoginLimit = 0;

    @Override
    public void sanitize() {
        blockRediIp = StringUtil.truncate(blockRediIp, 100);
        rfBlockRediIp = StringUtil.truncate(rfBlockRediIp, 100);
        ipv6BlockRediIp = StringUtil.truncate(ipv6BlockRediIp, 100);
        loginDomain = StringUtil.truncate(loginDomain, 255);
        logoutDomain = StringUtil.truncate(logoutDomain, 255);
        // The bounds 5 and 1440 do not include the field default of 0, so a session TTL that was
        // never set is still passed to clamp with a range it lies outside.
        loginSessionTtl = StringUtil.clamp(loginSessionTtl, 5, 1440);
        syslogHost = StringUtil.truncate(syslogHost, 100);
        netflowIp = StringUtil.truncate(netflowIp, 100);
        logRetentionDays = StringUtil.clamp(logRetentionDays, 0, 400);
        autoBackupDays = StringUtil.clamp(autoBackupDays, 0, 30);
        adminDomain = StringUtil.truncate(adminDomain, 255);
        // As with loginSessionTtl, the lower bound of 60 is above the default of 0.
        agentPolicyUpdatePeriod = StringUtil.clamp(agentPolicyUpdatePeriod, 60, 600);
        // toLowerCase is called directly, so if guiLang or guiDateFormat has been set to null this
        // throws NullPointerException; the empty-string defaults avoid that.
        guiLang = guiLang.toLowerCase();
        guiDateFormat = guiDateFormat.toLowerCase();
        webLoginLimit = StringUtil.clamp(webLoginLimit, 0, 100000);
    }
}
