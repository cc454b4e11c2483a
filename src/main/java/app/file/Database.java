/*
 * Wraps one JDBC Connection and routes all database work through it. Statements are built by
 * createStatement, bound to positional parameters and the stored query timeout, then run by
 * update. Single-value reads go through openQuery and take column 1 of the first row, falling back
 * to a default value. Errors are swallowed and printed only when verbose is set. connect or
 * setConnection must run first; until then every call fails quietly.
 */
package app.file;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLTimeoutException;
import java.sql.Statement;

public class Database implements AutoCloseable {

    /**
     * Null until connect succeeds or setConnection runs; most methods use it inside a try, so
     * calling them earlier returns a default or false instead of throwing.
     */
    public Connection connection = null;
    /**
     * Seconds passed to setQueryTimeout on each new statement; 0, the initial value and the value
     * after close, means no limit in JDBC.
     */
    public int timeout = 0;
    public boolean verbose = false;
    /**
     * Set by a successful connect or setConnection and cleared by close; isBroken checks it before
     * querying.
     */
    private boolean connected = false;

    public Database() {

    }

    public Database(boolean verbose) {
	this.verbose = verbose;
    }

    public boolean connect(String classtype, String url, String user, String password) {
	try {
	    // Loads the driver class by name so DriverManager can find it; an unknown name throws here
	    // and the method returns false.
	    Class.forName(classtype);
	    connection = DriverManager.getConnection(url, user, password);
	    connected = true;
	    return true;
	} catch (Exception e) {
	    printError(e);
	    return false;
	}
    }

    public boolean connectWithTimeout(String classtype, String url, String user, String password, int timeout) {
	// Stored before connecting so later statements pick it up; it does not limit the connection
	// attempt itself.
	this.timeout = timeout;
	return connect(classtype, url, user, password);
    }

    public void setConnection(Connection connection) {
	this.connection = connection;
	// The connection is marked usable without checking that it is open or even non-null.
	this.connected = true;
    }

    public boolean connectH2(String url, String user, String password) {
	return connect("org.h2.Driver", url, user, password);
    }

    public boolean connectMariaDb(String url, String user, String password) {
	return connect("org.mariadb.jdbc.Driver", url, user, password);
    }

    @Override
    public void close() {
	// Close errors are ignored and the field is nulled anyway, so a second close only resets the
	// flags.
	if (connection != null) {
	    try {
		connection.close();
	    } catch (Exception e) {
	    }
	    connection = null;
	}
	connected = false;
	timeout = 0;
    }

    public void printError(Exception e) {
	if (verbose) {
	    System.out.println("Database.printError, " + e.toString());
	}
    }

    // broken unless connected and a trivial query returns 1
    public boolean isBroken() {
	if (!connected) return true;
	// queryInt returns 0 on any failure or empty result, so an unreachable database also counts as
	// broken.
	return queryInt("select 1") != 1;
    }

    public void setAutoCommit(boolean autoCommit) {
	try {
	    connection.setAutoCommit(autoCommit);
	} catch (Exception e) {
	}
    }

    public void commit() {
	try {
	    connection.commit();
	} catch (Exception e) {
	    printError(e);
	}
    }

    public void rollback() {
	try {
	    connection.rollback();
	} catch (Exception e) {
	    printError(e);
	}
    }

    public PreparedStatement prepare(String sql) {
	PreparedStatement ps = null;
	try {
	    ps = connection.prepareStatement(sql);
	    // If setting the timeout fails, the statement is still returned, without a timeout; if
	    // preparing fails, null is returned.
	    ps.setQueryTimeout(timeout);
	} catch (Exception e) {
	    printError(e);
	}
	return ps;
    }

    public Statement createStatement(String sql, Object... params) {
	Statement st = null;
	PreparedStatement ps = null;
	try {
	    // A null array, as the one-argument overloads pass, selects a plain Statement; any
	    // non-null array, even an empty one, selects a PreparedStatement bound by position from 1,
	    // so params {5, "x"} sets ?1=5 and ?2="x".
	    if (params != null) {
		ps = connection.prepareStatement(sql);
		ps.setQueryTimeout(timeout);
		for (int i = 0; i < params.length; i++) {
		    ps.setObject(i+1, params[i]);
		}
		st = ps;
	    } else {
		st = connection.createStatement();
		st.setQueryTimeout(timeout);
	    }
	} catch (Exception e) {
	    printError(e);
	    return null;
	}
	return st;
    }

    public boolean update(String sql, Object... params) {
	Statement st = null;
	try {
	    st = createStatement(sql, params);
	    // This branch must match the one taken in createStatement: a plain Statement takes the SQL
	    // at execution, a prepared one already holds it. A null statement from a failed
	    // createStatement throws here and gives false.
	    if (params != null) {
		((PreparedStatement) st).executeUpdate();
	    } else {
		st.executeUpdate(sql);
	    }
	    return true;
	} catch (SQLTimeoutException e) {
	    printError(e);
	    // A timeout closes the whole connection, so later calls fail until the caller connects
	    // again.
	    this.close();
	} catch (Exception e) {
	    printError(e);
	} finally {
	    try {
		if (st != null) st.close();
	    } catch (Exception e) {
	    }
	}
	return false;
    }

    public boolean update(String sql) {
	return update(sql, null);
    }

