package admin;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.file.Database;
import app.file.DbQuery;
import app.file.FileUtil;
import app.file.LibNet;
import app.file.StringUtil;

/**
 * The server's settings, one field per setting. Start-up values come from the key = value file
 * Paths.cfgFile; the GUI settings come from the config and radius tables when the config DB can
 * be reached. NxAdmin loads it too, in its own process: then the DB part may be missing or locked
 * and the file values stay.
 */
public class AppConfig
{
	/**
	 * getInstance and getFileInstance share this one object: whichever runs first decides whether
	 * the DB settings were read, and only reload() adds them later.
	 */
	private static AppConfig instance = null;

	private Logger logger = LoggerFactory.getLogger(getClass());

	// cluster: cluster_mode 1 = master, 2 = slave, anything else = stand alone
	public boolean isMasterNode = false;
	public boolean isSlaveNode = false;
	public String masterIp = "";
	public String[] slaveIps = new String[0];
	public boolean useDoubleCheck = false;

	// 1..5; 3 = Zvelo, 4 = Komodia, 5 = Jahaslist and the classifier
	public int blacklistType = 5;

	// listeners
	public String bindAddress = "0.0.0.0";
	public int dnsPort = 53;
	public int tlsPort = 853;
	public int httpPort = 80;
	public int httpsPort = 443;
	public int loginPort = 19002;
	public int dbTcpPort = 19003;
	public int nodePort = 19004;
	public int adminPort = 19005;
	public int localResolverPort = 0;
	public List<String> upstreamDnsList = new ArrayList<String>();
	public boolean useWebServer = true;
	public boolean useTlsServer = true;
	public int requestHandlerCount = 10;
	public int requestQueueSize = 10000;
	public int tlsMaxHandlers = 100;
	public int tlsMaxIdleHandlers = 10;
	public int dnsTimeout = 5;
	public String netOption = "";
	public String dohServerName = "";
	public String serverName = "";

	// behaviour
	public int serviceType = 0;
	public int clientType = 0;
	public int attackThreshold = 1000;
	public int ldapPageSize = 500;
	public boolean skipRequestCount = false;
	public boolean demoFlag = false;
	public boolean forceRecat = false;
	public boolean quotaEnabled = true;
	public boolean azureEnabled = false;
	public String azureDomainName = "";
	public boolean fdFilterEnabled = false;
	public boolean safeBrowsing = false;
	public boolean removeOptPayload = false;
	public boolean useRedirectIp = false;
	public String redirectIp = "";
	public String loginKeyColumn = "name";
	public String tokenParam = "";
	public String adminSecret = "";
	public String serverDomain = "";
	public String serverKey = "";
	public String serverZone = "";

	// report and licence
	public String userId = "";
	public String machineId = "";
	public String lastCheck = "";
	public String dnsHostSummary = "";

	// config table
	public String systemId = "";
	public int retentionDays = 30;
	public boolean useNetflow = false;
	public int netflowPort = 2055;
	public String netflowRouterIp = "";
	public String adminDomain = "";
	public String loginDomain = "";
	public String logoutDomain = "";
	public String guiDateFormat = "yyyy-mm-dd";
	public String dayDateFormat = "yyyy-MM-dd";
	public String monthDateFormat = "MM-dd";
	public boolean versionCheckDisabled = false;
	public String blockServerIp = "";
	public String publicBlockIp = "";
	public boolean zeroIpBlocking = false;
	public boolean userAuthEnabled = false;

	// radius table
	public boolean useRadius = false;
	public int radiusAcctPort = 1813;
	public String radiusSecret = "";
	public boolean radiusLogout = false;
	public String[] radiusDomains = new String[0];
	public boolean radiusAddUser = false;
	public String defaultGroup = "";

	// file-only values behind the methods below
	String dbPassword = "";
	private String keystoreFile = "";
	private String keystorePassword = "";
	private String killSwitchDomain = "";
	public String killSwitchDohUrl = "";
	private String defaultTypeName = "";

	private AppConfig()
	{
	}

	public static synchronized AppConfig getInstance()
	{
		if(instance == null)
		{
			// Assigned before reload: loadDb reaches DbManager.clusterUrl, which calls getInstance
			// again on this thread. The lock is reentrant, so that call gets this object with its
			// file values already set instead of building a second one.
			instance = new AppConfig();
			instance.reload();
		}
		return instance;
	}

