/*
 * Accept loop for the TLS listener: it binds an SSL server socket, screens each connection's
 * address against AccessControl and AllowedIpList, and passes accepted sockets to a pool of
 * TlsSockHandler threads through a shared bounded queue. The pool starts with tlsMaxIdleHandlers
 * threads and grows by one whenever DutyRoster reports every handler busy, up to tlsMaxHandlers.
 * ConnectionCounter counts each accepted socket until it is rejected here or released by a
 * handler.
 */
package nxd.listener;

import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

import admin.AppConfig;
import app.config.EventLogger;
import nxd.filter.PacketDispatcher;
import app.welvito.AccessControl;
import app.welvito.AllowedIpList;
import dns.resolver.ConnectionCounter;
import dns.resolver.DnsSetup;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TlsServer extends Thread {

	Logger logger = null;
	private EventLogger auditor = null;
	private AppConfig config = null;
	private ConnectionCounter connCounter = null;

	PacketDispatcher dispatcher = null;
	ArrayBlockingQueue<Socket> socketQueue = null;
	private DnsSetup socketConfig = null;
	DutyRoster roster = null;

	private int threadSeq = 1;

	public TlsServer(final PacketDispatcher dispatcher) {

		setName("TlsServer");

		logger = LoggerFactory.getLogger(getClass());
		auditor = EventLogger.getInstance();
		config = AppConfig.getInstance();
		connCounter = ConnectionCounter.getInstance();
		socketConfig = DnsSetup.getInstance();

		this.dispatcher = dispatcher;
		// Holds at most 1024 waiting sockets; add on a full queue throws, and the catch below
		// closes that socket.
		socketQueue = new ArrayBlockingQueue<>(1024);
		roster = new DutyRoster(this, config.tlsMaxHandlers, config.tlsMaxIdleHandlers);

		for (int i = 1; i <= config.tlsMaxIdleHandlers; i++)
			new TlsSockHandler(this, threadSeq++).start();
	}

	@Override
	public void run() {

		final AccessControl access = AccessControl.getInstance();
		final AllowedIpList allowed = AllowedIpList.getInstance();
		String recvIp = "";

		SSLServerSocket serverSocket = null;

		try {
			SSLServerSocketFactory factory = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();

			if (config.bindAddress.equals("0.0.0.0")) {
				serverSocket = (SSLServerSocket) factory.createServerSocket(
				                config.tlsPort, 1024);
			} else {
				serverSocket = (SSLServerSocket) factory.createServerSocket(
				                config.tlsPort, 1024,
				                InetAddress.getByName(config.bindAddress));
			}
		} catch (final Exception ex) {
			logger.info("TlsServer.run, Couldn't bind TCP/{}!", config.tlsPort);
			// A bind failure stops the whole process.
			System.exit(-1);
		}

		SSLSocket socket = null;

		while (true) {
			try {
				socket = (SSLSocket) serverSocket.accept();
				connCounter.increment();

				recvIp = socket.getInetAddress().getHostAddress();

				// Blocking wins: an address blocked by either list is dropped even if the other
				// allows it, and an address not allowed by both lists is dropped next.
				if (access.isDnsBlocked(recvIp) || allowed.isDnsBlocked(recvIp)) {
					auditor.warnReduced(new String[] { "tls", "block", recvIp },
					                String.format("TlsServer.run, Packet dropped, blocked IP, %s.",
					                recvIp));

					connCounter.decrement();
					socket.close();
					continue;
				}

				if (!(access.isDnsAllowed(recvIp) && allowed.isDnsAllowed(recvIp))) {
					auditor.warnReduced(new String[] { "tls", "not-allowed", recvIp },
					                String.format("TlsServer.run, Packet dropped, not allowed IP, %s.",
					                recvIp));

					connCounter.decrement();
					socket.close();
					continue;
				}

				// upstreamTimeout is in seconds; a handler read that waits longer throws, which
				// ends that client's session.
				socket.setSoTimeout(socketConfig.upstreamTimeout * 1000);

				socketQueue.add(socket);
				// The handler now owns the socket, so clearing the reference keeps the catch below
				// from closing or uncounting it.
				socket = null;

				if (roster.needsMoreWorkers()) {
					logger.info("TlsServer.run, We need more SockHandler.");
					new TlsSockHandler(this, threadSeq++).start();
					roster.printStats();
				}
			} catch (final Exception ex) {
				System.out.println("TlsServer.run, " + ex.toString());
				if (null != socket && !socket.isClosed()) {
					connCounter.decrement();
					try {
						socket.close();
					} catch (final Exception ex2) {
					}
				}
			}
		}
	}
}
