package app.file;

import static org.junit.Assert.*;

import org.junit.Test;

// Flags written with StringUtil.toFlag must read back through DbQuery.getFlag, as
// the policy, alert and setup DAOs do; params are passed varargs-style as the DAOs pass them.
public class DatabaseFlagsTest {

	@Test
	public void flagColumnsRoundTripAndMissingRowIsNull() {
		try (Database db = new Database()) {
			assertTrue(db.connectH2("jdbc:h2:mem:flags", "sa", ""));
			assertTrue(db.execute("create table policy (id int, enable_filter varchar(5), block_all varchar(5))"));
			assertTrue(db.update("insert into policy values (?, ?, ?)", 1, StringUtil.toFlag(true), StringUtil.toFlag(false)));
			assertEquals(1, db.queryInt("select count(*) from policy where id = ? and enable_filter = 'TRUE'", 1));
			try (DbQuery q = db.selectRowWithArgs("select * from policy where id = ?", 1)) {
				assertTrue(q.getFlag("enable_filter"));
				assertFalse(q.getFlag("block_all"));
			}
			assertNull(db.openQuery("select * from policy where id = ?", 2));
			assertFalse(db.isNotConnected());
		}
	}
}
