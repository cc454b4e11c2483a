/*
 * Boots the whole filtering server from one constructor call. It installs a shutdown hook,
 * configures logging and reads AppConfig, then starts each background service in a fixed order
 * that depends on whether the node is master, slave or standalone and on the configured blacklist
 * type. checkStartupEnvironment runs before most services and exits the process on a busy web
 * port, a missing directory, a failed schema step or a database older than the software. The
 * request path is built around one shared PacketDispatcher, which AnswerCache, the RequestWorker
 * threads, UdpServer and TlsServer all receive. Tomcat starts last because its await call blocks
 * the constructor's thread.
 */
package admin;

import java.io.File;
import java.net.InetAddress;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import nettrack.net.netflow.Collector;
import nettrack.net.netflow.V5FlowHandler;

import nxd.adap.LdapImporter;
import alert.AlertManager;
import alert.PostBox;
import nxd.classifier.PageClassifier;
import app.monitor.ClusterState;
import app.monitor.ClusterSyncTask;
import app.monitor.DoubleCheckTask;
import app.welvito.CategoryLoader;
import app.welvito.ClusterSessionCache;
import app.welvito.DnsResolver;
import app.welvito.DomainStore;
import nxd.dic.ProxyManager;
import app.welvito.WellKnownDomains;
import app.welvito.ZveloCategoryLookup;
import dns.resolver.AdapResolver;
import dns.resolver.BlockDomainResolver;
import dns.resolver.DynDomainMapper;
import dns.resolver.HostResolver;
import dns.resolver.LocalResolver;
import dns.resolver.AnswerCache;
import nxd.filter.PacketDispatcher;
import nxd.filter.RequestWorker;
import nxd.listener.LocalListener;
import nxd.listener.LoginListener;
import nxd.listener.NodeListener;
import nxd.listener.NodeTalkie;
import nxd.listener.TlsServer;
import nxd.listener.UdpListener;
import nxd.listener.UdpServer;
import log.async.LogWriter;
import app.maintenance.BlocklistMerger;
import app.maintenance.JahaslistUpdater;
import app.maintenance.SystemUtils;
import app.report.RecatMan;
import app.report.ReportMan;
import app.policy.AutoSwitchConfig;
import app.file.Database;
import app.file.DateUtil;
import app.file.FileUtil;
import app.file.LibNet;
import app.file.StringUtil;

import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.PropertyConfigurator;
import org.h2.tools.Server;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tinyradius.util.RadiusServer;

/**
 * Keeps the dispatcher and worker list as fields so the public reloadRequestHandlers can replace
 * the workers later while they keep reading the same queue.
 */
public class Main
{
	Logger logger = null;

	/**
	 * The single queue between the listening servers and the RequestWorker threads. It is created
	 * once in the constructor and reused by every reload, so restarted workers consume the same
	 * queue.
	 */
	PacketDispatcher requestDispatcher = null;
	/**
	 * Stays null until startRequestHandlers first runs. After that it holds only the workers
	 * currently started.
	 */
	List<RequestWorker> workers = null;
	/**
	 * A running counter used for worker IDs that is never reset. Example: with requestHandlerCount
	 * 4, the first start gives IDs 1 to 4 and one reload gives 5 to 8.
	 */
	int workerCount = 0;
	
	AppConfig config = null;
	private ConfigLoader configLoader = null;
	LogWriter logFacade = null;

	/**
	 * Holds the start_time read from the config table just before it is overwritten with the
	 * current time. It stays 0 on slave nodes or when that query throws.
	 */
	private int storedStartTime = 0;
	
