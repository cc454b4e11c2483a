/*
 * Drives the settings DAOs as the admin GUI does, against config, traffic, local and Jahaslist
 * databases created once under a temporary home and shared by all tests. Most tests add a row,
 * read it back, update and delete it, and check that one bad input is refused. Several also read
 * update_time through notified to see that the change was recorded for the running server. A few
 * reach internal state by reflection or rename a table, and restore it in a finally block.
 */
package nxd.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import admin.DbManager;
import admin.DbSchema;
import admin.Paths;
import app.file.Database;
import app.file.FileUtil;
import app.maintenance.ZipUtils;
import nxd.data.AdapData;
import nxd.data.AdminActivityData;
import nxd.data.BlockPageData;
import nxd.data.LdapData;
import nxd.data.MobileConfigData;
import nxd.data.PolicyData;
import nxd.data.ReportChartData;
import nxd.data.ReportStatsData;
import nxd.data.SubAdminData;
import nxd.data.WhitelistData;
import nxd.data.ZoneFileData;

/**
 * The settings DAOs as the admin GUI calls them, one table family per test: add, list, update,
 * delete, one input the DAO rejects, and the change notice left for the running server.
 */
public class SettingsDaoTest {
	private static final Logger logger = LoggerFactory.getLogger(SettingsDaoTest.class);

	@BeforeClass
	public static void setUp() throws Exception {
		System.setProperty("nxd.home", Files.createTempDirectory("nxd-dao").toString());
		Paths.ensureConfigFiles();
		assertTrue(DbSchema.createConfigDb(logger) && DbSchema.createTrafficDb(logger) && DbSchema.createLocalDb(logger)
				&& DbSchema.createJahaslistDb(logger) && DbSchema.updateConfigDb(logger));
	}

	private static String notified(String tname) {
		try (Database db = DbManager.getInstance().getConfigDb()) {
			// Returns the mtime stored for the named table in update_time; the tests only check
			// that it is non-empty after a change.
			return db.queryString("select mtime from update_time where tname = ?", tname);
		}
	}

	@Test
	public void whitelistDomainsAndKeywords() {
		WhitelistDomainDao dao = new WhitelistDomainDao();
		WhitelistData d = new WhitelistData();
		d.domain = "Good.Example.COM";
		d.description = "test";
		assertTrue(dao.insert(d));
		assertFalse(notified("whitelist").isEmpty());

		d = new WhitelistData();
		d.domain = "not a domain";
		// A value with spaces is not a domain name, so the insert is refused.
		assertFalse(dao.insert(d));

		List<WhitelistData> list = dao.selectList();
		assertEquals(1, list.size());
		assertEquals(1, dao.selectCount());
		WhitelistData w = list.get(0);
		// The domain is stored lower-cased, whatever case it was entered in.
		assertEquals("good.example.com", w.domain);

		w.bypassFilter = true;
		w.appliedPolicyArr = new String[] {"1"};
		assertTrue(dao.update(w));
		w = dao.selectOne(w.id);
		assertTrue(w.bypassFilter);
		assertFalse(w.bypassAuth);
		// Policy ids given as strings come back as integer keys of appliedPolicyMap, and
		// bypassAuth, which was never set, stays false.
		assertTrue(w.appliedPolicyMap.containsKey(1));

		assertTrue(dao.delete(w.id));
		assertNull(dao.selectOne(w.id));

		WhitelistKeywordDao kwDao = new WhitelistKeywordDao();
		d = new WhitelistData();
		d.keyword = "ads";
		assertTrue(kwDao.insert(d));
		d = new WhitelistData();
		d.keyword = "ad s";
		// A keyword with a space is refused, as a domain with one is.
		assertFalse(kwDao.insert(d));
		assertEquals(1, kwDao.selectList().size());
		assertTrue(kwDao.delete(kwDao.selectList().get(0).id));
		assertEquals(0, kwDao.selectCount());
	}

	@Test
	public void directoryServers() {
		AdapDao dao = new AdapDao();
		AdapData d = new AdapData();
		d.host = "127.0.0.1";
		d.admin = "cn=admin,dc=corp,dc=example";
		d.basedn = "dc=corp,dc=example";
		assertTrue(dao.insert(d));
		d.host = "ldap.example";
		// Reusing the same object with another host is refused, so only one row exists afterwards.
		assertFalse(dao.insert(d));

		List<LdapData> list = dao.selectList();
		assertEquals(1, list.size());
		// selectList is typed to LdapData, so the row is cast to AdapData to reach its own fields.
		AdapData a = (AdapData) list.get(0);
		assertEquals(AdapData.DEFAULT_USER_FILTER, a.userFilter);
		a.followReferral = true;
		a.period = 30;
		assertTrue(dao.update(a));
		assertTrue(dao.selectOne(a.id).followReferral);
		assertEquals(30, dao.selectOne(a.id).period);

		// LDAP rows write their flags as 1/0
		LdapDao ldapDao = new LdapDao();
		LdapData l = new LdapData();
		l.host = "127.0.0.2";
		l.admin = "cn=admin";
		l.basedn = "dc=example";
		assertTrue(ldapDao.insert(l));
		l = ldapDao.selectList().get(0);
		l.useSsl = true;
		assertTrue(ldapDao.update(l));
		l = ldapDao.selectOne(l.id);
		assertTrue(l.useSsl);
		assertFalse(l.followReferral);

		assertTrue(dao.delete(a.id));
		assertTrue(ldapDao.delete(l.id));
		assertEquals(0, dao.selectCount() + ldapDao.selectCount());
		assertFalse(notified("ldap").isEmpty());
	}

