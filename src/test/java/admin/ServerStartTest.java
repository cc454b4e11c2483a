package admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

import app.file.Database;
import app.file.FileUtil;
import nxd.filter.UpstreamResponder;

/**
 * admin.Main as the README starts it, in a fresh home folder, with admin.NxAdmin beside it.
 */
public class ServerStartTest {

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * Runs a class in a child JVM with this classpath and home. Output goes to home/<class>.out,
	 * which each run of the same class overwrites, so nxAdmin reads only its own run.
	 */
	static Process java(File home, String... args) throws Exception {
		String[] cmd = new String[args.length + 4];
		cmd[0] = System.getProperty("java.home") + "/bin/java";
		cmd[1] = "-Dnxd.home=" + home;
		cmd[2] = "-cp";
		cmd[3] = System.getProperty("java.class.path");
		System.arraycopy(args, 0, cmd, 4, args.length);
		return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(home, args[0] + ".out")).start();
	}

	static String nxAdmin(File home, String command) throws Exception {
		Process p = java(home, "admin.NxAdmin", command);
		// A client that has not ended within 60 s fails the test.
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		return new String(Files.readAllBytes(new File(home, "admin.NxAdmin.out").toPath())).trim();
	}

	static String resolve(int port) throws Exception {
		SimpleResolver resolver = new SimpleResolver("127.0.0.1");
		resolver.setPort(port);
		resolver.setTimeout(java.time.Duration.ofSeconds(3));
		// Retries up to 60 times, 1 s apart plus the 3 s timeout, while the server starts. Gives
		// "" if no answer comes.
		for (int i = 0; i < 60; i++) {
			try {
				Message m = resolver.send(Message.newQuery(Record.newRecord(Name.fromString("start.example.test."), Type.A, DClass.IN)));
				return m.getSection(Section.ANSWER).get(0).rdataToString();
			} catch (Exception e) {
				Thread.sleep(1000);
			}
		}
		return "";
	}

	@Test
	public void startsAnswersStopsAndKeepsSettings() throws Exception {
		File home = Files.createTempDirectory("nxd-start").toFile();

		// Upstream on 127.0.0.1: every A question gets 10.5.5.5.
		DatagramSocket upstream = UpstreamResponder.start(null, "10.5.5.5");

		// The client makes the home folder (conf from the shipped home/), then the ports are set.
		assertEquals("4.6.9.3", nxAdmin(home, "version"));
		String cfg = new File(home, "conf/nxd.cfg").getPath();
		int dnsPort = freePort();
		// Every listener gets its own free port, so the test does not clash with other servers on
		// this machine.
		String[][] settings = { { "bind_address", "127.0.0.1" }, { "dns_port", "" + dnsPort }, { "tls_port", "" + freePort() },
			{ "http_port", "" + freePort() }, { "https_port", "" + freePort() }, { "login_port", "" + freePort() },
			{ "db_tcp_port", "" + freePort() }, { "node_port", "" + freePort() }, { "admin_port", "" + freePort() },
			{ "upstream_dns", "127.0.0.1:" + upstream.getLocalPort() }, { "request_handler_count", "2" },
			// no page classifier: it would fetch the queried name's page through the system resolver
			{ "blacklist_type", "1" } };
		for (String[] s : settings) FileUtil.updateProperty(cfg, s[0], s[1]);

		Process server = java(home, "admin.Main");
		try {
			assertEquals("10.5.5.5", resolve(dnsPort));
			assertEquals("Still working.", nxAdmin(home, "ping"));

			assertEquals("Stopping server.", nxAdmin(home, "shutdown"));
			assertTrue(server.waitFor(30, TimeUnit.SECONDS));
			// With the server gone nothing answers, and the client prints "ERR".
			assertEquals("ERR", nxAdmin(home, "ping"));

			// A second start on the same folder keeps what the first one wrote: the block pages are
			// filled only once.
			server = java(home, "admin.Main");
			assertEquals("10.5.5.5", resolve(dnsPort));
			assertEquals("Still working.", nxAdmin(home, "ping"));
			assertTrue(nxAdmin(home, "licinfo").contains("Requests today"));
			// The stop file, like SIGTERM, ends the process without the shutdown command: the query
			// of this minute is written all the same.
			assertTrue(new File(home, "nxd.stop").createNewFile());
			assertTrue(server.waitFor(30, TimeUnit.SECONDS));
			try (Database db = new Database()) {
				// IFEXISTS=TRUE makes a missing database fail the connection instead of creating
				// an empty one.
				assertTrue(db.connectH2("jdbc:h2:" + home + "/db/traffic;IFEXISTS=TRUE", "sa", ""));
				// One query per start: the second was written although that run ended by the stop
				// file.
				assertEquals(2, db.queryInt("select count(*) from log a join log_domain d on a.domain_id = d.id where d.domain = ?", "start.example.test"));
			}
			String log = new String(Files.readAllBytes(new File(home, "log/nxd.log").toPath()));
			// Occurrences are pieces minus one. Two starts give three pieces.
			assertEquals(2, log.split("MM, It's running stand alone.").length - 1);
			assertEquals(1, log.split("MpBB, Populating block_page").length - 1);
		} finally {
			server.destroyForcibly();
			upstream.close();
		}
	}
}
