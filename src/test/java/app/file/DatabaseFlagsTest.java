/*
 * Runs Database against named in-memory H2 databases. The first test also checks that a query for
 * a missing row gives null and leaves the connection open. The second wraps the connection in a
 * proxy that records every Statement it hands out, then checks that update closed each one.
 */
package app.file;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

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
			// toFlag(true) is stored as the text TRUE.
			assertEquals(1, db.queryInt("select count(*) from policy where id = ? and enable_filter = 'TRUE'", 1));
			try (DbQuery q = db.selectRowWithArgs("select * from policy where id = ?", 1)) {
				assertTrue(q.getFlag("enable_filter"));
				assertFalse(q.getFlag("block_all"));
			}
			// No row has id 2, so openQuery gives null rather than an empty result.
			assertNull(db.openQuery("select * from policy where id = ?", 2));
			assertFalse(db.isNotConnected());
		}
	}

	@Test
	public void updateClosesItsStatement() throws Exception {
		List<Statement> made = new ArrayList<>();
		try (Database db = new Database()) {
			assertTrue(db.connectH2("jdbc:h2:mem:stmts", "sa", ""));
			Connection real = db.connection;
			// Every call goes to the real connection; any Statement it returns is recorded first.
			db.setConnection((Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Connection.class }, (p, m, a) -> {
				Object r = m.invoke(real, a);
				if (r instanceof Statement) made.add((Statement) r);
				return r;
			}));
			assertTrue(db.update("create table t (id int)"));
			assertTrue(db.update("insert into t values (?)", 1));
			// One statement for each update call, with or without parameters.
			assertEquals(2, made.size());
			for (Statement st : made) assertTrue(st.isClosed());
		}
	}
}
