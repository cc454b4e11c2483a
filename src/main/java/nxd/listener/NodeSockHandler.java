/*
 * Worker thread for the master's node listener that repeatedly takes an accepted socket from the
 * listener's shared connection queue, reads UTF-8 lines and routes each by its leading command
 * token. Each handler updates shared stores or writes a one-line reply. Per-IP connection counts
 * and the listener's workCount rise before a client is served and fall after, so they reflect
 * sockets currently held by workers. A connection ends on end of stream, on any exception, or on a
 * line with an unrecognised command.
 */
package nxd.listener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import admin.DbManager;
import admin.Paths;
import admin.ReportStats;
import nxd.filter.ErrorRecord;
import app.welvito.NodeInfo;
import app.file.Database;
import app.file.DateUtil;
import app.file.FileUtil;
import app.file.LibNet;
import app.file.StringUtil;

class NodeSockHandler extends Thread {

	final NodeListener listener;
	private int workerNo = 0;

	public NodeSockHandler(final NodeListener listener, final int workerNo) {
		super();
		this.listener = listener;
		this.workerNo = workerNo;
	}

	private void dealUserQuery(final String line, final PrintWriter writer) {
		TalkUtil.handleUserQuery(line, writer);
	}

	private void dealServerInfo(final String line, final PrintWriter writer) {
		final NodeInfo nodeInfo = NodeInfo.getInstance();
		writer.println(nodeInfo.getActiveNames());
	}

	private void dealAddErr(final String line) {

		// replaceFirst takes a regex, but "/AE " has no special characters, so this only strips
		// the command prefix the dispatcher already matched.
		final String msg = line.replaceFirst("/AE ", "").trim();

		final ErrorRecord err = ErrorRecord.parse(msg);

		// A record that ErrorRecord.parse cannot read is logged and dropped; this command never
		// writes a reply.
		if (err == null) {
			listener.logger
			         .error("NodeListener.SockHandler.dealAddErr, err == null!");
			return;
		}

		listener.errorStore.add(err);

		listener.logger.debug(
		                "NodeListener.SockHandler.dealAddErr, Doing lastErr.add, {}",
		                err.serialize());
	}

	private void dealAddQuota(final String line, final PrintWriter writer) {
		final String msg = line.replaceFirst("/AQ ", "").trim();
		// Replies with the count returned by incrementQuota for the text after the prefix, written
		// as decimal text.
		writer.println(Integer.valueOf(listener.nodeStore.incrementQuota(msg)).toString());
	}

	private void dealQuotaTicketCount(final String line, final PrintWriter writer) {
		final String msg = line.replaceFirst("/QTC ", "").trim();
		writer.println(Integer.valueOf(listener.nodeStore.getCount(msg)).toString());
	}

	private void dealAddLog(final String line) {

		final String msg = line.replaceFirst("/AL ", "").trim();

		// This command and /AS write nothing back to the socket, so the sender gets no reply line
		// for them.
		listener.dispatcher.enqueueKey(msg);
	}

	private void dealAddSignal(final String line) {

		final String msg = line.replaceFirst("/AS ", "").trim();

		listener.dispatcher.signalKey(msg);
	}

	private void dealLogin(final String line, final PrintWriter writer) {
		TalkUtil.handleLogin(listener.logger, line, writer);
	}

	private void dealLogout(final String line) {
		TalkUtil.handleLogout(listener.logger, line);
	}

	private void dealErrLookup(final String line, final PrintWriter writer) {
		TalkUtil.handleErrLookup(line, writer);
	}

	private void dealHello(final String line, final String cltIp,
	                final PrintWriter writer) {
		listener.logger.info(
		                "NodeListener.SockHandler.dealHello, line = {}, cltIp = {}.",
		                line, cltIp);

		final String msg = line.replaceFirst("/HELLO ", "").trim();
		// The payload is four whitespace-separated counts in the order requests, blocks, users and
		// client IPs, e.g. "/HELLO 120 7 3 5".
		final String[] arr = msg.split("\\s+");
		// With fewer than four tokens no reply is written; extra tokens are ignored.
		if (arr.length < 4) {
			listener.logger
			         .error("NodeListener.SockHandler.dealHello, arr.length != 4");
			return;
		}

		final int reqCnt = StringUtil.toInt(arr[0]);
		final int blockCnt = StringUtil.toInt(arr[1]);
		final int userCnt = StringUtil.toInt(arr[2]);
		final int cltIpCnt = StringUtil.toInt(arr[3]);

		// try-with-resources closes the config session even if the merge throws; the row carries
		// the sender's IP and the current minute formatted as yyyyMMddHHmm.
		try (Database db = DbManager.getInstance().getConfigSession();) {

			db.update("merge into cluster_monitor(node_ip, atime, req_cnt, block_cnt, user_cnt, clt_ip_cnt) values(?, ?, ?, ?, ?, ?)",
			                cltIp, DateUtil.formatNow("yyyyMMddHHmm"), reqCnt, blockCnt,
			                userCnt, cltIpCnt);
		}

		writer.println(listener.nodeStatus.getActiveSlaves().size() + " " + listener.config.blacklistType);
	}

	private void dealBlacklistType(final String line, final PrintWriter writer) {
		writer.println(listener.config.blacklistType + "");
	}

