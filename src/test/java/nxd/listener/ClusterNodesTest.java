package nxd.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.slf4j.LoggerFactory;

import admin.AppConfig;
import admin.DbManager;
import admin.DbSchema;
import admin.Paths;
import app.file.Database;
import app.file.FileUtil;
import app.monitor.ClusterState;
import app.welvito.ClusterSessionCache;
import log.async.DbWriter;
import log.async.LogWriter;
import nxd.filter.ErrorRecord;
import nxd.filter.Session;

/**
 * A master node in a second process (its NodeListener, UdpListener and H2 TCP server, as Main
 * starts them), and this process as its slave, using the slave's own NodeTalkie, UdpTalkie,
 * ClusterSessionCache and ClusterState.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClusterNodesTest {
	static Process master;
	static int nodePort, dbPort;

	/** The master node: args = node port, H2 TCP port; nxd.home is its own home folder. */
	public static void main(String[] args) throws Exception {
		Paths.ensureConfigFiles();
		// This process is the master (cluster_mode 1) with blacklist type 3, which the slave must
		// adopt over its own 5.
		String[][] cfg = {{"cluster_mode", "1"}, {"node_port", args[0]}, {"db_tcp_port", args[1]},
				{"bind_address", "127.0.0.1"}, {"blacklist_type", "3"}};
		for (String[] kv : cfg) FileUtil.updateProperty(Paths.cfgFile, kv[0], kv[1]);
		org.slf4j.Logger log = LoggerFactory.getLogger(ClusterNodesTest.class);
		DbSchema.createConfigDb(log);
		DbSchema.createTrafficDb(log);
		try (Database db = DbManager.getInstance().getConfigDb()) {
			// The user whose login the slave relays in the first test.
			db.update("insert into user(name, token) values('alice', 'ALICETOK')");
		}
		// allocateInstance creates Main without running its constructor, so only config and logger
		// are set before startTcpDb is called through reflection.
		Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
		f.setAccessible(true);
		admin.Main app = (admin.Main) ((sun.misc.Unsafe) f.get(null)).allocateInstance(admin.Main.class);
		for (String[] fv : new String[][] {{"config", ""}, {"logger", ""}}) {
			Field field = admin.Main.class.getDeclaredField(fv[0]);
			field.setAccessible(true);
			field.set(app, fv[0].equals("config") ? AppConfig.getInstance() : log);
		}
		Method tcpDb = admin.Main.class.getDeclaredMethod("startTcpDb");
		tcpDb.setAccessible(true);
		tcpDb.invoke(app);
		LogWriter.getInstance().start();
		NodeListener.getInstance().start();
		UdpListener.getInstance().start();
		Thread.sleep(500);
		// setUp waits for this line on the process output.
		System.out.println("MASTER READY");
		while (true) { // the writer's once-a-minute flush, called directly
			Thread.sleep(300);
			DbWriter.getInstance().flush();
		}
	}

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@BeforeClass
	public static void setUp() throws Exception {
		nodePort = freePort();
		dbPort = freePort();
		File masterHome = Files.createTempDirectory("nxd-master").toFile();
		// The master is this same class run in a new JVM on the same classpath, with its own
		// nxd.home.
		master = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Dnxd.home=" + masterHome, ClusterNodesTest.class.getName(), "" + nodePort, "" + dbPort)
				.redirectErrorStream(true).start();
		CountDownLatch ready = new CountDownLatch(1);
		// Reading every line also keeps the child from blocking on a full output pipe.
		new Thread(() -> {
			try (BufferedReader out = new BufferedReader(new InputStreamReader(master.getInputStream()))) {
				for (String line; (line = out.readLine()) != null;) if (line.contains("MASTER READY")) ready.countDown();
			} catch (Exception e) {
			}
		}).start();
		assertTrue("master did not start", ready.await(60, TimeUnit.SECONDS));

		File home = Files.createTempDirectory("nxd-slave").toFile();
		System.setProperty("nxd.home", home.getPath());
		Paths.ensureConfigFiles();
		// cluster_mode 2 makes this process the slave of the master on 127.0.0.1.
		String[][] cfg = {{"cluster_mode", "2"}, {"master_ip", "127.0.0.1"}, {"node_port", "" + nodePort},
				{"db_tcp_port", "" + dbPort}, {"blacklist_type", "5"}};
		for (String[] kv : cfg) FileUtil.updateProperty(Paths.cfgFile, kv[0], kv[1]);
	}

	@AfterClass
	public static void tearDown() {
		if (master != null) master.destroyForcibly();
	}

	/**
	 * Tries up to 50 times, 200 ms apart; null or empty counts as not there yet, and the last
	 * value is returned either way.
	 */
	static String waitFor(java.util.function.Supplier<String> s) throws Exception {
		String v = "";
		for (int i = 0; i < 50 && (v == null || v.isEmpty()); i++) {
			v = s.get();
			if (v == null || v.isEmpty()) Thread.sleep(200);
		}
		return v;
	}

	@Test
	public void a_slaveTalksToItsMaster() throws Exception {
		AppConfig config = AppConfig.getInstance();
		assertTrue(config.isSlaveNode);
		NodeTalkie talkie = NodeTalkie.getInstance();
		assertTrue(talkie.ping());

		// As Main on a slave: adopt the master's blacklist type (/BLT); the HELLO reply carries it too.
		assertEquals("3", talkie.queryBlacklistType());
		// Set before ClusterState starts, which exits on a blacklist type mismatch.
		config.setBlacklistType(3);
		assertEquals("3", talkie.hello().split("\\s+")[1]);
		try (Database db = DbManager.getInstance().getConfigSession()) { // the master's config over H2 TCP
			assertEquals(1, db.queryInt("select count(*) from cluster_monitor where node_ip = '127.0.0.1'"));
		}
		ClusterState.getInstance().start(); // sends HELLO itself; it would exit on a type mismatch

		// A query blocked on the slave: its block record and its log line reach the master.
		Session s = new Session();
		s.blockFlag = true;
		s.domain = "blocked.cluster.test";
		s.cltIp = "10.1.1.9";
		s.uname = "carol";
		s.reasonId = 3;
		s.queryType = 1;
		ErrorRecord err = new ErrorRecord();
		err.cltIp = s.cltIp;
		err.domain = s.domain;
		err.reason = "Blocked by category";
		UdpTalkie udp = UdpTalkie.getInstance();
		assertTrue(udp.addError(err));
		udp.addLog(s.getKey());
		udp.flush();
		assertEquals("Blocked by category", waitFor(() -> {
			ErrorRecord e = udp.findEntry("10.1.1.9", "blocked.cluster.test");
			return e == null ? "" : e.reason;
		}));
		try (Database db = DbManager.openUrlSession("jdbc:h2:tcp://127.0.0.1:" + dbPort + "/traffic;IFEXISTS=TRUE", "sa", "")) {
			// The count is turned into a string so waitFor can treat 0 as not yet.
			assertEquals("1", waitFor(() -> {
				int n = db.queryInt("select count(*) from log a join log_domain d on a.domain_id = d.id where d.domain = 'blocked.cluster.test' and a.block_flag = 1");
				return n == 0 ? "" : "" + n;
			}));
		}

		// A login on the master (relayed by the slave, /L) is found by the slave's /FU, over UDP and TCP.
		assertTrue(talkie.login("10.1.1.7", "alice"));
		ClusterSessionCache cache = ClusterSessionCache.getInstance();
		cache.start();
		assertEquals("alice", waitFor(() -> cache.findUser("10.1.1.7")));
		assertTrue(talkie.sendLine("/FU 10.1.1.7"));
		assertEquals("alice", talkie.readLine());
		// The master closes the connection on a command it doesn't know; the next call connects anew.
		assertTrue(talkie.sendLine("/NOSUCH"));
		// The reply is ignored; only the closed connection matters.
		talkie.readLine();
		assertTrue(talkie.ping());
		assertFalse(ClusterState.getInstance().masterDown);
	}

	@Test
	public void b_stoppedMasterIsReportedDown() throws Exception {
		// Runs after a_ because of the name order, with the ClusterState started there still
		// watching.
		master.destroyForcibly().waitFor();
		ClusterState state = ClusterState.getInstance();
		// Waits up to 20 s for the slave to notice.
		for (int i = 0; i < 100 && !state.masterDown; i++) Thread.sleep(200);
		assertTrue(state.masterDown);
		assertFalse(state.masterDownTime.isEmpty());
	}
}
