package app.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

import com.sun.net.httpserver.HttpServer;

import admin.DbManager;
import admin.DbSchema;
import admin.Paths;
import app.file.Database;
import app.file.FileUtil;
import dns.resolver.DnsSetup;
import nxd.filter.UpstreamResponder;

// A pass over the recat queue: the recategorisation service and the upstream DNS on 127.0.0.1.
public class RecatManTest {

	static String query;
	static RecatMan recat;
	static Method pass;

	@BeforeClass
	public static void setUp() throws Exception {
		String home = Files.createTempDirectory("nxd-recat").toString();
		DatagramSocket upstream = UpstreamResponder.start(null, "10.0.0.1");
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/recat.jsp", ex -> {
			query = ex.getRequestURI().getRawQuery();
			// A length of -1 tells the JDK server to send no body; the handler only needs to
			// capture the query.
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		http.start();
		FileUtil.makeDirectories(home + "/conf");
		FileUtil.writeText(home + "/conf/nxd.cfg", "blacklist_type = 1\nupstream_dns = 127.0.0.1:" + upstream.getLocalPort()
				+ "\nrecategorize_url = http://127.0.0.1:" + http.getAddress().getPort() + "/recat.jsp\n");
		System.setProperty("nxd.home", home);
		Paths.ensureConfigFiles();
		assertTrue(DbSchema.createConfigDb(LoggerFactory.getLogger("test")));
		DnsSetup.getInstance().upstreamTimeout = 1; // as ConfigLoader sets it from dns_setup
		recat = new RecatMan();
		// as counted on a full Jahaslist
		Field count = RecatMan.class.getDeclaredField("jahasCount");
		count.setAccessible(true);
		count.setInt(recat, 4000000);
		pass = RecatMan.class.getDeclaredMethod("recategorize");
		pass.setAccessible(true);
	}

	@Test
	public void categoryNameIsSentEncoded() throws Exception {
		try (Database db = DbManager.getInstance().getConfigDb()) {
			db.update("insert into recat(domain, category_id, category_name, score) values('shop.example', 2, 'Alcohol & Tobacco', 1)");
		}
		pass.invoke(recat);
		// The space becomes + and the ampersand becomes %26, so the category name cannot split
		// into extra parameters.
		assertEquals("dm=shop.example&ct=Alcohol+%26+Tobacco&bt=0&sc=1", query);
	}

	@Test
	public void rowsWithoutCategoryLeaveRoomForTheNextPass() throws Exception {
		try (Database db = DbManager.getInstance().getConfigDb()) {
			for (int i = 0; i < 20; i++) {
				// Twenty rows carry no category and an old fixed ctime.
				db.update("insert into recat(ctime, domain) values('202001010000', ?)", "old" + i + ".example");
			}
			db.update("insert into recat(domain, category_id, score) values('localhost', 2, 1)");
			pass.invoke(recat);
			pass.invoke(recat);
			// Only the state after the second pass is checked: by then every row, the localhost
			// one included, must have left the table.
			assertEquals(0, db.queryInt("select count(*) from recat"));
		}
	}
}
