/*
 * Runs a minimal DNS responder on a daemon thread bound to an ephemeral loopback port and returns
 * its socket, whose port the tests write into upstream_dns.
 */
package nxd.filter;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Section;

/**
 * The tests' upstream DNS server on 127.0.0.1: the name (every name when null) gets an A record
 * with the ip, any other name NXDOMAIN (every name when the ip is null). Closing the socket stops it.
 */
public class UpstreamResponder {

    public static DatagramSocket start(String name, String ip) throws Exception {
        DatagramSocket upstream = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        Thread responder = new Thread(() -> {
            byte[] buf = new byte[4096];
            // Closing the socket makes receive throw. The catch swallows that, and isClosed then
            // ends the loop.
            while (!upstream.isClosed()) {
                try {
                    // buf is reused for every packet, so the query is copied to its received
                    // length before it is parsed.
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    upstream.receive(p);
                    Message q = new Message(Arrays.copyOf(buf, p.getLength()));
                    Message r = new Message(q.getHeader().getID());
                    r.getHeader().setFlag(Flags.QR);
                    r.getHeader().setFlag(Flags.RD);
                    r.addRecord(q.getQuestion(), Section.QUESTION);
                    // Names compare in absolute form with the trailing dot, as callers pass them.
                    // A null ip gives NXDOMAIN for every name, and a null name matches any name.
                    if (ip != null && (name == null || q.getQuestion().getName().toString().equals(name))) {
                        // The answer is for the queried name, with TTL 300.
                        r.addRecord(new ARecord(q.getQuestion().getName(), DClass.IN, 300, InetAddress.getByName(ip)), Section.ANSWER);
                    } else {
                        r.getHeader().setRcode(Rcode.NXDOMAIN);
                    }
                    byte[] out = r.toWire();
                    // Replies to the sender's own address and port, so each client socket gets its
                    // own answer.
                    upstream.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
                } catch (Exception e) {
                    // closed
                }
            }
        });
        responder.setDaemon(true);
        responder.start();
        return upstream;
    }
}
