/*
 * Builds a temporary home with blacklist type 5, one listed domain in category 15, and two
 * policies: one blocks 15 and 41, the other only 41. CategoryLoader is started and polled until it
 * knows the domain, so the lookups in the test run against loaded data.
 */
package app.welvito;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.util.BitSet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

import admin.DbManager;
import admin.DbSchema;
import admin.Paths;
import app.file.Database;
import app.file.FileUtil;
import app.maintenance.JahaslistUpdater;

// Blacklist type 5: a domain listed in domain_jahas is blocked by the policies that block its
// category, as the DNS path asks DictionaryReloader.getBlockTypes.
public class CategoryBlockingTest {

	static int blocking, allowing;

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
		try (Database db = DbManager.getInstance().getJahaslistCopySession()) {
			db.update("insert into domain_jahas(domain, category) values(?, ?)", "casino.example", "15");
		}
		try (Database db = DbManager.getInstance().getConfigDb()) {
			db.update("insert into policy(name, block_category) values(?, ?)", "strict", "15,41");
			db.update("insert into policy(name, block_category) values(?, ?)", "loose", "41");
			blocking = db.queryInt("select id from policy where name = ?", "strict");
			allowing = db.queryInt("select id from policy where name = ?", "loose");
		}
		CategoryLoader.getInstance().start();
		// Waits at most 100 × 100 ms, about ten seconds, for the loader to pick up the listed
		// domain.
		for (int i = 0; i < 100 && CategoryLoader.getInstance().countCategories("casino.example") == 0; i++) Thread.sleep(100);
	}

	@Test
	public void listedDomainBlockedOnlyByPolicyBlockingItsCategory() {
		DictionaryReloader dic = DictionaryReloader.getInstance();
		// The query names a subdomain of the listed name, and the result holds only 15, the listed
		// category this policy blocks, and not 41.
		BitSet blocked = dic.getBlockTypes("www.casino.example", blocking);
		assertEquals("{15}", blocked.toString());
		assertEquals("Gambling", DnsTypeRegistry.getInstance().toTypeNames(blocked));
		assertTrue(dic.getBlockTypes("www.casino.example", allowing).isEmpty());
		// An unlisted domain gets no block types, either from the policy lookup or from
		// lookupTypes.
		assertTrue(dic.getBlockTypes("other.example", blocking).isEmpty());
		assertTrue(dic.lookupTypes("other.example", 1).isEmpty());
	}
}
