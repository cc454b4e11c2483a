/*
 * Runs the updater against a temporary home whose config points jahas_repository_url at the
 * CategoryHttpStub port, after the config and Jahaslist databases and their categories are
 * created. The repo directory holds a version file and a list with one well-formed line and three
 * malformed ones. The tests check which lines reach domain_jahas, that the version is recorded and
 * blocks a second fetch, and that a base-list load that fails partway returns false.
 */
package app.maintenance;

import static org.junit.Assert.*;

import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

import admin.DbManager;
import admin.DbSchema;
import admin.Paths;
import app.file.Database;
import app.file.FileUtil;
import stubs.category.CategoryHttpStub;

// update_jahas: the recategorisation list from the repository (here its stand-in) is imported
// into domain_jahas once per version.
public class JahaslistUpdateTest {

	static String repo;

	@BeforeClass
	public static void setUp() throws Exception {
		String home = Files.createTempDirectory("nxd").toString();
		repo = home + "/repo";
		FileUtil.makeDirectories(repo + "/list");
		// The version in recatver.jsp is what the updater compares with its stored record before
		// it fetches the list again.
		FileUtil.writeText(repo + "/list/recatver.jsp", "7");
		// Only the first line is well formed; the others have a slash in the name, a category of
		// 200, and a third field.
		FileUtil.writeText(repo + "/list/random.jsp", "news.example,29\nbad/path.example,29\nodd.example,200\nshop.example,37,x\n");
		CategoryHttpStub stub = new CategoryHttpStub(0, repo);
		System.setProperty("nxd.home", home);
		FileUtil.makeDirectories(home + "/conf");
		FileUtil.writeText(home + "/conf/nxd.cfg", "blacklist_type = 5\njahas_repository_url = http://127.0.0.1:" + stub.getPort() + "/list\n");
		Paths.ensureConfigFiles();
		assertTrue(DbSchema.createConfigDb(LoggerFactory.getLogger("test")));
		assertTrue(DbSchema.createJahaslistDb(LoggerFactory.getLogger("test")));
		assertTrue(new JahaslistUpdater().populateCategories());
	}

	/**
	 * Opens a new copy session for each lookup and closes it before returning.
	 */
	static String category(String domain) {
		try (Database db = DbManager.getInstance().getJahaslistCopySession()) {
			return db.queryString("select category from domain_jahas where domain = ?", domain);
		}
	}

	@Test
	public void recatListImportedOncePerVersion() {
		new JahaslistUpdater().updateRemoteRecat();
		assertEquals("29", category("news.example"));
		assertEquals("", category("bad/path.example"));
		assertEquals("", category("odd.example"));
		assertEquals("", category("shop.example"));
		// Index 1 of the version record holds the list version that was just imported.
		assertEquals("7", JahaslistUpdater.loadVersionRecord()[1]);

		// same version: the changed list is not fetched again
		FileUtil.writeText(repo + "/list/random.jsp", "news.example,15\n");
		new JahaslistUpdater().updateRemoteRecat();
		assertEquals("29", category("news.example"));
	}

	@Test
	public void baselistLoadFailingPartwayIsReported() throws Exception {
		// a name too long for the column, then 2000 rows: the first batch of 2001 fails
		StringBuilder lines = new StringBuilder("long" + "a".repeat(300) + ".example,29\n");
		for (int i = 0; i < 2000; i++) {
			lines.append("site").append(i).append(".example,29\n");
		}
		String txt = Paths.jahaslistDir + "/baselist.txt";
		FileUtil.writeText(txt, lines.toString());
		ZipUtils.zip(txt, Paths.baselistFile, "<zip-password>");
		assertFalse(new JahaslistUpdater().populateJahaslist());
	}
}