	/**
	 * Runs the entire startup sequence on the calling thread. The order matters: directories and
	 * databases are prepared by checkStartupEnvironment before ConfigLoader and the services
	 * start, and the dispatcher exists before any worker or server that uses it.
	 */
	public Main()
	{
		// The hook is registered before anything else, so a shutdown during any later step still
		// runs ShutdownHookThread with this instance, even though some of its fields may still be
		// null.
		Runtime.getRuntime().addShutdownHook(new ShutdownHookThread(this));
		Paths.ensureConfigFiles();
		
		Properties properties = FileUtil.loadProperties(Paths.log4jFile);

		// The rolling appender path is overridden before configure, so log output goes to
		// Paths.nxLogFile whatever the properties file says. The tinyradius logger is forced to
		// FATAL.
		properties.setProperty("log4j.appender.rollingfile.File",Paths.nxLogFile);
		properties.setProperty("log4j.logger.org.tinyradius","FATAL");
		PropertyConfigurator.configure(properties);
		// The logger stays null until this point, so nothing earlier in the constructor may log.
		logger = LoggerFactory.getLogger(getClass());

		System.out.println("*********************************************************************");
		System.out.println("NxFilter v4.6.9.3");
		System.out.println("  Company : Example Soft");
		System.out.println("  Homepage : http://www.homepage.example");
		System.out.println("  Email : support@homepage.example");
		System.out.println("*********************************************************************");
		
		logger.info("MM, Starting {} v{}", "NxFilter", "4.6.9.3");

		// A stop file present at startup is removed before any service starts, so it does not
		// apply to this run.
		File stopFile = new File(Paths.stopFile);
		if(stopFile.exists())
		{
			logger.info("MM, Stop file found at startup. We delete the file.");
			stopFile.delete();
		}

        config = AppConfig.getInstance();
		// A non-empty netOption is applied before any network service or port check runs.
		if(StringUtil.isNotEmpty(config.netOption)) LibNet.applyNetOption(config.netOption);

        if(config.isMasterNode) logger.info("MM, It's running as a master node.");
        else if(config.isSlaveNode) logger.info("MM, It's running as a slave node.");
        else logger.info("MM, It's running stand alone.");

        // Slave nodes align with the master first. A failed ping is only logged, not fatal, and
        // startup continues.
        if(config.isSlaveNode)
        {
			NodeTalkie nodeTalkie = NodeTalkie.getInstance();
        	if(!nodeTalkie.ping()) logger.error("MM, Can't connect master node!");
        	
        	int masterBlacklistType = StringUtil.toInt(nodeTalkie.queryBlacklistType());
        	// The master's blacklist type replaces the local one only when it is positive and
        	// different. Example: local 5 and master 3 gives setBlacklistType(3). A reply that
        	// toInt turns into 0 leaves the local type unchanged. This must happen before the
        	// blacklist-type branches further down.
        	if(masterBlacklistType > 0 && config.blacklistType != masterBlacklistType)
        	{
        		config.setBlacklistType(masterBlacklistType);
        		logger.info("MM, Blacklist type set to be the same as master-node. blacklist_type = {}", config.blacklistType);
        	}
        	
			ClusterState.getInstance().start();
			logger.info("MM, MasterCheck started.");
			
			if(config.useDoubleCheck)
			{
				new DoubleCheckTask().start();
				logger.info("MM, DoubleCheck started.");
			}
			
			ClusterSessionCache.getInstance().start();
			logger.info("MM, ClusterSessionDic started.");
        }
		
		// Ports, directories and databases
		checkStartupEnvironment();
		
		// ConfigLoader runs as its own thread and receives this instance. The fixed two-second
		// sleep after it gives the loader a head start before the license check and the
		// blacklist-type branches.
		configLoader = new ConfigLoader(this);
		configLoader.start();
		logger.info("MM, ConfigLoader started.");

		// Wait for ConfigLoader
		StringUtil.sleep(2000);

		License license = License.getInstance();
    	logger.info("MM, License serial = {}", license.getLicenseCode());
        new LicenseChecker().start();
        logger.info("MM, LicenseChecker started.");

        // At most one dictionary block runs, chosen by blacklist type. Type 3 resets and starts
        // ZveloCategoryLookup, 4 starts DnsResolver, and 5 starts CategoryLoader and creates the
        // PageClassifier singleton. Any other value starts none of them.
        if(config.blacklistType == 3)
        {
			ZveloCategoryLookup zvelo = ZveloCategoryLookup.getInstance();
			zvelo.reset();
			zvelo.start();
			logger.info("MM, ZveloDic started.");
        }

        if(config.blacklistType == 4)
        {
			DnsResolver komodia = DnsResolver.getInstance();
			komodia.start();
			logger.info("MM, KomodiaDic started.");
        }

        // Slaves run the slave-specific list update here, before CategoryLoader starts. Non-slaves
        // instead run the regular update near the end of checkStartupEnvironment, which slaves
        // never reach.
        if(config.isSlaveNode) new JahaslistUpdater().updateForSlave();
        
        if(config.blacklistType == 5)
        {
			CategoryLoader.getInstance().start();
			logger.info("MM, JahasDic started.");
			
			PageClassifier.getInstance();
			logger.info("MM, NxClassifier started.");
        }
        
        BlockDomainResolver.getInstance().start();
		logger.info("MM, BlockDomainResolver started.");

        WellKnownDomains wellKnown = WellKnownDomains.getInstance();
		logger.debug("MM, wkDic.size() == " + wellKnown.domainCount());
        
        // getInstance is called only to create the singleton at this point in the order. The
        // returned object is not kept; the same holds for LocalResolver further down.
        DomainStore.getInstance();
        
        logFacade = LogWriter.getInstance();
        logFacade.start();
        logger.info("MM, LogFacade started.");

		AlertManager alertMan = new AlertManager();
		alertMan.start();
		logger.info("MM, AlertMan started.");

		PostBox.getInstance().start();
		logger.info("MM, PostBox started.");
		
		// LdapImporter runs only off slave nodes, and UncaughtHandler receives any exception that
		// escapes its thread.
		if(!config.isSlaveNode)
		{
			LdapImporter importer = new LdapImporter();
	        importer.setUncaughtExceptionHandler(new UncaughtHandler(this));
			importer.start();
			logger.info("MM, LdapUpdater started.");
		}

		new LocalListener().start();
		logger.info("MM, LocalListener started.");

		LoginListener captive = new LoginListener();
		captive.start();
		logger.info("MM, LoginListener started.");

		new HandyManThread(this).start();
		logger.info("MM, HandyMan started.");

		ReportMan reportMan = new ReportMan();
		reportMan.start();
		logger.info("MM, ReportMan started.");
		
		// Only a master node listens for other nodes.
		if(config.isMasterNode)
		{
			NodeListener nodeListener = NodeListener.getInstance();
			nodeListener.start();
			logger.info("MM, NodeListener started.");
		}

		UdpListener udpListener = UdpListener.getInstance();
		udpListener.start();
		logger.info("MM, UdpListener started.");
		
		LocalResolver.getInstance();

		// DynDomainMapper and, below, RecatMan start only on non-slave nodes. HostResolver and
		// AdapResolver start on every node.
		if(!config.isSlaveNode)
		{
			DynDomainMapper dynDomainMapper = DynDomainMapper.getInstance();
			dynDomainMapper.start();
			logger.info("MM, DynDomainMapper started.");
		}

        HostResolver.getInstance().start();
        logger.info("MM, ZoneTransfer started.");
        
        AdapResolver.getInstance().loadResolvers();

        if(!config.isSlaveNode)
        {
			RecatMan recatMan = new RecatMan();
			recatMan.start();
			logger.info("MM, RecatMan started.");
        }

        // Every request path shares this one dispatcher: AnswerCache, the workers, UdpServer
        // and TlsServer. It must exist before any of them.
        requestDispatcher = new PacketDispatcher(config.requestQueueSize);
        
		// setDispatcher is called before start, so the cache thread already holds the shared
		// dispatcher when it runs.
		AnswerCache response = AnswerCache.getInstance();
        response.setDispatcher(requestDispatcher);
        response.start();
        
		// The JSSE keystore properties are set before the workers and TlsServer are built, since
		// the first TLS use fixes the default context. If they can't be read, the error is logged
		// and the server starts anyway.
		if(config.useTlsServer)
		{
			try
			{
				System.setProperty("javax.net.ssl.keyStore",config.getKeystorePath());
				System.setProperty("javax.net.ssl.keyStorePassword",config.getKeystorePassword());
			}
			catch(Exception ex)
			{
				logger.error("MM, {}.",ex);
			}
		}

		// The workers start before UdpServer and TlsServer, so the dispatcher already has
		// consumers when the servers begin accepting requests.
		startRequestHandlers();
		logger.info("MM, RequestHandler started.");

		UdpServer udpServer = new UdpServer(requestDispatcher);
		udpServer.start();
		logger.info("MM, UdpServer started.");

		// TlsServer is built only when useTlsServer is set and shares the same dispatcher as
		// UdpServer.
		if(config.useTlsServer)
		{
			TlsServer tlsServer = new TlsServer(requestDispatcher);
			tlsServer.start();
			logger.info("MM, TlsServer started.");
		}
		
        startTcpDb();
        logger.info("MM, Starting TCP DB.");
		
        // Netflow collection and the RADIUS server need both their config flag and a non-slave
        // node. ClusterSync runs only on slaves.
        if(config.useNetflow && !config.isSlaveNode)
        {
			startNetflowCollector();
            logger.info("MM, Netflow collector started.");
        }
        
        if(config.useRadius && !config.isSlaveNode)
        {
	        startRadiusServer();
	        logger.info("MM, Radius server started.");
        }
        
        if(config.isSlaveNode)
        {
			ClusterSyncTask clusterSync = new ClusterSyncTask();
			clusterSync.start();
			logger.info("MM, ClusterSync started.");
        }
		
        // Non-slave nodes keep the previous start time in storedStartTime and then stamp the
        // config row with the current time. Any exception is swallowed, storedStartTime stays 0
        // and startup continues. The try-with-resources closes the database either way.
        if(!config.isSlaveNode)
        {
        	try
        	{
	            try(Database db = DbManager.getInstance().getConfigDb())
	            {
	            	storedStartTime = db.queryInt("select start_time from config");
	            	db.execute("update config set start_time = " + DateUtil.now());
	            }
        	}
        	catch(Exception ex) {}
        }
        
		// startTomcat blocks in await, so this must remain the final step. Anything added after it
		// would not run until Tomcat stops.
		if(config.useWebServer)
		{
	        logger.info("MM, Starting Tomcat.");
			startTomcat();
		}
	}