	/**
	 * The client's settings: the cfg file only, so that NxAdmin never opens the server's
	 * databases.
	 */
	public static synchronized AppConfig getFileInstance()
	{
		// If this runs first, a later getInstance returns this object without the DB settings.
		if(instance == null)
		{
			instance = new AppConfig();
			instance.loadFile();
		}
		return instance;
	}

	/**
	 * Reads the cfg file again, then the DB settings. Called after blacklist_type was written to
	 * the file (LicenseDao) and by whoever reloads the config tables.
	 */
	public synchronized void reload()
	{
		// The file comes first because loadDb connects with dbPassword, isSlaveNode, masterIp and
		// dbTcpPort, all of which are read from the file.
		loadFile();
		loadDb();
	}

	private void loadFile()
	{
		Map<String, String> map = FileUtil.readPropertyMap(Paths.cfgFile);

		int clusterMode = num(map, "cluster_mode", 0);
		isMasterNode = clusterMode == 1;
		isSlaveNode = clusterMode == 2;
		masterIp = str(map, "master_ip", "");
		// Comma or space separated. A missing key gives an empty array.
		slaveIps = list(map, "slave_ip");
		useDoubleCheck = flag(map, "use_double_check", false);

		blacklistType = num(map, "blacklist_type", 5);

		bindAddress = str(map, "bind_address", "0.0.0.0");
		dnsPort = num(map, "dns_port", 53);
		tlsPort = num(map, "tls_port", 853);
		httpPort = num(map, "http_port", 80);
		httpsPort = num(map, "https_port", 443);
		loginPort = num(map, "login_port", 19002);
		dbTcpPort = num(map, "db_tcp_port", 19003);
		nodePort = num(map, "node_port", 19004);
		adminPort = num(map, "admin_port", 19005);
		localResolverPort = num(map, "local_resolver_port", 0);
		// Each load makes a new list, so code holding the previous list keeps it unchanged.
		upstreamDnsList = new ArrayList<String>();
		for(String s: list(map, "upstream_dns")) upstreamDnsList.add(s);
		useWebServer = flag(map, "use_web_server", true);
		useTlsServer = flag(map, "use_tls_server", true);
		requestHandlerCount = num(map, "request_handler_count", 10);
		requestQueueSize = num(map, "request_queue_size", 10000);
		tlsMaxHandlers = num(map, "tls_max_handlers", 100);
		tlsMaxIdleHandlers = num(map, "tls_max_idle_handlers", 10);
		dnsTimeout = num(map, "dns_timeout", 5);
		netOption = str(map, "net_option", "");
		// Taken only while still empty, so later reloads keep the first value even if the file
		// changes.
		if(StringUtil.isEmpty(dohServerName)) dohServerName = str(map, "doh_server_name", "");
		// The host name is the default only when server_name is missing or blank.
		serverName = str(map, "server_name", LibNet.getLocalHostName());

		serviceType = num(map, "service_type", 0);
		clientType = num(map, "client_type", 0);
		attackThreshold = num(map, "attack_threshold", 1000);
		ldapPageSize = num(map, "ldap_page_size", 500);
		demoFlag = flag(map, "demo_flag", false);
		forceRecat = flag(map, "force_recat", false);
		quotaEnabled = flag(map, "quota_enabled", true);
		azureEnabled = flag(map, "azure_enabled", false);
		azureDomainName = str(map, "azure_domain_name", "");
		fdFilterEnabled = flag(map, "fd_filter_enabled", false);
		safeBrowsing = flag(map, "safe_browsing", false);
		removeOptPayload = flag(map, "remove_opt_payload", false);
		useRedirectIp = flag(map, "use_redirect_ip", false);
		redirectIp = str(map, "redirect_ip", "");
		loginKeyColumn = str(map, "login_key_column", "name");
		tokenParam = str(map, "token_param", "");
		adminSecret = str(map, "admin_secret", "");
		serverDomain = str(map, "server_domain", "");
		serverKey = str(map, "server_key", "");
		serverZone = str(map, "server_zone", "");

		userId = str(map, "user_id", "");
		machineId = str(map, "machine_id", "");
		lastCheck = str(map, "last_check", "");
		dnsHostSummary = str(map, "dns_host_summary", "");

		// DB settings; the file value is used while the config DB can't be read
		retentionDays = num(map, "log_retention_days", 30);

		dbPassword = str(map, "db_password", "");
		keystoreFile = str(map, "keystore_file", Paths.homeDir + "/conf/keystore.p12");
		keystorePassword = str(map, "keystore_password", "changeit");
		killSwitchDomain = str(map, "kill_switch_domain", "killswitch.vendor.example");
		killSwitchDohUrl = str(map, "kill_switch_doh_url", "https://dns.google/dns-query");
		// These are static fields of LibNet, so each load resets them for the whole process.
		LibNet.publicDns = str(map, "public_dns", "8.8.8.8");
		LibNet.ntpHost = str(map, "ntp_server", "pool.ntp.org");
		defaultTypeName = str(map, "default_type_name", "UNKNOWN");
	}

