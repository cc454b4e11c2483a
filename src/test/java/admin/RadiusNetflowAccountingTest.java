/*
 * Tests RADIUS accounting logins and the NetFlow collector by calling Main's private start methods
 * through reflection, on an instance built without its constructor. setUp gives that instance the
 * config, logger and log writer it needs, and seeds group Staff and user bob. Free loopback ports
 * are written into AppConfig before each start. The NetFlow test sends its datagrams and then
 * polls the traffic table and NodeInfo until the results appear.
 */
package admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;
import org.tinyradius.packet.AccountingRequest;
import org.tinyradius.packet.RadiusPacket;
import org.tinyradius.util.RadiusClient;

import app.file.Database;
import app.file.DbQuery;
import app.file.LibNet;
import app.welvito.DomainStore;
import app.welvito.NodeInfo;
import log.async.LogWriter;

/**
 * RADIUS accounting logins and the NetFlow v5 collector, started through Main's own start-up
 * methods (on a Main whose constructor, the whole server start, is skipped).
 */
public class RadiusNetflowAccountingTest {
	static Main app;

	@BeforeClass
	public static void setUp() throws Exception {
		File home = Files.createTempDirectory("nxd-acct").toFile();
		System.setProperty("nxd.home", home.getPath());
		Paths.ensureConfigFiles();
		org.slf4j.Logger log = LoggerFactory.getLogger(RadiusNetflowAccountingTest.class);
		assertTrue(DbSchema.createConfigDb(log) && DbSchema.createTrafficDb(log));
		try (Database db = DbManager.getInstance().getConfigDb()) {
			db.update("insert into grp(name) values('Staff')");
			db.update("insert into user(name, token) values('bob', 'BOBTOKEN')");
		}
		// Unsafe.allocateInstance creates a Main without calling any constructor, so nothing
		// starts; fields the constructor would set stay null unless they are set here.
		Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
		f.setAccessible(true);
		app = (Main) ((sun.misc.Unsafe) f.get(null)).allocateInstance(Main.class);
		app.config = AppConfig.getInstance();
		app.logger = LoggerFactory.getLogger(Main.class);
		app.logFacade = LogWriter.getInstance();
	}

	static void startVia(String method) throws Exception {
		Method m = Main.class.getDeclaredMethod(method);
		m.setAccessible(true);
		m.invoke(app);
	}

	/**
	 * The port is free when it is read, and is released so the server can bind it.
	 */
	static int freeUdpPort() throws Exception {
		try (DatagramSocket s = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			return s.getLocalPort();
		}
	}

	static RadiusPacket account(RadiusClient client, String user, int status) throws Exception {
		AccountingRequest req = new AccountingRequest(user, status);
		// Framed-IP-Address is the IP the login is tied to; the assertions look the user up by
		// 127.0.0.5.
		req.addAttribute("Framed-IP-Address", "127.0.0.5");
		return client.account(req);
	}

	@Test
	public void accountingStartLogsTheUserInAndStopLogsOut() throws Exception {
		AppConfig config = app.config;
		config.radiusSecret = "s3cret";
		config.radiusAcctPort = freeUdpPort();
		config.radiusAddUser = true;
		config.radiusLogout = true;
		config.radiusDomains = new String[] {"corp.test"};
		config.defaultGroup = "Staff";
		startVia("startRadiusServer");
		RadiusClient client = new RadiusClient("127.0.0.1", "s3cret");
		client.setAcctPort(config.radiusAcctPort);
		client.setSocketTimeout(3000);

		RadiusPacket answer = account(client, "CORP\\Alice@corp.test", AccountingRequest.ACCT_STATUS_TYPE_START);
		assertEquals(RadiusPacket.ACCOUNTING_RESPONSE, answer.getPacketType());
		DomainStore store = DomainStore.getInstance();
		assertEquals("alice", store.findUserByIp("127.0.0.5").username);
		try (Database db = DbManager.getInstance().getConfigDb()) {
			assertEquals(1, db.queryInt("select count(*) from user_grp ug join user u on ug.user_id = u.id join grp g on ug.grp_id = g.id where u.name = 'alice' and g.name = 'Staff'"));
		}

		// A stop with another form of the same name still ends the login, because radiusLogout is
		// on.
		answer = account(client, "alice@corp.test", AccountingRequest.ACCT_STATUS_TYPE_STOP);
		assertEquals(RadiusPacket.ACCOUNTING_RESPONSE, answer.getPacketType());
		assertNull(store.findUserByIp("127.0.0.5"));
	}