    /**
     * Creates the RADIUS handler bound to this instance and sets only the accounting port. In
     * tinyradius, start(listenAuth, listenAcct) with false and true listens for accounting only.
     */
    private void startRadiusServer()
    {
    	RadiusServer server = new RadiusAuthHandler(this);
    	server.setAcctPort(config.radiusAcctPort);
        server.start(false, true);
    }
    
	/**
	 * Receives NetFlow on config.netflowPort and passes flows from the configured router address
	 * through a V5FlowHandler into FlowAccountant. Any failure, including an unresolvable router
	 * IP from InetAddress.getByName, is logged and leaves the collector unstarted, and startup
	 * continues.
	 */
	private void startNetflowCollector()
	{
		try
		{
			Collector collector = new Collector(config.netflowPort);
			V5FlowHandler flowHandler = new V5FlowHandler(InetAddress.getByName(config.netflowRouterIp), 100);
			flowHandler.addAccountant(new FlowAccountant(this));
			collector.addFlowHandler(flowHandler);
			
			collector.start();
		}
		catch(Exception ex)
		{
			logger.error("MsC, {}", ex.toString());
		}

	}

	/**
	 * Appends requestHandlerCount new workers to the list, creating the list on first use. Each
	 * worker gets the next workerCount ID, the shared dispatcher and a WorkerExceptionHandler. A
	 * count of 0 or less starts none.
	 */
	private void startRequestHandlers()
	{
		if(workers == null) workers = new ArrayList<RequestWorker>();

		RequestWorker worker;
		
		for(int i = 0; i < config.requestHandlerCount; i++)
		{
			worker = new RequestWorker(++workerCount,requestDispatcher);
			worker.setUncaughtExceptionHandler(new WorkerExceptionHandler(this));
			worker.start();
			workers.add(worker);
		}
	}