    public void updateOrFail(String sql, Object... params) throws Exception {
	if (!update(sql, params)) {
	    // The connection is closed before throwing, so the caller has to reconnect after catching.
	    this.close();
	    throw new Exception("DB error!");
	}
    }

    public void updateOrFail(String sql) throws Exception {
	if (!update(sql, null)) {
	    this.close();
	    throw new Exception("DB error!");
	}
    }

    public boolean updateAndClose(String sql, Object... params) {
        boolean ret = update(sql, params);
        // The connection is closed whatever the result, so every later call needs a new connect.
        this.close();
        return ret;
    }

    public boolean updateAndClose(String sql) {
        boolean ret = update(sql, null);
        this.close();
        return ret;
    }

    public boolean execute(String sql, Object... params) {
	return update(sql, params);
    }

    public boolean execute(String sql) {
	return update(sql, null);
    }

    public boolean executeAndClose(String sql, Object... params) {
	return updateAndClose(sql, params);
    }

    public boolean executeAndClose(String sql) {
	return updateAndClose(sql, null);
    }

    public boolean isNotConnected() {
	return isBroken();
    }

    public String queryString(String sql, Object... params) {
	String ret = "";
	try (DbQuery qry = openQuery(sql, params)) {
	    // openQuery returns null when no row exists; try-with-resources skips closing a null
	    // resource, and the getString call then throws, leaving "". An error therefore looks the
	    // same as an empty result.
	    ret = qry.getString(1);
	} catch (Exception e) {}
	return ret;
    }

    public String queryString(String sql) {
        return queryString(sql, null);
    }

    public int queryInt(String sql, Object... params) {
	// As in queryString, no row or any error leaves 0, which cannot be told apart from a stored
	// zero.
	int ret = 0;
	try (DbQuery qry = openQuery(sql, params)) {
	    ret = qry.getInt(1);
	} catch (Exception e) {}
	return ret;
    }

    public int queryInt(String sql) {
	return queryInt(sql, null);
    }

    public long queryLong(String sql, Object... params) {
	long ret = 0;
	try (DbQuery qry = openQuery(sql, params)) {
	    ret = qry.getLong(1);
	} catch (Exception e) {}
	return ret;
    }

    public long queryLong(String sql) {
	return queryLong(sql, null);
    }

    public float queryFloat(String sql, Object... params) {
	float ret = 0;
	try (DbQuery qry = openQuery(sql, params)) {
	    ret = qry.getFloat(1);
	} catch (Exception e) {}
	return ret;
    }

    public float queryFloat(String sql) {
	return queryFloat(sql, null);
    }

    public double queryDouble(String sql, Object... params) {
	double ret = 0;
	try (DbQuery qry = openQuery(sql, params)) {
	    ret = qry.getDouble(1);
	} catch (Exception e) {}
	return ret;
    }

    public double queryDouble(String sql) {
	return queryDouble(sql, null);
    }

    public boolean queryBoolean(String sql, Object... params) {
	boolean ret = false;
	try (DbQuery qry = openQuery(sql, params)) {
	    ret = qry.getBoolean(1);
	} catch (Exception e) {}
	return ret;
    }

    public boolean queryBoolean(String sql) {
	return queryBoolean(sql, null);
    }

    public Object queryObject(String sql, Object... params) {
	Object ret = null;
	try (DbQuery qry = openQuery(sql, params)) {
	    ret = qry.getObject(1);
	} catch (Exception e) {}
	return ret;
    }

    public Object queryObject(String sql) {
	return queryObject(sql, null);
    }

    public DbQuery query(String sql, Object... params) {
	DbQuery qry = new DbQuery(this);
	qry.execute(sql, params);
	return qry;
    }

    public DbQuery query(String sql) {
	DbQuery qry = new DbQuery(this);
	qry.execute(sql);
	return qry;
    }

    // returns the query positioned on its first row, or null if there is none
    public DbQuery openQuery(String sql, Object... params) {
	DbQuery qry = query(sql, params);
	// The single advance here is why the typed query helpers read column 1 without calling next
	// themselves.
	if (!qry.next()) {
	    qry.close();
	    return null;
	} else {
	    return qry;
        }
    }

    public DbQuery openQuery(String sql) {
	DbQuery qry = query(sql);
	if (!qry.next()) {
	    qry.close();
	    return null;
	} else {
	    return qry;
        }
    }

    public int selectInt(String sql) {
	return queryInt(sql, null);
    }

    public DbQuery selectRows(String sql) {
	return query(sql);
    }

    public DbQuery selectRow(String sql) {
	return openQuery(sql);
    }

    public DbQuery selectRowWithArgs(String sql, Object... params) {
	return openQuery(sql, params);
    }

    public boolean isStringQueryEmpty(String sql, Object... params) {
	// A failed query yields "" from queryString, so it is tested just like an empty value.
	return StringUtil.isEmpty(queryString(sql, params));
    }

    public boolean isStringQueryEmpty(String sql) {
	return StringUtil.isEmpty(queryString(sql, null));
    }

    public boolean isIntQueryZero(String sql, Object... params) {
	// A failed query yields 0 from queryInt, so errors also count as zero here.
	return StringUtil.isZero(queryInt(sql, params));
    }

    public boolean isIntQueryZero(String sql) {
	return StringUtil.isZero(queryInt(sql, null));
    }


}
