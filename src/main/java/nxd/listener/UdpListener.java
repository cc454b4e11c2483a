/*
 * Runs as a singleton thread that takes encoded command datagrams from peer nodes on nodePort. It
 * drops senders that are not the master or a listed slave. Each accepted datagram is decoded and
 * dispatched on its leading command token. Most commands update a shared store: the error store,
 * log writer, classifier queue, node quota store or domain login store. Query commands send an
 * encoded reply to the sender's address and port, which is where UdpTalkie.sendAndReceive waits
 * for it. A failure on one packet is logged and the loop goes on; a bind failure ends the process.
 */
package nxd.listener;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import admin.AppConfig;
import admin.ReportStats;
import nxd.classifier.PageClassifier;
import nxd.filter.ErrorRecord;
import nxd.filter.ErrorStore;
import log.async.LogWriter;
import app.welvito.DomainStore;
import app.welvito.NodeStore;
import app.policy.UserRecord;
import app.file.LibNet;
import app.file.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UdpListener extends Thread {
    private static UdpListener instance = null;
    private Logger logger = null;
    private AppConfig config = null;
    private ErrorStore errorStore = null;
    private LogWriter logStore = null;
    private NodeStore quotaManager = null;
    private DomainStore loginManager = null;
    private PageClassifier classifierQueue = null;
    private UdpEncoder encoder = null;

    private UdpListener() {
        setName("UdpListener");

        logger = LoggerFactory.getLogger(this.getClass());
        config = AppConfig.getInstance();
        errorStore = ErrorStore.getInstance();
        logStore = LogWriter.getInstance();
        quotaManager = NodeStore.getInstance();
        loginManager = DomainStore.getInstance();
        classifierQueue = PageClassifier.getInstance();
        encoder = new UdpEncoder();
    }

    /**
     * Builds the listener on the first call; every later call returns that same object.
     */
    public static UdpListener getInstance() {
        if (instance == null) {
            instance = new UdpListener();
        }
        return instance;
    }

    private boolean isAllowedIp(String connIp) {
        if (config.slaveIps.length == 0) {
            return true;
        } else if (connIp.equals(config.masterIp)) {
            return true;
        } else {
            for (String ip : config.slaveIps) {
                if (connIp.equals(ip)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * The reply is encoded the same way requests are and is addressed to the request's source
     * address and port, so the asking socket receives it.
     */
    private void sendReply(String resp, DatagramSocket serverSocket, DatagramPacket packet) throws IOException {
        byte[] bs = encoder.encode(resp).getBytes(StandardCharsets.UTF_8);
        DatagramPacket sendPacket = new DatagramPacket(bs, bs.length,
                packet.getAddress(), packet.getPort());
        serverSocket.send(sendPacket);
    }

    private void handleAddError(String line) {
        // replaceFirst takes a regex, but these prefixes hold no special characters, so only the
        // literal command token is removed. A null from parse is logged and the entry is not
        // stored.
        ErrorRecord err = ErrorRecord.parse(line.replaceFirst("/AE ", "").trim());
        if (err == null) {
            logger.error("UdpListener.dealAddErr, err == null!");
            return;
        }
        errorStore.add(err);
        logger.debug("UdpListener.dealAddErr, Doing lastErr.add, {}", err.serialize());
    }

    private void handleAddLog(String line) {
        line = line.replaceFirst("/AL ", "").trim();
        logStore.enqueueKey(line);
    }

    private void handleAddSignal(String line) {
        line = line.replaceFirst("/AS ", "").trim();
        logStore.signalKey(line);
    }

    private void handleAddClassifierQueue(String line) {
        line = line.replaceFirst("/ACQ ", "").trim();
        classifierQueue.add(line);
    }

    /**
     * The request carries no argument; the reply is whatever the classifier queue returns next.
     */
    private void handleGetNextDomain(String line, DatagramSocket serverSocket, DatagramPacket packet) throws IOException {
        String nextDomain = classifierQueue.next();
        sendReply(nextDomain, serverSocket, packet);
    }

    private void handleAddNxRelayIp(String line) {
        line = line.replaceFirst("/ARIP ", "").trim();
        // Only a valid IPv4 text is recorded; any other value is ignored without a log entry.
        if (LibNet.isIpv4(line)) {
            ReportStats.getInstance().recordIp(line);
            logger.info("NodeListener.SockHandler.dealAddNxRelayIp, NxRelay IP from slave node = {}.", line);
        }
    }

    /**
     * The count returned by incrementQuota is sent back as decimal text, which
     * UdpTalkie.addQuotaCnt turns back into an int.
     */
    private void handleAddQuotaCnt(String line, DatagramSocket serverSocket, DatagramPacket packet) throws IOException {
        line = line.replaceFirst("/AQ ", "").trim();
        Integer used = quotaManager.incrementQuota(line);
        sendReply(used + "", serverSocket, packet);
    }

    private void handleQuotaTicketCnt(String line, DatagramSocket serverSocket, DatagramPacket packet) throws IOException {
        line = line.replaceFirst("/QTC ", "").trim();
        Integer count = quotaManager.getCount(line);
        sendReply(count + "", serverSocket, packet);
    }

    private void handleFindUser(String line, DatagramSocket serverSocket, DatagramPacket packet) throws IOException {
        line = line.replaceFirst("/FU ", "").trim();
        UserRecord user = loginManager.findUser(line);
        if (user != null) {
            sendReply(user.username, serverSocket, packet);
        } else {
            sendReply("/NOTFOUND", serverSocket, packet);
        }
    }

    private void handleFindEntry(String line, DatagramSocket serverSocket, DatagramPacket packet) throws IOException {
        line = line.replaceFirst("/E ", "").trim();
        ErrorRecord err = null;
        String[] sa = line.split("\\s+");
        if (sa.length == 2) {
            String ip = sa[0];
            String domain = sa[1];
            err = ErrorStore.getInstance().find(ip, domain);
        }

        if (err == null) {
            sendReply("/NOTFOUND", serverSocket, packet);
        } else {
            sendReply(err.serialize(), serverSocket, packet);
        }
    }

    /**
     * Passes the whole line, "/LO " prefix included, to TalkUtil.
     */
    private void handleLogout(String line) {
        TalkUtil.handleLogout(logger, line);
    }

    private void handleLoginSessionReset(String line) {
        String uname = line.replaceFirst("/LR ", "").trim();
        // A non-empty result from removeLoginSession is taken to mean a session existed and was
        // deleted.
        if (StringUtil.isNotEmpty(loginManager.removeLoginSession(uname))) {
            logger.info("UdpListener.dealLoginSessionResetUser, Delete login session for {}.", uname);
        } else {
            logger.info("UdpListener.dealLoginSessionResetUser, No such user found. uname = {}.", uname);
        }
    }

    private void handleAddNewLogin(String line) {
        line = line.replaceFirst("/ANL ", "").trim();
        String[] sa = line.split("\\s+");
        // The line must be exactly "ip uname"; anything else is logged as a protocol error and
        // nothing is added.
        if (sa.length != 2) {
            logger.error("UdpListener.dealAddNewLogin, Protocol error! - {}", line);
            return;
        }
        String ip = sa[0];
        String uname = sa[1];
        loginManager.addLogin(ip, uname);
        logger.info("UdpListener.dealAddNewLogin, New user login added, ip = {}, uname = {}.", ip, uname);
    }

    @Override
    public void run() {
        DatagramSocket serverSocket;
        try {
            DatagramPacket packet = null;
            byte[] incomingData = null;
            String clientSentence = "";

            if (config.bindAddress.equals("0.0.0.0")) {
                serverSocket = new DatagramSocket(config.nodePort);
            } else {
                serverSocket = new DatagramSocket(config.nodePort, InetAddress.getByName(config.bindAddress));
            }

            while (true) {
                // A fresh zero-filled buffer per datagram means bytes left from a longer earlier
                // packet cannot leak into the next one.
                incomingData = new byte[UdpTalkie.BUFFER_SIZE];
                packet = new DatagramPacket(incomingData, incomingData.length);
                packet.setLength(incomingData.length);

                try {
                    serverSocket.receive(packet);
                    String connIp = packet.getAddress().getHostAddress();
                    if (!isAllowedIp(connIp)) {
                        logger.error("UdpListerner.run, Connection dropped, not allowed ip, " + connIp);
                        continue;
                    }

                    // The whole buffer is converted, not just the received length; trim() removes
                    // the trailing NUL characters, since they are below U+0020.
                    clientSentence = new String(incomingData, StandardCharsets.UTF_8).trim();
                    // A failed decode yields "", which matches no prefix and is logged as an
                    // undefined protocol.
                    clientSentence = encoder.decode(clientSentence);
                    logger.debug("UdpListener.run, " + clientSentence);

                    // Prefixes carrying arguments include their trailing space, so "/AE" without
                    // an argument is rejected. "/GND" and "/PING" take none, so they match any
                    // text that starts with them.
                    if (clientSentence.startsWith("/AE ")) {
                        handleAddError(clientSentence);
                    } else if (clientSentence.startsWith("/AL ")) {
                        handleAddLog(clientSentence);
                    } else if (clientSentence.startsWith("/AS ")) {
                        handleAddSignal(clientSentence);
                    } else if (clientSentence.startsWith("/ACQ ")) {
                        handleAddClassifierQueue(clientSentence);
                    } else if (clientSentence.startsWith("/GND")) {
                        handleGetNextDomain(clientSentence, serverSocket, packet);
                    } else if (clientSentence.startsWith("/ARIP ")) {
                        handleAddNxRelayIp(clientSentence);
                    } else if (clientSentence.startsWith("/AQ ")) {
                        handleAddQuotaCnt(clientSentence, serverSocket, packet);
                    } else if (clientSentence.startsWith("/QTC ")) {
                        handleQuotaTicketCnt(clientSentence, serverSocket, packet);
                    } else if (clientSentence.startsWith("/FU ")) {
                        handleFindUser(clientSentence, serverSocket, packet);
                    } else if (clientSentence.startsWith("/E ")) {
                        handleFindEntry(clientSentence, serverSocket, packet);
                    } else if (clientSentence.startsWith("/LO ")) {
                        handleLogout(clientSentence);
                    } else if (clientSentence.startsWith("/LR ")) {
                        handleLoginSessionReset(clientSentence);
                    } else if (clientSentence.startsWith("/ANL ")) {
                        handleAddNewLogin(clientSentence);
                    } else if (clientSentence.startsWith("/PING")) {
                        sendReply("/OK", serverSocket, packet);
                    } else {
                        logger.error("UdpListener.run, Undefined protocol from client! - {}, {}", connIp, clientSentence);
                    }
                } catch (Exception err) {
                    // Errors from one datagram (bad source, handler or store failure, send
                    // failure) are logged, and the loop keeps receiving.
                    logger.error("UdpListener.run.while, " + err.toString());
                }
            }
        } catch (BindException err) {
            // Without its port the node cannot talk to its peers, so the process exits with -1.
            logger.error("UdpListener.run, {}", err.toString());
            logger.info("UdpListener.run, Couldn't bind UDP/{}!", config.nodePort);
            System.exit(-1);
        } catch (Exception err) {
            // Other setup failures, such as an unresolvable bindAddress, are printed and the
            // thread ends, while the process keeps running.
            System.out.println("UdpListener.run, " + err.toString());
        }
    }
}