	// Threads to terminate. Then to be created and started.
	public void reloadRequestHandlers()
	{
		// Returns without doing anything when no workers have been started. This keeps a reload
		// from creating workers before the constructor has built the dispatcher.
		if(workers == null || workers.isEmpty()) return;

		for(RequestWorker worker: workers) worker.terminate();

		// The list is cleared before restarting, so afterwards it holds only the new workers,
		// whose IDs continue from workerCount.
		workers.clear();

		// 리퀘스트 핸들러가 다시 살아날 수 있도록...
		startRequestHandlers();

		// 프록시 매니저도 재설정한다.
		ProxyManager.getInstance().reset();

		// Dictionary 가 살아나도록 재설정한다.
		if(config.blacklistType == 3) ZveloCategoryLookup.getInstance().reset();

		// 데이터 연결 풀이 다시 살아나도록 재설정한다.
		if(config.blacklistType == 5) PageClassifier.getInstance().reset();
	}

	// Cleaning cached jsp
	private void resetJspCache()
	{
		// Works on Tomcat's work folder under Paths.tmpDir, which startTomcat uses as its base
		// directory. Matching is a plain substring test on the path. For example, a file named
		// index_jsp.class in any subfolder contains "/index_jsp." and is deleted, while pages with
		// other names are left alone.
		List<String> files = FileUtil.listFiles(Paths.tmpDir + "/work");
		
		for(String file: files)
		{
			if(file.contains("/index_jsp."))
			{
				if(FileUtil.deleteFile(file)) logger.debug("Main.resetJspCache, {} has been deleted.",file);
			}

			if(file.contains("/admin_jsp."))
			{
				if(FileUtil.deleteFile(file)) logger.debug("Main.resetJspCache, {} has been deleted.",file);
			}
		}
	}
	
