/*
 * Pooled worker that serves one TLS client at a time: it takes a socket from the server's queue,
 * reads length-prefixed messages and passes each to the dispatcher until the connection fails or
 * times out. Construction registers the thread as active in the roster and serving marks it busy,
 * so the roster's counts drive growth and shrinking of the pool.
 */
package nxd.listener;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.Socket;

import dns.resolver.ConnectionCounter;

class TlsSockHandler extends Thread {

	final TlsServer server;

	private int handlerNo = 0;
	private String clientIp = null;
	private Socket clientSocket = null;

	public boolean busy = false;

	public TlsSockHandler(final TlsServer server, final int handlerNo) {
		super();
		this.server = server;
		this.handlerNo = handlerNo;
		server.roster.incActive();
	}

	private void serveSocket() {

		busy = true;
		server.roster.incBusy();
		server.logger.info(
		                "TlsServer.SockHandler.run, #{}, I am talking to my client..",
		                handlerNo);
		server.roster.printStats();

		try {
			InputStream stm = null;
			DataInputStream dstm = null;

			// Each message is a two-byte length followed by that many bytes.
			while (true) {
				stm = clientSocket.getInputStream();
				// DataInputStream keeps no read-ahead buffer, so wrapping the stream again on each
				// pass loses no bytes.
				dstm = new DataInputStream(stm);

				// The length is big-endian and ranges from 0 to 65535; bytes 0x00 0x1D announce a
				// 29-byte message.
				final int len = dstm.readUnsignedShort();

				final byte[] buf = new byte[len];
				dstm.readFully(buf);

				server.dispatcher.dispatch(clientSocket, buf);
			}
		} catch (final Exception ex) {
			server.logger.info(
			                "TlsServer.SockHandler.run, #{} cltIp = {}, {}.",
			                handlerNo, clientIp, ex.toString());
		}

		busy = false;
		server.roster.decBusy();

		server.logger.info(
		                "TlsServer.SockHandler.run, #{}, Now I am free..",
		                handlerNo);

		server.roster.printStats();
	}

	@Override
	public void run() {

		while (true) {

			try {
				clientSocket = server.socketQueue.take();
				clientIp = clientSocket.getInetAddress().getHostAddress();

				serveSocket();
				ConnectionCounter.getInstance().decrement();
				// More waiting sockets keep this thread working; continue still runs finally,
				// which closes the finished socket.
				if (!server.socketQueue.isEmpty())
					continue;

				// Only with an empty queue does the thread consider exiting, and it lowers the
				// active count before breaking out.
				if (server.roster.hasTooManyIdle()) {
					server.logger.info(
					                "TlsServer.SockHandler.run, #{}, We have too many threads. I am going home..",
					                handlerNo);

					server.roster.decActive();
					server.roster.printStats();
					break;
				}

			} catch (final Exception ex) {
				server.logger.info(
				                "TlsServer.SockHandler.run, #{} cltIp = {}, {}.",
				                handlerNo, clientIp, ex.toString());
			} finally {
				try {
					clientSocket.close();
				} catch (final Exception ex) {
				}
			}
		}
	}
}
