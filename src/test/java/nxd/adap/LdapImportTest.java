/*
 * Starts an UnboundID in-memory directory on the loopback interface with users, a nested group and
 * an empty group, registers it through AdapDao, and imports it several times. The state helper
 * renders users, groups and both membership tables as sorted sets, so each import is checked with
 * one string comparison. Between imports the test deletes a user, turns on exclude_empty_group,
 * and finally points the row at an unreachable port.
 */
package nxd.adap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import admin.AppConfig;
import admin.DbManager;
import admin.DbSchema;
import admin.Paths;
import app.file.Database;
import app.file.DbQuery;
import nxd.dao.AdapDao;
import nxd.dao.LdapDao;
import nxd.data.AdapData;

/**
 * LDAP/AD import from an in-memory directory on 127.0.0.1 into user, grp, user_grp and grp_grp,
 * and a second import after a user is removed from the directory.
 */
public class LdapImportTest {
	private static final Logger logger = LoggerFactory.getLogger(LdapImportTest.class);
	private static final String BASE = "dc=corp,dc=example";
	private static InMemoryDirectoryServer ds;
	private static int ldapId;

	@BeforeClass
	public static void setUp() throws Exception {
		System.setProperty("nxd.home", Files.createTempDirectory("nxd-ldap").toString());
		Paths.ensureConfigFiles();
		assertTrue(DbSchema.createConfigDb(logger) && DbSchema.updateConfigDb(logger));

		InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig(BASE);
		// A null schema turns off schema checking, so entries can use objectClass user and group
		// and attributes such as sAMAccountName without any definitions.
		cfg.setSchema(null);
		cfg.addAdditionalBindCredentials("cn=admin," + BASE, "secret");
		// Port 0 lets the listener take a free port, which is read later through getListenPort.
		cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		ds = new InMemoryDirectoryServer(cfg);
		ds.add("dn: " + BASE, "objectClass: top", "objectClass: domain", "dc: corp");
		ds.add("dn: ou=people," + BASE, "objectClass: organizationalUnit", "ou: people");
		// The account ending in $ is added like the others but is expected to be absent from the
		// imported users.
		for (String u : new String[] {"alice", "bob", "carol", "dave", "PC01$"}) {
			String dn = "cn=" + u + ",ou=people," + BASE;
			ds.add("dn: " + dn, "objectClass: user", "objectCategory: person", "sAMAccountName: " + u, "distinguishedName: " + dn);
		}
		// Sales holds two users and the Staff group, which gives the nested Staff->Sales link in
		// grp_grp.
		group("Sales", "cn=alice,ou=people," + BASE, "cn=bob,ou=people," + BASE, "cn=Staff,ou=people," + BASE);
		group("Staff", "cn=carol,ou=people," + BASE);
		group("Empty");
		ds.startListening();

		AdapData d = new AdapData();
		d.host = "127.0.0.1";
		d.admin = "cn=admin," + BASE;
		d.passwd = "secret";
		d.basedn = BASE;
		assertTrue(new AdapDao().insert(d));
		// The row's id is read back from the list, and then its port and exclude flag are set by
		// an update on that row.
		ldapId = new AdapDao().selectList().get(0).id;
		AdapData a = new AdapDao().selectOne(ldapId);
		a.port = ds.getListenPort();
		a.excludeEmptyGroup = false;
		assertTrue(new AdapDao().update(a));
		// ldapPageSize is set to 2, below the number of entries under the base, so results larger
		// than one page are exercised.
		AppConfig.getInstance().ldapPageSize = 2;
	}

	private static void group(String name, String... members) throws Exception {
		String dn = "cn=" + name + ",ou=people," + BASE;
		// The array is sized for the four fixed attribute lines plus one member line per member,
		// so a group with no members gets exactly four lines.
		String[] lines = new String[4 + members.length];
		lines[0] = "dn: " + dn;
		lines[1] = "objectClass: group";
		lines[2] = "sAMAccountName: " + name;
		lines[3] = "distinguishedName: " + dn;
		for (int i = 0; i < members.length; i++) lines[4 + i] = "member: " + members[i];
		ds.add(lines);
	}

	@AfterClass
	public static void tearDown() {
		if (ds != null) ds.shutDown(true);
	}

	private static Set<String> rows(String sql) {
		Set<String> set = new TreeSet<>();
		// Every query takes the directory server id as its only parameter, and the TreeSet sorts
		// the results so the output does not depend on row order.
		try (Database db = DbManager.getInstance().getConfigDb(); DbQuery q = db.query(sql, ldapId)) {
			while (q.next()) set.add(q.getString(1));
		}
		return set;
	}

	private static String state() {
		return rows("select name from user where ldap_id = ?") + " " + rows("select name from grp where ldap_id = ?") + " "
				+ rows("select u.name || '->' || g.name from user u, user_grp r, grp g where r.user_id = u.id and r.grp_id = g.id and g.ldap_id = ?") + " "
				+ rows("select c.name || '->' || p.name from grp c, grp_grp r, grp p where r.child_id = c.id and r.parent_id = p.id and p.ldap_id = ?");
	}

	@Test
	public void importsAndKeepsInStep() throws Exception {
		// A connection check; its result is not asserted.
		new LdapDao().test(ldapId);

		String path = new LdapDao().importLdap(ldapId);
		assertNotNull(path);
		assertEquals("[alice, bob, carol, dave] [Empty, Sales, Staff] [alice->Sales, bob->Sales, carol->Staff] [Staff->Sales]", state());
		// Each of the four imported users is expected to get a token of length 8.
		assertEquals("[4]", rows("select count(*) from user where ldap_id = ? and length(token) = 8").toString());

		// Deleting one user in the directory must remove both that user and its membership on the
		// next import.
		ds.delete("cn=bob,ou=people," + BASE);
		assertNotNull(new LdapImporter().importLdap(ldapId));
		assertEquals("[alice, carol, dave] [Empty, Sales, Staff] [alice->Sales, carol->Staff] [Staff->Sales]", state());

		// only groups with members once exclude_empty_group is set
		AdapData a = new AdapDao().selectOne(ldapId);
		a.excludeEmptyGroup = true;
		assertTrue(new AdapDao().update(a));
		new LdapImporter().importLdap(ldapId);
		assertEquals("[alice, carol, dave] [Sales, Staff] [alice->Sales, carol->Staff] [Staff->Sales]", state());

		// an unreachable server gives null and leaves the rows alone
		a.port = 1;
		assertTrue(new AdapDao().update(a));
		assertNull(new LdapImporter().importLdap(ldapId));
		assertEquals("[alice, carol, dave] [Sales, Staff] [alice->Sales, carol->Staff] [Staff->Sales]", state());
	}
}