	/**
	 * Clears the index and admin JSP work files first, then mounts the webapp from getWebappDir at
	 * the root context on httpPort.
	 */
	private void startTomcat()
	{
		resetJspCache();

		String baseDir = Paths.tmpDir;
		String docBase = config.getWebappDir();
		String keyStorePath = config.getKeystorePath();
		String keyStorePass = config.getKeystorePassword();
		
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(baseDir);
		tomcat.addWebapp(null, "", docBase);
		tomcat.setPort(config.httpPort);
		
		Connector connector = tomcat.getConnector();
		connector.setURIEncoding("utf-8");
		connector.setAttribute("tcpNoDelay", true);
		if(!config.bindAddress.equals("0.0.0.0")) connector.setAttribute("address", config.bindAddress);

        // A second connector serves HTTPS on httpsPort. It uses the same keystore path and
        // password as the JSSE properties, allows only TLS 1.2 and 1.3, prefers the server's
        // cipher order and asks for no client certificate.
        Connector sslConnector = new Connector();
        sslConnector.setPort(config.httpsPort);
        sslConnector.setSecure(true);
        sslConnector.setScheme("https");
        sslConnector.setAttribute("keystoreFile", keyStorePath);
        sslConnector.setAttribute("keystorePass", keyStorePass);
        sslConnector.setAttribute("clientAuth", "false");
        sslConnector.setAttribute("sslEnabledProtocols", "TLSv1.2+TLSv1.3");
        sslConnector.setAttribute("useServerCipherSuitesOrder", true);
        sslConnector.setAttribute("SSLEnabled", true);
        sslConnector.setURIEncoding("utf-8");

		String ciphers = StringUtil.getCiphers();
		// A non-empty list from StringUtil.getCiphers replaces the built-in fallback cipher list.
		if(StringUtil.isNotEmpty(ciphers))
        	sslConnector.setAttribute("ciphers",ciphers);
		else
			sslConnector.setAttribute("ciphers","TLS_AES_256_GCM_SHA384,TLS_CHACHA20_POLY1305_SHA256,TLS_AES_128_GCM_SHA256,TLS_AES_128_CCM_8_SHA256,TLS_AES_128_CCM_SHA256,TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384,TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384");		
        sslConnector.setAttribute("tcpNoDelay", true);
        if(!config.bindAddress.equals("0.0.0.0")) sslConnector.setAttribute("address", config.bindAddress);

		tomcat.getService().addConnector(sslConnector);
        
		try
		{
			// start brings up both connectors, and await then blocks this thread until the server
			// is told to shut down. A failure to start is logged and exits the process with -1.
			tomcat.start();
			tomcat.getServer().await();
		}
		catch(Exception ex)
		{
			logger.error("MsT, {}", ex.toString());
			System.exit(-1);
		}
	}

	/**
	 * Starts an H2 TCP server over Paths.dbDir on dbTcpPort. Only master nodes pass
	 * -tcpAllowOthers, which in H2 admits connections from other hosts; other nodes accept local
	 * connections only. A failure is printed to standard output and startup continues without the
	 * server.
	 */
	private void startTcpDb()
	{
		try
		{
			if(config.isMasterNode)
			{
				Server.createTcpServer(new String[]
				{
					"-baseDir", Paths.dbDir,
					"-tcpPort", "" + config.dbTcpPort,
					"-tcpAllowOthers"
				}).start();
			}
			else
			{
				Server.createTcpServer(new String[]
				{
					"-baseDir", Paths.dbDir,
					"-tcpPort", "" + config.dbTcpPort,
				}).start();
			}
		}
		catch(Exception ex)
		{
			System.out.println("MsHT, " + ex.toString());
		}
	}
	   