	@Test
	public void guiIsClosedWhenTheAllowedIpRowCannotBeRead() {
		try (Database db = DbManager.getInstance().getConfigDb()) {
			// Renaming the table makes the lookup fail, and the GUI must then deny access; the
			// finally block restores the name for the other tests.
			db.update("alter table allowed_ip rename to allowed_ip_away");
			try {
				assertFalse(new AllowedIpDao().isAllowedIpGui("203.0.113.5"));
			} finally {
				db.update("alter table allowed_ip_away rename to allowed_ip");
			}
		}
	}

	@Test
	public void policyCopiedFromAMissingPolicyIsRefused() {
		PolicyData p = new PolicyData();
		p.name = "copied";
		// 9999 names no existing policy, so there is nothing to copy from.
		p.copyId = 9999;
		assertFalse(new PolicyDao().insert(p));
	}

	@Test
	public void newVersionWithALongerComponentIsAnUpdate() {
		FileUtil.writeText(Paths.verChkFile, "4.6.9.10");
		assertTrue(GlobalDao.hasNewVersion());
	}

	@Test
	public void jahaslistExportHoldsItsRows() throws Exception {
		try (Database db = DaoUtil.getDbJahaslistMaster()) {
			db.update("insert into domain_jahas(domain, category) values('export.example', '5')");
		}
		// unzip takes the same password the export uses and returns the path of the text inside,
		// which holds one "domain,category" line per row.
		String txt = ZipUtils.unzip(new JahaslistDao().exportFile(), "<zip-password>");
		assertEquals("export.example,5", FileUtil.readText(txt, "UTF-8"));
		// an id already deleted
		assertTrue(new JahaslistDao().delete(99999));
	}

	@Test
	public void blocklistDeletedOnTheMasterIsQueuedForTheSlaves() throws Exception {
		java.lang.reflect.Field mode = GlobalDao.class.getDeclaredField("clusterMode");
		mode.setAccessible(true);
		// clusterMode is set by reflection to 1 for this test and reset to 0 in finally, so the
		// other tests run with it off.
		mode.setInt(null, 1);
		try (Database db = DaoUtil.getDbJahaslistLocal()) {
			db.update("insert into blocklist_cache(blocklist_id, domain, category_id, merge_flag) values(7, 'ads.example', 29, true)");
			assertTrue(new BlocklistDao().delete(7));
			// Deleting blocklist 7 must leave one cluster_sync row with action 2 for the domain
			// that blocklist held.
			assertEquals(1, db.queryInt("select count(*) from cluster_sync where domain = 'ads.example' and action = 2"));
		} finally {
			mode.setInt(null, 0);
		}
	}

	@Test
	public void subAdmins() {
		SubAdminDao dao = new SubAdminDao();
		SubAdminData o = new SubAdminData();
		o.name = "helpdesk";
		o.passwd = "secret1";
		assertTrue(dao.insert(o));

		o = new SubAdminData();
		o.name = "other";
		o.passwd = "pässwörd";
		// A password with non-ASCII letters is refused.
		assertFalse(dao.insert(o));

		SubAdminData s = dao.selectOneByName("helpdesk");
		assertNotNull(s);
		// A new sub-admin starts without the user permission until an update grants it.
		assertFalse(s.permUser);
		s.description = "desk";
		s.permUser = true;
		assertTrue(dao.update(s));
		s = dao.selectOne(s.id);
		assertEquals("desk", s.description);
		assertTrue(s.permUser);
		assertEquals(1, dao.selectList().size());
		assertTrue(dao.delete(s.id));
		assertNull(dao.selectOne(s.id));
	}

