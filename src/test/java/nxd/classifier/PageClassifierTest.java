/*
 * Sets up a blacklist type 5 home with the category list and four classifier_ruleset rules, then
 * serves one HTML page from a loopback HttpServer whose root redirects to /home. The first test
 * fetches and scores the page directly, then queues the site and polls domain_jahas for the stored
 * category. The second test fetches from a port nothing listens on.
 */
package nxd.classifier;

import static org.junit.Assert.*;

import java.io.OutputStream;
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
import app.maintenance.JahaslistUpdater;

// The type 5 classifier fetches a page (following a redirect), scores it against
// classifier_ruleset and stores the winning category in domain_jahas.
public class PageClassifierTest {

	static HttpServer server;
	static String site;

	@BeforeClass
	public static void setUp() throws Exception {
		String home = Files.createTempDirectory("nxd").toString();
		System.setProperty("nxd.home", home);
		FileUtil.makeDirectories(home + "/conf");
		FileUtil.writeText(home + "/conf/nxd.cfg", "blacklist_type = 5\n");
		Paths.ensureConfigFiles();
		assertTrue(DbSchema.createConfigDb(LoggerFactory.getLogger("test")));
		assertTrue(DbSchema.createJahaslistDb(LoggerFactory.getLogger("test")));
		assertTrue(new JahaslistUpdater().populateCategories());
		try (Database db = DbManager.getInstance().getConfigDb()) {
			String sql = "insert into classifier_ruleset(target, keyword, points, category_id) values(?, ?, ?, ?)";
			db.update(sql, "T", "casino", 30, 15);
			// The keyword poker|roulette has two alternatives, and both appear in the page body.
			db.update(sql, "X", "poker|roulette", 20, 15);
			db.update(sql, "D", "news", 40, 29);
			db.update(sql, "K", "sports", -100, 29);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// The page carries text for every rule: a title, description and keywords meta tags, a
			// script and a body; the script code is expected to be left out of bodyText.
			byte[] body = ("<html><head><title>Royal Casino</title><meta name=\"description\" content=\"daily news\">"
					+ "<meta name=\"keywords\" content=\"sports\"></head><body><script>news()</script>"
					+ "Play poker and roulette</body></html>").getBytes("UTF-8");
			// Only the root path redirects and every other path gets the page, so the client must
			// follow one 302 to reach it.
			if (ex.getRequestURI().getPath().equals("/")) {
				ex.getResponseHeaders().add("Location", "/home");
				ex.sendResponseHeaders(302, -1);
				ex.close();
				return;
			}
			ex.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream os = ex.getResponseBody()) { os.write(body); }
		});
		server.start();
		site = "127.0.0.1:" + server.getAddress().getPort();
	}

	@Test
	public void pageScoredIntoBestCategoryAndStored() throws Exception {
		HtmlPage page = PageClassifier.getInstance().fetch(site);
		assertFalse(page.getReasonText(), page.hasError);
		// lastUrl is the URL after the redirect, not the one that was requested.
		assertEquals("http://" + site + "/home", page.lastUrl);
		assertEquals("Royal Casino", page.title);
		assertEquals("Play poker and roulette", page.bodyText);
		// Gambling 30 + 20 beats News 40 - 100
		assertEquals(15, page.categoryId);
		assertEquals("Gambling", page.categoryName);

		PageClassifier.getInstance().add(site);
		String category = "";
		// add hands the site to background work, so the test polls up to 100 times, 100 ms apart,
		// until a category appears.
		for (int i = 0; i < 100 && category.isEmpty(); i++) {
			Thread.sleep(100);
			try (Database db = DbManager.getInstance().getJahaslistCopySession()) {
				category = db.queryString("select category from domain_jahas where domain = ?", site);
			}
		}
		assertEquals("15", category);
	}

	@Test
	public void unreachableSiteIsAnError() throws Exception {
		// Binding port 0 and closing the socket at once yields a port with no listener, so the
		// fetch fails to connect.
		java.net.ServerSocket s = new java.net.ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		HtmlPage page = PageClassifier.getInstance().fetch("127.0.0.1:" + port);
		assertTrue(page.hasError);
		assertEquals(0, page.categoryId);
	}
}