    /**
     * Checks ports, creates directories and databases, verifies the database version and seeds
     * default content. Most failures call System.exit(-1), but an unreachable traffic DB is only
     * logged.
     */
    private void checkStartupEnvironment()
    {
    	File dir;
		// Ports are checked only when the web server is enabled. With the wildcard address the
		// local ports are tested; with a specific address, isPortInUse probes that address with a
		// timeout argument of 1000.
		if(config.bindAddress.equals("0.0.0.0"))
		{
			if(config.useWebServer && LibNet.isLocalPortInUse(config.httpPort))
			{
				logger.error("MiS, {} port already being used!", config.httpPort);
				System.exit(-1);
			}

			if(config.useWebServer && LibNet.isLocalPortInUse(config.httpsPort))
			{
				logger.error("MiS, {} port already being used!", config.httpsPort);
				System.exit(-1);
			}
		}
		else
		{
			if(config.useWebServer && LibNet.isPortInUse(config.bindAddress, config.httpPort, 1000))
			{
				logger.error("MiS, {} port already being used!", config.httpPort);
				System.exit(-1);
			}

			if(config.useWebServer && LibNet.isPortInUse(config.bindAddress, config.httpsPort, 1000))
			{
				logger.error("MiS, {} port already being used!", config.httpsPort);
				System.exit(-1);
			}
		}

    	// log 디렉토리 생성 시작
        dir = new File(Paths.logDir);
        // mkdir creates only the last path element, so the parent of each directory must already
        // exist. A failed create is fatal.
        if(!dir.isDirectory())
        {
        	if(!dir.mkdir())
        	{
		        logger.error("MiS, Couldn't create {}!", dir.toString());
				System.exit(-1);
        	}
        }
    	// log 디렉토리 생성 끝

        dir = new File(config.getWebappDir());
        // The webapp and template directories are required but never created. The populate methods
        // later read their default content from tplDir.
        if(!dir.isDirectory())
        {
	        logger.error("MiS, {} missing!", dir.toString());
	        System.exit(-1);
        }

        dir = new File(Paths.tplDir);
        if(!dir.isDirectory())
        {
	        logger.error("MiS, {} missing!", dir.toString());
	        System.exit(-1);
        }

    	// DB 디렉토리 생성 시작
        dir = new File(Paths.dbDir);
        if(!dir.isDirectory())
        {
        	if(!dir.mkdir())
        	{
		        logger.error("MiS, Couldn't create {}!", dir.toString());
				System.exit(-1);
        	}
        }
    	// DB 디렉토리 생성 끝

    	// backup 디렉토리 생성 시작
        dir = new File(Paths.backupDir);
        if(!dir.isDirectory())
        {
        	if(!dir.mkdir())
        	{
		        logger.error("MiS, Couldn't create {}!", dir.toString());
				System.exit(-1);
        	}
        }
    	// backup 디렉토리 생성 끝

    	// tmp 디렉토리 생성 시작
        dir = new File(Paths.tmpDir);
        if(!dir.isDirectory())
        {
        	if(!dir.mkdir())
        	{
		        logger.error("MiS, Couldn't create {}!", dir.toString());
				System.exit(-1);
        	}
        }
    	// tmp 디렉토리 생성 끝

    	// cache 디렉토리 생성 시작
        dir = new File(Paths.cacheDir);
        if(!dir.isDirectory())
        {
        	if(!dir.mkdir())
        	{
		        logger.error("MiS, Couldn't create {}!", dir.toString());
				System.exit(-1);
        	}
        }
    	// cache 디렉토리 생성 끝

    	// blocklist 디렉토리 생성 시작
        dir = new File(Paths.blocklistDir);
        if(!dir.isDirectory())
        {
        	if(!dir.mkdir())
        	{
		        logger.error("MiS, Couldn't create {}!", dir.toString());
				System.exit(-1);
        	}
        }
    	// blocklist 디렉토리 생성 끝

    	// www 디렉토리 생성 시작
        dir = new File(Paths.wwwDir);
        if(!dir.isDirectory())
        {
        	if(!dir.mkdir())
        	{
		        logger.error("MiS, Couldn't create {}!", dir.toString());
				System.exit(-1);
        	}
        }
    	// www 디렉토리 생성 끝

        if(!DbSchema.createConfigDb(logger))
        {
	        logger.error("MiS, Couldn't create config DB!");
			System.exit(-1);
        }

        if(!DbSchema.createTrafficDb(logger))
        {
	        logger.error("MiS, Couldn't create traffic DB!");
			System.exit(-1);
        }

        if(!DbSchema.createLocalDb(logger))
        {
	        logger.error("MiS, Couldn't create local DB!");
			System.exit(-1);
        }

        if(!DbSchema.createPstcacheDb(logger))
        {
	        logger.error("MiS, Couldn't create pstcache DB!");
			System.exit(-1);
        }

        if(!DbSchema.createCacheDb(logger))
        {
	        logger.error("MiS, Couldn't create cache DB!");
			System.exit(-1);
        }

        if(!DbSchema.createJahaslistDb(logger))
        {
	        logger.error("MiS, Couldn't create jahaslist DB!");
			System.exit(-1);
        }

        // The schema steps run in order and each must succeed, ending with this config update,
        // before the config DB is opened and its version is read.
        if(!DbSchema.updateConfigDb(logger))
        {
	        logger.error("MiS, Couldn't update config DB!");
			System.exit(-1);
        }

        DbManager dbman = DbManager.getInstance();
        Database db = dbman.getConfigDb();
        // Retries the config DB connection every 2 seconds. The 31st failed check exits silently,
        // so the wait lasts about 60 seconds.
        int retry = 0;
        while(db.isNotConnected())
        {
        	if(++retry > 30) System.exit(-1);
            logger.error("MiS, Couldn't connect to config DB!");
            StringUtil.sleep(2000);
            db = dbman.getConfigDb();
        }

		int dbVersion = db.queryInt("select version from config");
		int softwareVersion = StringUtil.toInt("4.6.9.3".replaceAll("\\.", ""));
		if(dbVersion < softwareVersion)
		{
			db.close();
			logger.error(String.format("MiS, DB version smaller than software version! - DB = %s, Software = %s", dbVersion, softwareVersion));
			System.exit(-1);
		}
		
		if(dbVersion > softwareVersion)
		{
			db.close();
			logger.warn(String.format("MiS, DB version bigger than software version! - DB = %s, Software = %s", dbVersion, softwareVersion));
		}

		db.close();
		
		// The system ID is set on every node, including slaves, which return right after it.
		setSystemId();
		
        if(config.isSlaveNode) return;

        // Only non-slave nodes get here. A traffic DB that cannot connect is only logged, but a
        // blacklist DB that cannot connect exits the process.
        db = dbman.getTrafficDb();
    	if(db.isNotConnected()) logger.error("MiS, Couldn't connect to traffic DB!");
    	db.close();

    	db = dbman.getBlacklistDb();
        if(db.isNotConnected())
        {
	        logger.error("MiS, Couldn't connect to blacklist DB!");
	        System.exit(-1);
        }
    	db.close();

		db = dbman.getConfigDb();

		// setting block redi ip to default value if it is not set
		String blockRedi = db.queryString("select block_redi_ip from config limit 1");
		// block_redi_ip is filled with LibNet.getDefaultIp only when the stored value is empty.
		// Likewise, auto_switch_domain gets a generated hostname only when it is empty.
		if(blockRedi.length() == 0) db.update("update config set block_redi_ip = ?", LibNet.getDefaultIp());

		// setting auto switch domain to default value if it is not set
		String autoSwitchDomain = db.queryString("select auto_switch_domain from policy_nxproxy");
		if(StringUtil.isEmpty(autoSwitchDomain)) db.update("update policy_nxproxy set auto_switch_domain = ?", AutoSwitchConfig.generateHostname());

		db.close();
        
        // Each populate method first counts null columns and returns without writing when there
        // are none, so values already set are left untouched.
        populateCommonBypass();
        populateBypassedPackages();
        populateBlockPages();
        populateMobileConfig();
        populateCxBlockKeywords();
        
        // The regular list update runs only on non-slave nodes, followed by BlocklistMerger.
        new JahaslistUpdater().update();

        if(!config.isSlaveNode) new BlocklistMerger().merge();
    }

