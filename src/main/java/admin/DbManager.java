package admin;

import app.file.Database;

/**
 * Hands out connections to the six H2 databases under Paths.dbDir (config, traffic, local,
 * pstcache, cache, jahaslist). Each call returns a new Database that the caller closes.
 *
 * Local files are opened embedded, jdbc:h2:dbDir/name, and only when the file exists: DbSchema
 * is what creates them. Config and jahaslist are shared by the cluster: on a slave the session
 * getters reach the master's over H2 TCP, jdbc:h2:tcp://masterIp:dbTcpPort/name.
 */
public class DbManager
{
	private static DbManager instance = null;

	/**
	 * Used for every connection. The password is AppConfig.dbPassword from the cfg file.
	 */
	static final String DB_USER = "sa";

	private DbManager()
	{
	}

	public static synchronized DbManager getInstance()
	{
		if(instance == null) instance = new DbManager();
		return instance;
	}

	/**
	 * The embedded URL of a local database. The database stays open while the process runs,
	 * since every DAO opens and closes its own connection.
	 */
	static String localUrl(String name)
	{
		// IFEXISTS=TRUE makes a connect to a missing file fail instead of creating an empty
		// database.
		return "jdbc:h2:" + Paths.dbDir + "/" + name + ";IFEXISTS=TRUE;DB_CLOSE_DELAY=-1";
	}

	// The master's copy on a slave, else this node's file.
	static String clusterUrl(String name)
	{
		AppConfig config = AppConfig.getInstance();
		// The slave URL reaches the master's H2 TCP server and carries no DB_CLOSE_DELAY.
		if(config.isSlaveNode) return "jdbc:h2:tcp://" + config.masterIp + ":" + config.dbTcpPort + "/" + name + ";IFEXISTS=TRUE";
		return localUrl(name);
	}

	private static Database connect(String url)
	{
		Database db = new Database();
		// connectH2's result is not checked, so the caller always gets a Database; open() is the
		// variant that returns null.
		db.connectH2(url, DB_USER, AppConfig.getInstance().dbPassword);
		return db;
	}

	/**
	 * The local file, or null when it can't be opened, e.g. while the server holds it.
	 */
	public static Database open(String name)
	{
		Database db = new Database();
		if(!db.connectH2(localUrl(name), DB_USER, AppConfig.getInstance().dbPassword)) return null;
		return db;
	}

	// Local file, also on a slave.
	public static Database openDb(String name)
	{
		// Never the master's copy, even on a slave.
		return connect(localUrl(name));
	}

	public static Database getNamedDatabase(String name)
	{
		return openDb(name);
	}

	public static Database openUrlSession(String url, String user, String password)
	{
		Database db = new Database();
		db.connectH2(url, user, password);
		return db;
	}

	// config of the cluster (the master's on a slave)
	public Database getConfigDb()
	{
		return connect(clusterUrl("config"));
	}

	public Database getConfigSession()
	{
		return getConfigDb();
	}

	public Database getDatabase()
	{
		return getConfigDb();
	}

	// traffic: always this node's
	public Database getTrafficDb()
	{
		return openDb("traffic");
	}

	public Database getTrafficSession()
	{
		return getTrafficDb();
	}

	public Database getLogDb()
	{
		return getTrafficDb();
	}

	public Database getConnection()
	{
		return getTrafficDb();
	}

	// jahaslist of the cluster (the master's on a slave)
	public Database getJahaslistSession()
	{
		return connect(clusterUrl("jahaslist"));
	}

	public Database getMainDatabase()
	{
		return getJahaslistSession();
	}

	// this node's own jahaslist
	public Database getJahaslistCopySession()
	{
		return openDb("jahaslist");
	}

	public Database getBlacklistDb()
	{
		return getJahaslistCopySession();
	}

	// The log tables keep ids; the texts are in log_domain, log_clt_ip, log_user, log_policy,
	// log_grp, log_category and log_detail. Each query ends inside its WHERE so callers can append
	// " and ...".
	private static String logColumns(String table)
	{
		// Left joins keep a row whose id has no text; its name column is then null.
		return "select a.id, a.ctime, a.block_flag, a.reason_id, a.type, a.cnt, d.domain, c.clt_ip, u.user, p.policy, g.grp, k.category, t.detail"
			+ " from " + table + " a"
			+ " left join log_domain d on a.domain_id = d.id"
			+ " left join log_clt_ip c on a.clt_ip_id = c.id"
			+ " left join log_user u on a.user_id = u.id"
			+ " left join log_policy p on a.policy_id = p.id"
			+ " left join log_grp g on a.grp_id = g.id"
			+ " left join log_category k on a.category_id = k.id"
			+ " left join log_detail t on a.detail_id = t.id";
	}

	public static String getRequestListSql()
	{
		// Wrapping the query in a subquery lets the appended conditions use the joined names, such
		// as domain or clt_ip, without table aliases.
		return "select * from (" + logColumns("log") + ") where 1 = 1";
	}

	public static String getRequestCountSql()
	{
		return "select count(*) from (" + logColumns("log") + ") where 1 = 1";
	}

	public static String getBlockedListSql()
	{
		return "select * from (" + logColumns("block") + ") where 1 = 1";
	}

	public static String getBlockedCountSql()
	{
		return "select count(*) from (" + logColumns("block") + ") where 1 = 1";
	}

	// Blocked requests, for the access violation mail.
	public static String getViolationSql()
	{
		return getBlockedListSql();
	}

	private static String signalColumns()
	{
		return "select a.id, a.ctime, d.domain, c.clt_ip, u.user from signal a"
			+ " left join log_domain d on a.domain_id = d.id"
			+ " left join log_clt_ip c on a.clt_ip_id = c.id"
			+ " left join log_user u on a.user_id = u.id";
	}

	public static String getSignalListSql()
	{
		return "select * from (" + signalColumns() + ") where 1 = 1";
	}

	public static String getSignalCountSql()
	{
		return "select count(*) from (" + signalColumns() + ") where 1 = 1";
	}

	public static String selectNetflowRecords()
	{
		return "select * from netflow where 1 = 1";
	}

	public static String countNetflowRecords()
	{
		return "select count(*) from netflow where 1 = 1";
	}

	// A whole SELECT: callers wrap it or append their own order by and limit.
	public static String selectClassifierRules()
	{
		return "select a.*, b.name as category_name from classifier_ruleset a left join category_jahas b on a.category_id = b.id";
	}
}