	@Test
	public void pagesAndZoneFiles() throws Exception {
		BlockPageDao pageDao = new BlockPageDao();
		BlockPageData p = pageDao.selectOne();
		p.blockPage = "<html>Blocked: ü</html>";
		assertTrue(pageDao.update(p));
		assertEquals("<html>Blocked: ü</html>", pageDao.selectOne().blockPage);
		// After writeCache, selectOneLocal must return the same text, the non-ASCII letter
		// included.
		pageDao.writeCache();
		assertEquals("<html>Blocked: ü</html>", pageDao.selectOneLocal().blockPage);

		MobileConfigDao mcDao = new MobileConfigDao();
		MobileConfigData m = new MobileConfigData();
		m.template = "profile";
		assertTrue(mcDao.update(m));
		assertEquals("profile", mcDao.selectOne().template);
		// A string of 9000 'x' characters, too long to be accepted.
		m.template = new String(new char[9000]).replace('\0', 'x');
		assertFalse(mcDao.update(m));

		ZoneFileDao zoneDao = new ZoneFileDao();
		ZoneFileData z = new ZoneFileData();
		z.domain = "corp.example.";
		assertTrue(zoneDao.insert(z));
		// Inserting the same domain a second time is refused.
		assertFalse(zoneDao.insert(z));
		z = zoneDao.selectList().get(0);
		// The trailing dot of the name is dropped when it is stored.
		assertEquals("corp.example", z.domain);
		// The zone text read after testZone is extended by one A record below.
		zoneDao.testZone(z);

		String zone = z.zone;
		z.zone = zone + "\nwww IN A 127.0.0.10\n";
		assertTrue(zoneDao.update(z));
		assertTrue(zoneDao.selectOne(z.id).zone.contains("127.0.0.10"));
		// A zone holding only a TTL line and one record is refused.
		z.zone = "$TTL 60\nwww IN A 127.0.0.11\n";
		assertFalse(zoneDao.update(z));
		assertTrue(zoneDao.delete(z.id));
		assertFalse(notified("zone_file").isEmpty());
	}

	@Test
	public void activityAndReports() {
		AdminActivityDao actDao = new AdminActivityDao();
		AdminActivityData a = new AdminActivityData();
		a.uname = "admin";
		a.cltIp = "127.0.0.1";
		a.upage = "policy";
		a.action = "update";
		assertTrue(actDao.insert(a));
		assertEquals(1, actDao.selectList().size());
		assertEquals(1, actDao.selectCount());

		try (Database db = DbManager.getInstance().getTrafficDb()) {
			db.update("insert into log_domain(domain) values('a.example')");
			db.update("insert into log_domain(domain) values('b.example')");
			// The log rows refer to domain ids 1 and 2, the ids the two inserts get in the fresh
			// table, and to client ids 1 and 2.
			db.update("insert into log(ctime, domain_id, user_id, clt_ip_id, cnt) values('202401011000', 1, 1, 1, 3)");
			db.update("insert into log(ctime, domain_id, user_id, clt_ip_id, cnt) values('202401011010', 2, 1, 2, 1)");
			db.update("insert into block(ctime, domain_id, user_id, clt_ip_id, cnt) values('202401011010', 2, 1, 2, 1)");
		}
		// a keyword set by the caller is counted as the list finds it
		RequestDao reqDao = new RequestDao();
		// A LIKE keyword set on searchOption narrows the count to the one a.example row.
		reqDao.searchOption.addKw("domain", "a.example", SearchOption.LIKE);
		assertEquals(1, reqDao.selectCount());

		ReportStatsData s = new D1ReportDao("202401010000", "202401020000").getStats();
		// reqSum adds cnt over the log rows (3 + 1 = 4), reqCnt counts those rows (2), blockSum
		// adds the block cnt (1), and the two distinct domain ids and client ids give 2 each.
		assertEquals(4, s.reqSum);
		assertEquals(2, s.reqCnt);
		assertEquals(1, s.blockSum);
		assertEquals(2, s.domainCnt);
		assertEquals(2, s.cltIpCnt);
		// the second call is answered from report_cache
		assertEquals(4, new D1ReportDao("202401010000", "202401020000").getStats().reqSum);

		ReportChartData c = new TopReportDao("202401010000", "202401020000", "", 0).getDomainTop(10);
		// chart1 lists each requested domain with its summed count, and chart2 lists the blocked
		// ones.
		assertEquals("a.example = 3\nb.example = 1", c.chart1);
		assertEquals("b.example = 1", new TopReportDao("202401010000", "202401020000", "", 0).getDomainTop(10).chart2);
		c.chart1 = "a.example = 3\n\nb.example = 1";
		// Blank lines are skipped, so two entries remain.
		assertEquals(2, c.getDataList().size());
		// With chart1 empty, the data comes from the file named by filename under Paths.wwwDir,
		// which gives the same two entries.
		c.chart1 = "";
		c.filename = "chart.txt";
		FileUtil.writeText(Paths.wwwDir + "/chart.txt", "a.example = 3\n\nb.example = 1");
		assertEquals(2, c.getDataList().size());
	}
}