	/**
	 * Writes one generated temporary ID to every config row, but only when some row has a null or
	 * empty system_id. A DB error is logged and startup continues.
	 */
	private void setSystemId()
	{
		// 시스템 ID 생성 및 업데이트
		try(Database db = DbManager.openDb("config"))
		{
			if(db.queryInt("select count(*) from config where system_id is null or system_id = ''") == 0) return;

			db.update("update config set system_id = ?",SystemUtils.generateTempId());
        }
		catch(Exception ex)
		{
			logger.error("Main.setSystemId, DB error!");
		}
	}

	/**
	 * Fills blocked_keyword from cxblock-keywords.txt when any row has it null. The update has no
	 * WHERE clause, so every row in policy_cxblock receives the file content.
	 */
	private void populateCxBlockKeywords()
	{
	    Database db = DbManager.getInstance().getConfigDb();
		if(db.queryInt("select count(*) from policy_cxblock where blocked_keyword is null") == 0)
		{
			db.close();
			return;
		}

    	logger.info("Main.populateCxBlockKeywords, Populating cxblock blocked keywords.");

		String blockedKeywords = FileUtil.readFile(Paths.tplDir + "/cxblock-keywords.txt");
		if(!db.update("update policy_cxblock set blocked_keyword = ?", blockedKeywords))
			logger.error("Main.populateCxBlockKeywords, DB error when updating policy_cxblock!");
		
		db.close();
	}

