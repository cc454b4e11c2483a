/*
 * Accepts connections from slave nodes on the node port and hands the accepted sockets to a fixed
 * pool of worker threads through a bounded queue. The singleton's constructor starts four
 * NodeSockHandler threads that share this instance, so the queue and the other fields must be set
 * before they start. run then admits or closes each incoming socket. A connection is refused when
 * workCount has reached four or when the allow-list rejects its address.
 */
package nxd.listener;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import admin.AppConfig;
import admin.License;
import nxd.classifier.PageClassifier;
import log.async.LogWriter;
import nxd.filter.ErrorStore;
import app.welvito.NodeStatus;
import app.welvito.NodeStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeListener extends Thread {
	private static NodeListener instance = null;
	Logger logger = null;
	AppConfig config = null;
	License license = null;
	ErrorStore errorStore = null;
	LogWriter dispatcher = null;
	NodeStore nodeStore = null;
	NodeStatus nodeStatus = null;
	PageClassifier pageClassifier = null;
	/**
	 * Holds at most 100 sockets waiting for a handler.
	 */
	ArrayBlockingQueue<Socket> connectionQueue = null;
	AtomicInteger workCount = new AtomicInteger();

	private NodeListener() {
		setName("NodeListener");
		logger = LoggerFactory.getLogger(getClass());
		config = AppConfig.getInstance();
		license = License.getInstance();
		errorStore = ErrorStore.getInstance();
		dispatcher = LogWriter.getInstance();
		nodeStore = NodeStore.getInstance();
		nodeStatus = NodeStatus.getInstance();
		pageClassifier = PageClassifier.getInstance();
		// Created before the handler threads start, so they never see it as null.
		connectionQueue = new ArrayBlockingQueue<Socket>(100);
		int workerCount = 4;
		// The handlers are numbered 1 to 4 and each receives this listener.
		for (int i = 1; i <= workerCount; i++) {
			NodeSockHandler handler = new NodeSockHandler(this, i);
			handler.start();
		}

	}

	public static NodeListener getInstance() {
		if (instance == null) instance = new NodeListener();
		return instance;
	}

	private boolean _isAllowedIp(String ip) {
		// An empty slaveIps list admits every address. Otherwise the address must equal an entry
		// exactly, with no range or host-name matching.
		if (config.slaveIps.length == 0) return true;
		for (String slaveIp : config.slaveIps) {
			if (ip.equals(slaveIp)) return true;
		}
		return false;
	}

	@Override
	public void run() {
		ServerSocket ss = null;
		try {
			ss = new ServerSocket(config.nodePort, 5, InetAddress.getByName(config.bindAddress));
		} catch (Exception e) {
			logger.error("NodeListerner.run, {}", e.toString());
			return;
		}
		while (true) {
			try {
				Socket s = ss.accept();
				String ip = s.getInetAddress().getHostAddress();
				// The limit of 4 equals the number of handler threads started in the constructor.
				if (workCount.get() >= 4) {
					logger.error("NodeListerner.run, Connection dropped, too many slave nodes, ip = {}, workCnt = {}.", ip, workCount);
					try {
						s.close();
					} catch (Exception e) {
						// ignored
					}
				} else if (!_isAllowedIp(ip)) {
					logger.error("NodeListerner.run, Connection dropped, not allowed ip, " + ip);
					try {
						s.close();
					} catch (Exception e) {
						// ignored
					}
				} else {
					// add throws IllegalStateException when 100 sockets are already waiting; the
					// catch below prints it and the loop keeps accepting.
					connectionQueue.add(s);
				}
			} catch (Exception e) {
				System.out.println("NodeListerner.run, " + e);
			}
		}
	}
}
