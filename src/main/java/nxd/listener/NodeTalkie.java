/*
 * Slave-side client for the master node's line protocol: one lazily created instance holds a
 * single TCP connection to the configured master IP and node port and reuses it across commands.
 * Each command method is synchronized and opens the connection if needed. It then sends one line
 * and reads one reply line, closing the connection on any failure so that the next call
 * reconnects. Setting disabled makes open fail, so every command then returns null or false
 * without touching the network.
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
import admin.ReportStats;
import app.file.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeTalkie implements TalkChannel {
	Logger logger = null;
	private AppConfig config = null;

	private static NodeTalkie instance = null;
	/**
	 * Always true, so TalkUtil's isAvailable check never drops a working connection after a
	 * command.
	 */
	private final boolean reconnectAllowed = true;
	private boolean connected = false;

	private Socket socket = null;
	private BufferedReader reader = null;
	private PrintWriter writer = null;

	public boolean disabled = false;

	public static NodeTalkie getInstance() {
		if (null == instance)
			instance = new NodeTalkie();
		return instance;
	}

	private NodeTalkie() {
		logger = LoggerFactory.getLogger(getClass());
		config = AppConfig.getInstance();
	}

	@Override
	public boolean isAvailable() {
		return reconnectAllowed;
	}

	@Override
	public synchronized boolean login(final String ip, final String user) {
		return TalkUtil.login(this, ip, user);
	}

	@Override
	public boolean open() {

		if (disabled)
			return false;

		// A live connection is reused; connected is cleared only by close, which sendLine and
		// readLine call on errors.
		if (connected)
			return true;

		try {
			socket = new Socket();
			// The connect attempt gives up after 2000 milliseconds; no read timeout is set, so
			// readLine waits as long as the master stays silent.
			socket.connect(new InetSocketAddress(
			                InetAddress.getByName(config.masterIp), config.nodePort), 2000);

			reader = new BufferedReader(new InputStreamReader(
			                socket.getInputStream(), StandardCharsets.UTF_8));

			writer = new PrintWriter(new OutputStreamWriter(
			                socket.getOutputStream(), StandardCharsets.UTF_8),
			                true);
		} catch (final Exception ex) {
			logger.error("NodeTalkie.open, {}", ex.toString());
			return false;
		}

		connected = true;
		return true;
	}

	@Override
	public void close() {

		// close does nothing when not connected, so repeated calls after a failure have no further
		// effect.
		if (!connected)
			return;

		try {
			reader.close();
			writer.close();
			socket.close();
		} catch (final Exception ex) {
		}

		connected = false;
	}

	@Override
	public boolean sendLine(final String line) {

		logger.debug("NodeTalkie.printLine, {}", line);

		try {
			writer.println(line);
			// PrintWriter swallows IOExceptions, so checkError is how a broken connection shows up
			// here; it also flushes the stream.
			if (writer.checkError())
				throw new IOException("Couldn't write to the master");
		} catch (final Exception ex) {
			logger.error("NodeTalkie.printLine, {}", ex.toString());
			close();
			return false;
		}

		return true;
	}

	@Override
	public String readLine() {

		String line = null;
		try {
			line = reader.readLine();
		} catch (final Exception ex) {
			logger.error("NodeTalkie.readLine, {}", ex.toString());
			close();
		}

		// End of stream means the master closed the connection, so it is marked closed and the
		// next command reconnects.
		if (null == line)
			close();

		if (!StringUtil.isEmpty(line))
			logger.debug("NodeTalkie.readLine, {}", line);

		return line;
	}

	/**
	 * Ping Command
	 * 
	 * Send: [/PING] Reply: [/OK]
	 */
	public synchronized boolean ping() {

		String line = null;
		if (open() && sendLine("/PING"))
			line = readLine();
		else
			close();

		return (null != line && line.equals("/OK")) ? true : false;
	}

	/**
	 * Hello Command
	 * 
	 * Send: [/HELLO request-count block-count user-count client-ip-count]
	 */
	public synchronized String hello() {

		String line = null;
		final ReportStats stats = ReportStats.getInstance();
		// The four counts go in the order the master's /HELLO handler reads them.
		final String msg = String.format("/HELLO %s %s %s %s", stats.getRequestCount(),
		                stats.getBlockCount(), stats.getUserCount(), stats.getClientIpCount());

		logger.info("NodeTalkie.hello, " + msg);

		// The master's reply, a slave count and blacklist type, is returned as raw text; null
		// means no connection or no reply.
		if (open() && sendLine(msg))
			line = readLine();
		else
			close();

		return line;
	}

	/**
	 * Send: [/BLT]
	 */
	public synchronized String queryBlacklistType() {
		String line = null;
		if (open() && sendLine("/BLT"))
			line = readLine();
		else
			close();

		return line;
	}

	/**
	 * Send: [/RLF]
	 */
	public synchronized String queryRelayLoad() {
		String line = null;
		if (open() && sendLine("/RLF"))
			line = readLine();
		else
			close();

		return line;
	}

	/**
	 * Send: [/RZF]
	 */
	public synchronized String queryRelayZone() {
		String line = null;
		if (open() && sendLine("/RZF"))
			line = readLine();
		else
			close();

		return line;
	}

	/**
	 * SessionExist Command
	 * 
	 * Send: [/ISS session-key] Reply: [/TRUE] when the session exists
	 */
	public synchronized boolean checkSession(final String sessionKey) {

		String line = null;
		if (open() && sendLine("/ISS " + sessionKey))
			line = readLine();
		else
			close();

		return (null != line && line.equals("/TRUE")) ? true : false;
	}

	/**
	 * Server Info
	 */
	public synchronized String queryServerInfo() {
		String line = null;
		if (open() && sendLine("/BWO"))
			line = readLine();
		else
			close();

		return line;
	}
}