	/**
	 * Writes the content of common-bypass.txt into the common_bypass rows whose domain is null.
	 * Rows that already have a domain are not changed.
	 */
	private void populateCommonBypass()
	{
        Database db = DbManager.getInstance().getConfigDb();
        if(db.queryInt("select count(*) from common_bypass where domain is null") == 0)
        {
        	db.close();
        	return;
        }
        
    	logger.info("Main.populateCommonBypass, Populating common_bypass.");
        
        String content = FileUtil.readFile(Paths.tplDir + "/common-bypass.txt");
        if(!db.update("update common_bypass set domain = ? where domain is null", content))
			logger.error("Main.populateCommonBypass, DB error when updating common_bypass!");
        
    	db.close();
    	return;
	}

	/**
	 * An empty bypassed-packages.txt skips the update. The column then stays null and the next
	 * startup tries again.
	 */
	private void populateBypassedPackages()
	{
        Database db = DbManager.getInstance().getConfigDb();
        if(db.queryInt("select count(*) from policy_nxproxy where bypassed_packages is null") == 0)
        {
        	db.close();
        	return;
        }
        
    	logger.info("Main.populateBypassedPackages, Populating policy_nxproxy.bypassed_packages.");
        
        String content = FileUtil.readFile(Paths.tplDir + "/bypassed-packages.txt");
        
        if(StringUtil.isNotEmpty(content))
        	if(!db.update("update policy_nxproxy set bypassed_packages = ? where bypassed_packages is null", content))
				logger.error("Main.populateBypassedPackages, DB error when updating policy_nxproxy.bypassed_packages!");
        
    	db.close();
    	return;
	}

	/**
	 * Runs only when some row has block, login and welcome pages all null. The four template
	 * files, including the password page, are then Base64-encoded and written to every row, so
	 * readers must decode them.
	 */
	private void populateBlockPages()
	{
        Database db = DbManager.getInstance().getConfigDb();
        if(db.queryInt("select count(*) from block_page where block_page is null and login_page is null and welcome_page is null") == 0)
        {
        	db.close();
        	return;
        }
        
    	logger.info("MpBB, Populating block_page, login_page, welcome_page.");
        
        String blockPage = FileUtil.readFile(Paths.tplDir + "/block,block.html");
        String loginPage = FileUtil.readFile(Paths.tplDir + "/block,login.html");
        String welcomePage = FileUtil.readFile(Paths.tplDir + "/block,welcome.html");
        String passwordPage = FileUtil.readFile(Paths.tplDir + "/block,password.html");
        
        String blockPageEnc = new String(Base64.encodeBase64(blockPage.getBytes()));
        String loginPageEnc = new String(Base64.encodeBase64(loginPage.getBytes()));
        String welcomePageEnc = new String(Base64.encodeBase64(welcomePage.getBytes()));
        String passwordPageEnc = new String(Base64.encodeBase64(passwordPage.getBytes()));
        
        if(!db.update("update block_page set block_page = ?, login_page = ?, welcome_page = ?, password_page = ?", new Object[] {
                blockPageEnc, 
                loginPageEnc, 
                welcomePageEnc,
                passwordPageEnc
        }))
			logger.error("MpBB, DB error when updating block_page!");
        
    	db.close();
    	return;
	}
	
	/**
	 * Stores mobile-config.tpl Base64-encoded in every mobile_config row when any row's template
	 * is null.
	 */
	private void populateMobileConfig()
	{
        Database db = DbManager.getInstance().getConfigDb();
        if(db.queryInt("select count(*) from mobile_config where template is null") == 0)
        {
        	db.close();
        	return;
        }
        
    	logger.info("MpMC, Populating mobile_config.");
        
        String template = FileUtil.readFile(Paths.tplDir + "/mobile-config.tpl");
        String templateEnc = new String(Base64.encodeBase64(template.getBytes()));
        
        if(!db.update("update mobile_config set template = ?", templateEnc))
			logger.error("MpMC, DB error when updating mobile_config!");
        
    	db.close();
    	return;
	}
	
    /**
     * The constructor does all the work, so main only creates the instance.
     */
    public static void main(String[] args)
    {
    	new Main();
    }
}