	private void loadDb()
	{
		// On a slave this is the master's config DB over TCP.
		try(Database db = DbManager.getInstance().getConfigSession())
		{
			try(DbQuery rs = db.openQuery("select * from config"))
			{
				// A missing config result leaves every DB field at its file value, and the radius
				// table is not read either.
				if(rs == null) return;
				systemId = rs.getString("system_id");
				retentionDays = rs.getInt("log_retention_days");
				useNetflow = StringUtil.toBoolean(rs.getString("use_netflow"));
				netflowPort = rs.getInt("netflow_port");
				netflowRouterIp = rs.getString("netflow_ip");
				adminDomain = rs.getString("admin_domain");
				loginDomain = rs.getString("login_domain");
				logoutDomain = rs.getString("logout_domain");
				// Also sets dayDateFormat and monthDateFormat.
				setGuiDateFormat(rs.getString("gui_date_format"));
				versionCheckDisabled = StringUtil.toBoolean(rs.getString("disable_version_check"));
				blockServerIp = rs.getString("block_redi_ip");
				publicBlockIp = rs.getString("rf_block_redi_ip");
				zeroIpBlocking = StringUtil.toBoolean(rs.getString("silent_block"));
				userAuthEnabled = StringUtil.toBoolean(rs.getString("enable_login"));
			}

			try(DbQuery rs = db.openQuery("select * from radius"))
			{
				// The config fields read above stay set.
				if(rs == null) return;
				useRadius = rs.getBoolean("use_radius");
				radiusAcctPort = rs.getInt("radius_acct_port");
				radiusSecret = rs.getString("radius_shared_secret");
				radiusLogout = rs.getBoolean("radius_enable_logout");
				radiusDomains = split(rs.getString("radius_local_domain"));
				radiusAddUser = rs.getBoolean("radius_add_new");
				defaultGroup = db.queryString("select name from grp where id = ?", rs.getInt("radius_grp_id"));
			}
		}
		catch(Exception ex)
		{
			// Only logged at debug. Fields read before the failure keep their DB values, and the
			// rest keep their file values.
			logger.debug("AppConfig.loadDb, {}", ex.toString());
		}
	}

	// gui_date_format is kept lower-case (ConfigData), e.g. yyyy-mm-dd or dd/mm/yyyy.
	private void setGuiDateFormat(String format)
	{
		// Worked example: "DD/MM/YYYY" gives dd/mm/yyyy, then dd/MM/yyyy, then dd/MM. The default
		// yyyy-mm-dd gives yyyy-MM-dd and MM-dd.
		guiDateFormat = StringUtil.isEmpty(format) ? "yyyy-mm-dd" : format.toLowerCase();
		// In Java date patterns lower-case mm means minutes, so months become MM.
		dayDateFormat = guiDateFormat.replace("mm", "MM");
		// Removes the run of y together with the separators around it, so "dd/MM/yyyy" becomes
		// "dd/MM".
		monthDateFormat = dayDateFormat.replaceAll("[^A-Za-z]*y+[^A-Za-z]*", "");
	}

	/**
	 * A slave adopts the master's type; it is kept in the cfg file as LicenseDao does.
	 */
	public synchronized void setBlacklistType(int blacklistType)
	{
		this.blacklistType = blacklistType;
		// Written to the file as well, because the next loadFile would otherwise put the old file
		// value back.
		FileUtil.updateProperty(Paths.cfgFile, "blacklist_type", blacklistType + "");
	}