	private void dealRelayLimit(final String line, final PrintWriter writer) {
		// The file's trimmed content is sent with println, so a line break inside it would reach
		// the peer as extra reply lines.
		final String limit = FileUtil.readText(Paths.licenseFile).trim();
		writer.println(limit);
	}

	private void dealRelayZone(final String line, final PrintWriter writer) {
		final String limit = FileUtil.readText(Paths.zveloLicenseFile).trim();
		writer.println(limit);
	}

	private void dealNextDomain(final String line, final PrintWriter writer) {
		writer.println(listener.pageClassifier.next());
	}

	private void dealAddClassifierQueue(final String line) {
		final String host = line.replaceFirst("/ACQ ", "").trim();
		listener.pageClassifier.add(host);
	}

	private void dealAddRelayIp(final String line) {
		final String ip = line.replaceFirst("/ARIP ", "").trim();

		// Only text that LibNet.isIpv4 accepts is recorded; anything else is ignored without a log
		// entry.
		if (LibNet.isIpv4(ip)) {
			ReportStats.getInstance().recordIp(ip);
			listener.logger
			         .info("NodeListener.SockHandler.dealAddNxRelayIp, NxRelay IP from slave node = {}.",
			               ip);
		}
	}

	private void serveClient(final Socket socket, final String cltIp) {

		BufferedReader reader = null;
		PrintWriter writer = null;

		try {

			reader = new BufferedReader(new InputStreamReader(
			                socket.getInputStream(), StandardCharsets.UTF_8));
			writer = new PrintWriter(new OutputStreamWriter(
			                socket.getOutputStream(), StandardCharsets.UTF_8),
			                true);

			String line = null;
			// readLine returns null at end of stream, which ends the loop and lets finally close
			// the socket.
			while (null != (line = reader.readLine())) {

				listener.logger.debug("NodeListener.SockHandler.dealCltSock, {}",
				                line);

				// "/L " cannot match a "/LO ..." line because the third character differs, so the
				// two commands don't shadow each other; prefixes without a trailing space, such as
				// "/PING" or "/BLT", also match longer words that start with them.
				if (line.startsWith("/FU ")) {
					dealUserQuery(line, writer);
				} else if (line.startsWith("/AE ")) {
					dealAddErr(line);
				} else if (line.startsWith("/AQ ")) {
					dealAddQuota(line, writer);
				} else if (line.startsWith("/QTC ")) {
					dealQuotaTicketCount(line, writer);
				} else if (line.startsWith("/AL ")) {
					dealAddLog(line);
				} else if (line.startsWith("/AS ")) {
					dealAddSignal(line);
				} else if (line.startsWith("/L ")) {
					dealLogin(line, writer);
				} else if (line.startsWith("/LO ")) {
					dealLogout(line);
				} else if (line.startsWith("/E ")) {
					dealErrLookup(line, writer);
				} else if (line.startsWith("/PING")) {
					writer.println("/OK");
				} else if (line.startsWith("/HELLO ")) {
					dealHello(line, cltIp, writer);
				} else if (line.startsWith("/BLT")) {
					dealBlacklistType(line, writer);
				} else if (line.startsWith("/RLF")) {
					dealRelayLimit(line, writer);
				} else if (line.startsWith("/RZF")) {
					dealRelayZone(line, writer);
				} else if (line.startsWith("/BWO")) {
					dealServerInfo(line, writer);
				} else if (line.startsWith("/GND")) {
					dealNextDomain(line, writer);
				} else if (line.startsWith("/ACQ ")) {
					dealAddClassifierQueue(line);
				} else if (line.startsWith("/ARIP ")) {
					dealAddRelayIp(line);
				} else {
					listener.logger
					                .error("NodeListener.SockHandler.dealCltSock, Undefined protocol from client! - {}",
					                       line);
					break;
				}
			}

		} catch (final Exception ex) {
			// Any exception, including a read failure, is printed to standard output and ends the
			// session.
			System.out.println(
			                "NodeListener.SockHandler.dealCltSock, " + ex.toString());
		} finally {

			// Closing the reader and writer also closes the socket streams; socket.close still
			// runs when they were never created, and errors from closing are ignored.
			try {
				if (null != reader)
					reader.close();
				if (null != writer)
					writer.close();
				socket.close();
			} catch (final Exception ex) {
			}
		}
	}

	@Override
	public void run() {

		while (true) {

			Socket socket = null;
			String cltIp = null;
			try {
				// take blocks until a socket is queued; if it is interrupted, socket stays null
				// and the loop waits again.
				socket = listener.connectionQueue.take();
				cltIp = socket.getInetAddress().getHostAddress();
			} catch (final Exception ex) {
			}

			if (socket == null)
				continue;

			listener.workCount.incrementAndGet();
			listener.logger.info(
			                "NodeListener.SockHandler.run, workCnt++ = {} by {}.",
			                listener.workCount, cltIp);

			// serveClient catches every Exception itself, so each increment here is followed by
			// its decrement.
			listener.nodeStatus.incrementConnCount(cltIp);
			serveClient(socket, cltIp);
			listener.nodeStatus.decrementConnCount(cltIp);

			listener.workCount.decrementAndGet();

			listener.logger.info(
			                "NodeListener.SockHandler.run, workCnt-- = {} by {}.",
			                listener.workCount, cltIp);

		}

	}
}
