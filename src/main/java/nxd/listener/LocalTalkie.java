/*
 * Acts as a client of a local line-based command listener and also as a writer of table-change
 * marks in the database. The socket methods share one connection state. open connects to the admin
 * port, sendLine writes one command, readLine returns one reply, and close tears the connection
 * down. Each query method runs that sequence under the instance lock and then closes, so no
 * connection outlives a call. The notify methods skip the socket and instead upsert a row per
 * table name with the current time, and several alias methods forward to them or to the queries.
 */
package nxd.listener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import admin.AppConfig;
import admin.DbManager;
import nxd.filter.ErrorRecord;
import app.file.Database;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalTalkie implements TalkChannel {
	/**
	 * Created lazily by getInstance; every caller shares this one object and its connection
	 * fields.
	 */
	private static LocalTalkie instance = null;
	private final boolean verbose = false;
	private Logger logger = null;
	private AppConfig config = null;
	/**
	 * Makes repeated open and close calls no-ops; it is true only between a successful open and
	 * the next close.
	 */
	private boolean connected = false;
	private Socket socket = null;
	private BufferedReader reader = null;
	private PrintWriter writer = null;

	private LocalTalkie() {
		logger = LoggerFactory.getLogger(getClass());
		config = AppConfig.getInstance();
	}

	public static LocalTalkie getInstance() {
		if (instance == null) {
			instance = new LocalTalkie();
		}
		return instance;
	}

	@Override
	public boolean open() {
		if (connected) return true;
		try {
			// A wildcard bind address cannot be connected to, so it is replaced by the IPv4
			// loopback; any other configured address is used as is.
			String bind = "127.0.0.1";
			if (!config.bindAddress.equals("0.0.0.0")) {
				bind = config.bindAddress;
			}
			socket = new Socket();
			// The connect waits at most 2000 ms. On a timeout or refusal the exception is logged,
			// false is returned and connected stays false.
			socket.connect(new InetSocketAddress(InetAddress.getByName(bind), config.adminPort), 2000);
			reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			// Autoflush is on, so each println is flushed at once, before readLine starts waiting
			// for the reply.
			writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
		} catch (Exception e) {
			logger.error("LocalTalkie.open, {}", e.toString());
			return false;
		}
		// Set only after the socket, reader and writer all exist, so close never meets a
		// half-built connection.
		connected = true;
		return true;
	}

	@Override
	public void close() {
		// Closing an unopened channel does nothing; errors during close are swallowed so that the
		// flag is always cleared.
		if (!connected) return;
		try {
			reader.close();
			writer.close();
			socket.close();
		} catch (Exception e) {
			// ignored
		}
		connected = false;
	}

	@Override
	public boolean isAvailable() {
		// Always false, which makes checkMachineLogin and checkTerminalLogin close the connection
		// after every check.
		return false;
	}

	@Override
	public boolean sendLine(String line) {
		
		// sends a line
		logger.debug("LocalTalkie.printLine, {}", line);
		
		try {
			writer.println(line);
			// PrintWriter does not throw on write failures. checkError flushes and reports them,
			// and the failure is turned into an exception so the same catch closes the connection
			// and returns false.
			if (writer.checkError()) {
				throw new IOException("Couldn't write to the listener");
			}
		} catch (Exception e) {
			logger.error("LocalTalkie.printLine, {}", e.toString());
			close();
			return false;
		}
		return true;
	}

	@Override
	public String readLine() {
		
		// reads a line
		String line = null;
		try {
			// Gives null at end of stream. An I/O error, such as a read timeout, also leaves null
			// after closing the connection, so callers treat null as no reply.
			line = reader.readLine();
		} catch (Exception e) {
			logger.error("LocalTalkie.readLine, {}", e.toString());
			close();
		}
		logger.debug("LocalTalkie.readLine, {}", line);
		return line;
	}

	/**
	 * Notify an update to a database table.
	 */
	synchronized public void notifyTableUpdate(String tname) {
		
		// updates the database
		logger.info("LocalTalkie.notifyUpdate, Table name = {}", tname);
		// try-with-resources closes the database handle even if update throws.
		try (Database con = DbManager.getInstance().getDatabase()) {
			// An upsert keyed on tname: an existing row gets a fresh mtime, otherwise a row is
			// inserted. mtime is the current time as a 14-character string in year, month, day,
			// hour, minute, second order.
			con.update(
					"merge into update_time(tname, mtime)key(tname) values(?, formatdatetime(now(), 'yyyyMMddHHmmss'))",
					new Object[] { tname });
		}
	}

	// the DAOs' names for notifyTableUpdate
	public void refresh(String tname) { notifyTableUpdate(tname); }

	public void requestRefresh(String tname) { notifyTableUpdate(tname); }

	public void invalidate(String tname) { notifyTableUpdate(tname); }

	/**
	 * Notify an update to a table with extra information.
	 */
	synchronized public void notifyTableUpdateWithArgs(String tname, String args) {
		
		// updates the table
		logger.info("LocalTalkie.notifyUpdate, Table name = {}, args = {}.", tname, args);
		try (Database con = DbManager.getInstance().getDatabase()) {
			// The same upsert with an args column; each call overwrites the args stored for that
			// table name.
			con.update(
					"merge into update_time(tname, mtime, args) key(tname) values(?, formatdatetime(now(), 'yyyyMMddHHmmss'), ?)",
					new Object[] { tname, args });
		}
	}

	// quick requests to the local listener
	synchronized public String queryDomainTest(String domain) {

		// categories of a domain
		String line = null;
		// The pattern shared by the query methods is one connection per request, one command line
		// out and one reply line back. Null is returned when open, send or read fails, and close
		// runs in every case.
		if (open()) {
			if (sendLine("/D " + domain)) {
				line = readLine();
			}
		}
		close();
		return line;
	}

	synchronized public String queryDomainCategoryIds(String domain) {

		// category ids of a domain
		String line = null;
		if (open()) {
			if (sendLine("/DC " + domain)) {
				line = readLine();
			}
		}
		close();
		return line;
	}

	synchronized public String queryUserTest(String name) {

		// test a user
		String line = null;
		if (open()) {
			if (sendLine("/T " + name)) {
				line = readLine();
			}
		}
		close();
		return line;
	}

	synchronized public String queryQuotaReset(String name) {

		// reset a user's quota
		String line = null;
		if (open()) {
			if (sendLine("/QR " + name)) {
				line = readLine();
			}
		}
		close();
		return line;
	}

	synchronized public String queryBandwidthReset(String name) {

		// reset a user's bandwidth
		String line = null;
		if (open()) {
			if (sendLine("/BR " + name)) {
				line = readLine();
			}
		}
		close();
		return line;
	}

	synchronized public String queryLoginSessionReset(String name) {

		// reset a user's login session
		String line = null;
		if (open()) {
			if (sendLine("/LR " + name)) {
				line = readLine();
			}
		}
		close();
		return line;
	}

	// the user test's names (UserTestDao): "/T", "/QR", "/BR", "/LR"
	public String testUser(String name) { return queryUserTest(name); }

	public String resetQuota(String name) { return queryQuotaReset(name); }

	public String resetBandwidth(String name) { return queryBandwidthReset(name); }

	public String resetLoginSession(String name) { return queryLoginSessionReset(name); }

	synchronized private String requestUserPolicy(String name) {

		// a user's policy
		String line = null;
		if (open()) {
			if (sendLine("/RUP " + name)) {
				line = readLine();
			}
		}
		close();
		return line;
	}

	synchronized private String requestCxblockPolicy(String name) {

		// a user's cxblock policy
		String line = null;
		if (open()) {
			if (sendLine("/CBK " + name)) {
				line = readLine();
			}
		}
		close();
		return line;
	}

	synchronized public String queryLoginName(String ip, String url, String cid) {

		// query login name
		String line = null;
		if (open()) {
			// The fields go out space-separated on one line; String.format writes a null argument
			// as the text null.
			if (sendLine(String.format("/LNZ %s %s %s", ip, url, cid))) {
				line = readLine();
			}
		}
		close();
		return line;
	}

	synchronized public String getCacheStatus() {

		// get cache status
		String line = null;
		if (open()) {
			if (sendLine("/GCSL")) {
				line = readLine();
			}
		}
		close();

		return line;
	}

	synchronized public void clearDataCache() {

		// clear data cache
		if (open()) {
			// No reply is read; the connection is closed right after the command is written.
			sendLine("/CJDC");
		}
		close();
	}

	synchronized public String cxLogon(String ip, String md5uname, String uname, String osname) {

		// cx logon
		String line = null;
		if (open()) {
			if (sendLine(String.format("/CXL %s %s %s %s", ip, md5uname, uname, osname))) {
				line = readLine();
			}
		}
		close();

		return line;
	}

	synchronized public String fetchUser(String ip) {

		// fetch user
		String line = null;
		if (open()) {
			if (sendLine("/FU " + ip)) {
				line = readLine();
			}
		}
		close();

		return line;
	}

	synchronized private ErrorRecord findError(String ip, String domain) {

		// find error
		String line = null;
		if (open()) {
			if (sendLine(String.format("/E %s %s", ip, domain))) {
				line = readLine();
			}
		}
		close();
		// A missing reply and the /NOTFOUND marker both map to null; any other line is handed to
		// ErrorRecord.parse.
		if (line == null || line.equals("/NOTFOUND")) {
			return null;
		}
		return ErrorRecord.parse(line);
	}

	@Override
	synchronized public boolean login(String ip, String user) {

		// log in
		return TalkUtil.login(this, ip, user);
	}

	synchronized public boolean checkMachineLogin(String ip, String key) {

		// check machine log in
		if (ip.startsWith("0:0:0:0:0:0:0:1")) {
			ip = "127.0.0.1";
		}
		String line = null;
		if (open()) {
			if (sendLine(String.format("/LM %s %s", ip, key))) {
				line = readLine();
			} else {
				close();
			}
		}
		if (!isAvailable()) {
			close();
		}
		// True only for the exact reply /OK; no reply, /ERR or any other text gives false.
		return line != null && line.equals("/OK");
	}

	synchronized public boolean checkTerminalLogin(String ip, String key) {

		// check terminal log in
		if (ip.startsWith("0:0:0:0:0:0:0:1")) {
			ip = "127.0.0.1";
		}
		String line = null;
		if (open()) {
			if (sendLine(String.format("/LT %s %s", ip, key))) {
				line = readLine();
			} else {
				close();
			}
		}
		if (!isAvailable()) {
			close();
		}
		return line != null && line.equals("/OK");
	}
}
