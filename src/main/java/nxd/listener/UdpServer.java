/*
 * Runs as a thread that receives DNS queries over UDP on dnsPort. It filters each sender through
 * AccessControl and AllowedIpList, exempting loopback. Each surviving packet, its buffer and the
 * socket go to a PacketDispatcher, which answers later over the same socket. Received and dropped
 * packets are counted in ConnectionCounter, and the dispatcher queue size is logged every 101
 * queued packets.
 */
package nxd.listener;

import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import admin.AppConfig;
import nxd.filter.PacketDispatcher;
import app.config.EventLogger;
import dns.resolver.ConnectionCounter;
import app.welvito.AccessControl;
import app.welvito.AllowedIpList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UdpServer extends Thread {
    private Logger logger = null;
    private EventLogger eventLog = null;
    private AppConfig config = null;
    private ConnectionCounter packetMonitor = null;
    private PacketDispatcher requestQueue = null;
    private int packetCount = 0;

    public UdpServer(PacketDispatcher reqQ) {
        setName("UdpServer");

        logger = LoggerFactory.getLogger(this.getClass());
        eventLog = EventLogger.getInstance();
        config = AppConfig.getInstance();
        packetMonitor = ConnectionCounter.getInstance();
        requestQueue = reqQ;
    }

    @Override
    public void run() {
        DatagramSocket serverSocket;
        DatagramPacket packet = null;
        byte[] incomingData = null;

        AccessControl accessControl = AccessControl.getInstance();
        AllowedIpList allowedIpList = AllowedIpList.getInstance();

        try {
            if (config.bindAddress.equals("0.0.0.0")) {
                serverSocket = new DatagramSocket(config.dnsPort);
            } else {
                serverSocket = new DatagramSocket(config.dnsPort, InetAddress.getByName(config.bindAddress));
            }
            while (true) {
                // 512 bytes is the classic DNS-over-UDP message size; longer datagrams are
                // truncated. A new array is made each time because the buffer goes to the
                // dispatcher with the packet, so reusing it would let the next receive overwrite a
                // queued request.
                incomingData = new byte[512];
                packet = new DatagramPacket(incomingData, incomingData.length);
                packet.setLength(incomingData.length);
                try {
                    serverSocket.receive(packet);
                    packetMonitor.countReceived();
                } catch (Exception err) {
                    System.out.println("UdpServer.run, " + err.toString());
                    continue;
                }

                String clientIp = packet.getAddress().getHostAddress();

                // Allow any IP for loopback interface
                if (!clientIp.equals("127.0.0.1")) {
                    // Drop blocked IP
                    if (accessControl.isDnsBlocked(clientIp) || allowedIpList.isDnsBlocked(clientIp)) {
                        eventLog.warnReduced(new String[]{"udp", "block", clientIp},
                                String.format("UdpServer.run, Packet dropped, blocked IP, %s.", clientIp));
                        packetMonitor.countDropped();
                        continue;
                    }

                    // Drop non-allowed IP
                    if (!accessControl.isDnsAllowed(clientIp) || !allowedIpList.isDnsAllowed(clientIp)) {
                        // A client reaches this check only if neither list blocks it, and it must
                        // then be allowed by both lists.
                        eventLog.warnReduced(new String[]{"udp", "not-allowed", clientIp},
                                String.format("UdpServer.run, Packet dropped, not allowed IP, %s.", clientIp));
                        packetMonitor.countDropped();
                        continue;
                    }
                }

                // A false return is logged, but the packet still counts toward the periodic size
                // log.
                boolean isQueued = requestQueue.add(serverSocket, packet, incomingData);
                if (!isQueued) {
                    eventLog.warnReduced(new String[]{"udp", "not-add-req", clientIp},
                            String.format("UdpServer.run, Couldn't add a request, cltIp = %s.", clientIp));
                }

                // The count runs to 101 before the log line and reset, so the queue size is
                // reported once per 101 packets.
                packetCount++;
                if (packetCount > 100) {
                    logger.info("UdpServer.run, requestQueue.size = {}.", requestQueue.size());
                    packetCount = 0;
                }
            }
        } catch (BindException err) {
            logger.error("UdpServer.run, {}", err.toString());
            // Binding a standard DNS port usually needs elevated privileges, hence the permission
            // hint before exiting.
            logger.info("UdpServer.run, Couldn't bind UDP/{}. You might want to check your permission!", config.dnsPort);
            System.exit(-1);
        } catch (Exception err) {
            System.out.println("UdpServer.run, " + err.toString());
        }
    }
}
