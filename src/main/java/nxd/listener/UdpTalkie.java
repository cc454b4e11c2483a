/*
 * Acts as the client side of the node protocol. It builds command lines matching UdpListener's
 * prefixes, encodes them with UdpEncoder and sends them to nodePort on the master or on active
 * slaves. One-way commands go through sendPacket. Queries go through sendAndReceive, which waits
 * up to a second for one encoded reply. Log and signal lines are buffered in NodeBuffer until
 * flush sends them in a batch. While masterDown is set, the public calls skip the network;
 * findEntry then answers from the local ErrorStore.
 */
package nxd.listener;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import admin.AppConfig;
import nxd.filter.ErrorRecord;
import nxd.filter.ErrorStore;
import app.welvito.NodeStatus;
import app.file.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UdpTalkie {
    private static UdpTalkie instance = null;
    Logger logger = null;
    private AppConfig config = null;
    private UdpEncoder encoder = null;
    private NodeBuffer nodeBuffer = null;
    /**
     * When true, each public call returns a neutral value or does nothing. flush discards buffered
     * lines instead of sending them.
     */
    public boolean masterDown = false;
    /**
     * UdpListener also sizes its receive buffer with this constant, so requests and replies longer
     * than 512 bytes are truncated.
     */
    public static final int BUFFER_SIZE = 512;

    private UdpTalkie() {
        logger = LoggerFactory.getLogger(this.getClass());
        config = AppConfig.getInstance();
        encoder = new UdpEncoder();
        nodeBuffer = new NodeBuffer(this);
    }

    public static UdpTalkie getInstance() {
        if (instance == null) {
            instance = new UdpTalkie();
        }
        return instance;
    }

    /**
     * true means the datagram was handed to the socket, not that the master received it. Each call
     * opens and closes its own socket.
     */
    private boolean sendPacket(String ip, String line) {
        String encodedLine = encoder.encode(line);
        final byte[] bs = encodedLine.getBytes(StandardCharsets.UTF_8);
        try {
            try (DatagramSocket clientSocket = new DatagramSocket()) {
                clientSocket.setSoTimeout(1000);
                clientSocket.send(new DatagramPacket(bs, bs.length, InetAddress.getByName(ip), config.nodePort));
            }
            return true;
        } catch (Exception err) {
            logger.error("UdpTalkie.send, line = {}, error = {}", line, err.toString());
            return false;
        }
    }

    private boolean sendToMaster(String line) {
        logger.debug("UdpTalkie.sendMaster, {}", line);
        return sendPacket(config.masterIp, line);
    }

    private void sendToSlaves(String line) {
        logger.debug("UdpTalkie.sendSlave, {}", line);
        // Only slaves reported active receive the line; a failure to one is logged by sendPacket
        // and the loop continues.
        List<String> slaves = NodeStatus.getInstance().getActiveSlaves();
        for (String ip : slaves) {
            sendPacket(ip, line);
        }
    }

    /**
     * The reply is read on the same ephemeral socket that sent the request, because the listener
     * answers to the request's source port. A timeout after 1000 ms or any other failure is logged
     * and returns "".
     */
    private String sendAndReceive(String ip, String line) {
        String encodedLine = encoder.encode(line);
        final byte[] bs = encodedLine.getBytes(StandardCharsets.UTF_8);
        try {
            try (DatagramSocket clientSocket = new DatagramSocket()) {
                clientSocket.setSoTimeout(1000);
                clientSocket.send(new DatagramPacket(bs, bs.length, InetAddress.getByName(ip), config.nodePort));
                byte[] buffer = new byte[BUFFER_SIZE];
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                clientSocket.receive(packet);
                // getData() is the whole buffer, so the trailing NULs after the reply are removed
                // by the trim below.
                String modifiedSentence = new String(packet.getData(), StandardCharsets.UTF_8);
                String res = StringUtil.stringOf(modifiedSentence).trim();
                res = encoder.decode(res);
                logger.debug("UdpTalkie.sendRecv, res = {}", res);
                return res;
            }
        } catch (Exception err) {
            logger.error("UdpTalkie.sendRecv, line = {}, error = {}", line, err.toString());
        }
        return "";
    }

    private String sendAndReceiveMaster(String line) {
        logger.debug("UdpTalkie.sendRecvMaster, {}", line);
        return sendAndReceive(config.masterIp, line);
    }

    /**
     * Reports success while the master is down, so callers treat the error as handled;
     * addNxRelayIp returns false in the same case.
     */
    synchronized public boolean addError(ErrorRecord err) {
        if (masterDown) {
            logger.debug("UdpTalkie.addError, We don't add it as master node down.");
            return true;
        }
        logger.debug("UdpTalkie.addError, Adding remote error, {}", err.toString());
        String line = "/AE " + err.serialize();
        return sendToMaster(line);
    }

    public boolean addNxRelayIp(String ip) {
        if (masterDown) {
            logger.debug("UdpTalkie.addNxRelayIp, We don't add it as master node down.");
            return false;
        }
        String line = "/ARIP " + ip;
        return sendToMaster(line);
    }

    /**
     * drain empties the buffer under its lock, so lines added during sending wait for the next
     * flush. All drained lines share one socket. A failure on any send leaves the loop, and the
     * unsent drained lines are not put back.
     */
    public void flush() {
        if (masterDown) {
            logger.debug("UdpTalkie.flush, We just flush it as master node down.");
            nodeBuffer.clear();
            return;
        }

        if (nodeBuffer.isEmpty()) {
            return;
        }

        List<String> la = nodeBuffer.drain();

        try {
            try (DatagramSocket clientSocket = new DatagramSocket()) {
                clientSocket.setSoTimeout(5000);
                for (String line : la) {
                    String encodedLine = encoder.encode(line);
                    final byte[] bs = encodedLine.getBytes();
                    DatagramPacket packet = new DatagramPacket(bs, bs.length, InetAddress.getByName(config.masterIp), config.nodePort);
                    clientSocket.send(packet);
                }
            }
        } catch (Exception err) {
            logger.error("UdpTalkie.addError, error = {}", err.toString());
        }
    }

    /**
     * The line is only buffered; it reaches the master on the next flush, and it is dropped if the
     * buffer is full.
     */
    public void addLog(String line) {
        if (masterDown) {
            logger.debug("UdpTalkie.addLog, We don't add it as master node down.");
            return;
        }
        line = "/AL " + line;
        nodeBuffer.add(line);
    }

    public void addSignal(String line) {
        if (masterDown) {
            logger.debug("UdpTalkie.addSignal, We don't add it as master node down.");
            return;
        }
        line = "/AS " + line;
        nodeBuffer.add(line);
    }

    public boolean addClassifierQueue(String line) {
        if (masterDown) {
            logger.debug("UdpTalkie.addClassifierQueue, We don't add it as master node down.");
            return false;
        }
        line = "/ACQ " + line;
        return sendToMaster(line);
    }

    public String getNextDomain() {
        if (masterDown) {
            logger.debug("UdpTalkie.getNextDomain, We don't fetch it as master node down.");
            return "";
        }
        String line = "/GND";
        String domain = sendAndReceiveMaster(line);
        return domain;
    }

    /**
     * Returns 0 while the master is down; otherwise the reply text is converted with
     * StringUtil.toInt.
     */
    public int addQuotaCnt(String uname) {
        if (masterDown) {
            logger.debug("UdpTalkie.addQuotaCnt, We don't add it as master node down.");
            return 0;
        }
        String line = "/AQ " + uname;
        String res = sendAndReceiveMaster(line);
        logger.info("NodeTalke.addQuotaCnt, {}", res);
        return StringUtil.toInt(res);
    }

    public int getQuotaTicketCnt(String uname) {
        if (masterDown) {
            logger.debug("UdpTalkie.getQuotaTicketCnt, We don't find it as master node down.");
            return 0;
        }
        String line = "/QTC " + uname;
        String res = sendAndReceiveMaster(line);
        return StringUtil.toInt(res);
    }

    public String findUser(String ip) {
        if (masterDown) {
            logger.debug("UdpTalkie.findUser, We don't find it as master node down.");
            return "";
        }
        String line = "/FU " + ip;
        String uname = sendAndReceiveMaster(line);
        return uname;
    }

    public ErrorRecord findEntry(String ip, String domain) {
        if (masterDown) {
            return ErrorStore.getInstance().find(ip, domain);
        }
        String formated = String.format("/E %s %s", ip, domain);
        String res = sendAndReceiveMaster(formated);
        // An empty reply, from a timeout or a failed decode, is treated like "/NOTFOUND".
        if (StringUtil.isEmpty(res) || res.equals("/NOTFOUND")) {
            return null;
        } else {
            return ErrorRecord.parse(res);
        }
    }

    /**
     * Only the exact reply "/OK" counts as alive; a timeout yields "" and thus false.
     */
    public boolean ping() {
        if (masterDown) {
            logger.debug("UdpTalkie.ping, We don't find it as master node down.");
            return false;
        }
        String line = "/PING";
        String res = sendAndReceiveMaster(line);
        if (res != null && res.equals("/OK")) {
            return true;
        } else {
            return false;
        }
    }

    public void addNewLogin(String ip, String uname) {
        if (masterDown) {
            logger.debug("UdpTalkie.findUser, We don't add it as master node down.");
            return;
        }

        // The direction follows the node role: a slave reports to the master, and the master
        // broadcasts to active slaves. A node with neither flag sends nothing. logout follows the
        // same pattern.
        if (config.isSlaveNode) {
            String line = String.format("/ANL %s %s", ip, uname);
            sendToMaster(line);
        } else if (config.isMasterNode) {
            String line = String.format("/ANL %s %s", ip, uname);
            sendToSlaves(line);
        }
    }    

    public void logout(String ip) {
        if (masterDown) {
            logger.debug("UdpTalkie.logout, We don't do logout synch as master node down.");
            return;
        }

        if (config.isSlaveNode) {
            String line = "/LO " + ip;
            sendToMaster(line);

        } else if (config.isMasterNode) {
            String line = "/LO " + ip;
            sendToSlaves(line);
        }
    }

    /**
     * Holds outgoing log and signal lines for flush. Each method locks the buffer, so add, drain
     * and clear do not interleave.
     */
    static class NodeBuffer {
        private List<String> entries = null;
        /**
         * Once 10000 lines are held, further adds are logged and dropped until a drain or clear.
         */
        private final int MAX_SIZE = 10000;

        final UdpTalkie owner;

        public NodeBuffer(UdpTalkie owner) {
            this.owner = owner;
            entries = new ArrayList<>();
        }

        synchronized public void add(String line) {
            if (entries.size() >= MAX_SIZE) {
                owner.logger.error("UdpTalkie.NodeBuffer.add, MAX_BUF_SIZE exceeded!");
            } else {
                entries.add(line);
            }
        }

        /**
         * Returns a separate list with the pending lines and empties the buffer in one locked
         * step.
         */
        synchronized public List<String> drain() {
            List<String> lines = new ArrayList<>();
            lines.addAll(entries);
            entries.clear();
            return lines;
        }

        synchronized public boolean isEmpty() {
            return entries.isEmpty();
        }

        synchronized public void clear() {
            entries.clear();
        }
    }
}