	static byte[] v5Datagram(String src, String dst, int srcPort, int dstPort, int prot, int packets, int bytes) throws Exception {
		// Builds a NetFlow v5 datagram: a 24-byte header (version 5, count 1, uptime, Unix
		// seconds, sequence) followed by one 48-byte record (addresses, next hop 0, interfaces,
		// packet and byte counts, first and last times, ports, TCP flags, protocol, masks).
		ByteBuffer b = ByteBuffer.allocate(24 + 48);
		b.putShort((short) 5).putShort((short) 1).putInt(123456).putInt((int) (System.currentTimeMillis() / 1000)).putInt(0)
				.putInt(1).put((byte) 0).put((byte) 0).putShort((short) 0);
		b.put(InetAddress.getByName(src).getAddress()).put(InetAddress.getByName(dst).getAddress()).putInt(0)
				.putShort((short) 1).putShort((short) 2).putInt(packets).putInt(bytes).putInt(1000).putInt(2000)
				.putShort((short) srcPort).putShort((short) dstPort).put((byte) 0).put((byte) 0x18).put((byte) prot)
				.put((byte) 0).putShort((short) 0).putShort((short) 0).put((byte) 24).put((byte) 0).putShort((short) 0);
		return b.array();
	}

	@Test
	public void v5FlowFromTheRouterLandsInTheNetflowTable() throws Exception {
		DomainStore.getInstance().reload("user");
		assertTrue(DomainStore.getInstance().login("192.168.1.50", "bob"));
		AppConfig config = app.config;
		int ignoredPort = freeUdpPort();
		config.netflowPort = ignoredPort;
		config.netflowRouterIp = "127.0.0.2"; // our datagrams come from 127.0.0.1: not this router
		startVia("startNetflowCollector");
		int port = freeUdpPort();
		// The config is changed after the first start; the test expects that collector to keep the
		// port and router it started with.
		config.netflowPort = port;
		config.netflowRouterIp = "127.0.0.1";
		startVia("startNetflowCollector");

		try (DatagramSocket s = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			byte[] ignored = v5Datagram("192.168.1.50", "203.0.113.9", 5353, 53, 17, 1, 80);
			s.send(new DatagramPacket(ignored, ignored.length, InetAddress.getByName("127.0.0.1"), ignoredPort));
			byte[] data = v5Datagram("192.168.1.50", "203.0.113.7", 51000, 443, 6, 3, 1500);
			s.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), port));
		}

		try (Database db = DbManager.getInstance().getTrafficDb()) {
			// Waits up to 5 s (50 × 100 ms) for the first row, then 300 ms more, so that a row
			// from the ignored datagram would also be counted.
			for (int i = 0; i < 50 && db.queryInt("select count(*) from netflow") == 0; i++) Thread.sleep(100);
			Thread.sleep(300);
			assertEquals(1, db.queryInt("select count(*) from netflow"));
			try (DbQuery rs = db.query("select * from netflow")) {
				assertTrue(rs.next());
				assertEquals("192.168.1.50", rs.getString("clt_ip"));
				assertEquals("bob", rs.getString("user"));
				// Addresses are stored as LibNet.ipToLong numbers, and size is the record's byte
				// count of 1500.
				assertEquals(LibNet.ipToLong("192.168.1.50"), rs.getLong("src_ip"));
				assertEquals(LibNet.ipToLong("203.0.113.7"), rs.getLong("dst_ip"));
				assertEquals(51000, rs.getInt("src_port"));
				assertEquals(443, rs.getInt("dst_port"));
				assertEquals(6, rs.getInt("protocol"));
				assertEquals(1500, rs.getLong("size"));
			}
		}

		// every whole MB of a flow counts for bob's data cap
		try (DatagramSocket s = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			// 52,428,800 bytes is 50 × 1,048,576, so bob's data cap must show 50 MB; the 40000
			// packets play no part in it.
			byte[] data = v5Datagram("192.168.1.50", "203.0.113.7", 51001, 443, 6, 40000, 52_428_800);
			s.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), port));
		}
		for (int i = 0; i < 50 && NodeInfo.getInstance().getBandwidthConsumed("bob") == 0; i++) Thread.sleep(100);
		assertEquals(50, NodeInfo.getInstance().getBandwidthConsumed("bob"));
	}
}