	/**
	 * Sets the admin password back to the default ("admin"): the config DB's admin row, or the
	 * local one a slave logs in with.
	 */
	public void resetPassword()
	{
		// Always this node's own file, never the master's over TCP.
		try(Database db = DbManager.openDb(isSlaveNode ? "local" : "config"))
		{
			// shaHex is the SHA-1 hex digest. With no WHERE clause, every admin row gets it.
			if(!db.update("update admin set admin_pw = ?", DigestUtils.shaHex("admin"))) logger.error("AppConfig.resetPassword, DB error!");
		}
	}

	/**
	 * Empties the GUI's allowed IP list, so the GUI can be reached from anywhere.
	 */
	public void resetAcl()
	{
		try(Database db = DbManager.getInstance().getConfigDb())
		{
			// Every row of the cluster's config DB; on a slave that is the master's.
			if(!db.update("update allowed_ip set gui_allowed = ''")) logger.error("AppConfig.resetAcl, DB error!");
		}
	}

	public String busyMessage()
	{
		return "Too many domain tests, try again later.";
	}

	/**
	 * The keystore for HTTPS and DoT. A missing one is made with the JDK's keytool (a self-signed
	 * key for CN=localhost); throws if that fails.
	 */
	public synchronized String getKeystorePath()
	{
		// The method is synchronized, so concurrent first calls never both run keytool on the same
		// file.
		File file = new File(keystoreFile);
		if(!file.isFile())
		{
			try
			{
				String keytool = System.getProperty("java.home") + "/bin/keytool";
				// One password serves both the store and the key. -validity is in days: 3650 days
				// is about ten years.
				Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "tomcat", "-keyalg", "RSA", "-keysize", "2048",
					"-validity", "3650", "-dname", "CN=localhost", "-storetype", "PKCS12", "-keystore", file.getAbsolutePath(),
					"-storepass", keystorePassword, "-keypass", keystorePassword).redirectErrorStream(true).start();
				// stderr is merged into this stream; reading it to the end before waitFor keeps
				// the child from blocking on a full pipe.
				process.getInputStream().readAllBytes();
				process.waitFor();
			}
			catch(Exception ex)
			{
				logger.error("AppConfig.getKeystorePath, {}", ex.toString());
			}
			// Success is judged by the file being there, not by the exit code.
			if(!file.isFile()) throw new IllegalStateException("Couldn't create keystore " + file);
		}
		return file.getAbsolutePath();
	}

	public String getKeystorePassword()
	{
		return keystorePassword;
	}

	public String getWebappDir()
	{
		return Paths.webappDir;
	}

	public String getKillSwitchDomain()
	{
		return killSwitchDomain;
	}

	/**
	 * Where this server's own DNS port can be reached: the bind address, or loopback when it
	 * listens on every address.
	 */
	public String getLocalDnsHost()
	{
		return bindAddress.equals("0.0.0.0") ? "127.0.0.1" : bindAddress;
	}

	/**
	 * Name given to an unknown or empty DNS category type.
	 */
	public String getDefaultTypeName()
	{
		return defaultTypeName;
	}

	private static String str(Map<String, String> map, String key, String def)
	{
		String value = map.get(key);
		// Missing or blank gives the default; any other value is trimmed.
		return StringUtil.isEmpty(value) ? def : value.trim();
	}

	private static int num(Map<String, String> map, String key, int def)
	{
		String value = map.get(key);
		return StringUtil.isEmpty(value) ? def : StringUtil.toInt(value.trim());
	}

	private static boolean flag(Map<String, String> map, String key, boolean def)
	{
		String value = map.get(key);
		// The value goes to toBoolean untrimmed, unlike str and num.
		return StringUtil.isEmpty(value) ? def : StringUtil.toBoolean(value);
	}

	private static String[] list(Map<String, String> map, String key)
	{
		return split(map.get(key));
	}

	// comma or space separated, empty entries dropped
	private static String[] split(String value)
	{
		List<String> out = new ArrayList<String>();
		if(value != null)
		{
			// Example: "a, b  c" gives [a, b, c]. A leading separator yields an empty first piece,
			// which is dropped.
			for(String s: value.split("[,\\s]+")) if(!s.isEmpty()) out.add(s);
		}
		return out.toArray(new String[0]);
	}
}
