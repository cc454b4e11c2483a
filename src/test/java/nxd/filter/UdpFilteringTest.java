/*
 * Starts the whole filtering DNS stack once in this JVM, against a temporary home folder, and
 * checks it from outside through real sockets. setUp writes the config file, builds the databases,
 * seeds one blocked category, generates a TLS keystore and then starts the servers in a fixed
 * order. Every test shares the resulting static ports, the upstream socket and the singletons
 * (AppConfig, DnsSetup, DbManager). Queries go out as UDP datagrams or as length-prefixed TLS
 * frames. The answers are parsed back with dnsjava and compared with what the upstream responder
 * or the block address should produce.
 */
package nxd.filter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

import admin.AppConfig;
import admin.DbManager;
import admin.DbSchema;
import admin.Paths;
import app.file.Database;
import dns.resolver.DnsSetup;
import dns.resolver.AnswerCache;
import log.async.DbWriter;
import log.async.LogWriter;
import nxd.listener.TlsServer;
import nxd.listener.UdpServer;

/**
 * The DNS request path as admin.Main joins it: UdpServer / TlsServer -> PacketDispatcher ->
 * RequestWorkers -> upstream (a responder of this test on 127.0.0.1, set as upstream_dns) or
 * the block answer, and the traffic log.
 */
public class UdpFilteringTest {

    /**
     * Closing this socket in tearDown makes the responder thread's loop end.
     */
    static DatagramSocket upstream;
    /**
     * Picked by freePort before the config file is written, so the servers bind to these ports and
     * the clients send to them.
     */
    static int dnsPort, tlsPort;

    /**
     * Gets an unused port by binding port 0 and closing the socket at once. The port is only known
     * to be free at that moment, so another bind may take it before the server does.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @BeforeClass
    public static void setUp() throws Exception {
        // A fresh temp folder keeps config and H2 files of earlier runs out. The assert after
        // ensureConfigFiles checks that Paths resolved its files under this nxd.home.
        File home = Files.createTempDirectory("nxd-dns").toFile();
        System.setProperty("nxd.home", home.getPath());

        // Upstream: allowed.example.test A 10.1.2.3, every other name NXDOMAIN.
        upstream = UpstreamResponder.start("allowed.example.test.", "10.1.2.3");

        dnsPort = freePort();
        tlsPort = freePort();
        new File(home, "conf").mkdirs();
        // The config file carries the chosen ports and, as upstream_dns, the responder's loopback
        // port. It is written before ensureConfigFiles runs.
        Files.write(new File(home, "conf/nxd.cfg").toPath(), ("cluster_mode = 0\nbind_address = 127.0.0.1\nblacklist_type = 1\n"
                + "dns_port = " + dnsPort + "\ntls_port = " + tlsPort + "\nrequest_handler_count = 2\ntls_max_idle_handlers = 2\n"
                + "upstream_dns = 127.0.0.1:" + upstream.getLocalPort() + "\n").getBytes());
        Paths.ensureConfigFiles();
        // Confirms that the config file in use is the one just written under the temp home.
        assertEquals(home.getPath() + "/conf/nxd.cfg", Paths.cfgFile);

        org.slf4j.Logger log = LoggerFactory.getLogger(UdpFilteringTest.class);
        // The && chain stops at the first step that returns false. A failed schema step therefore
        // fails the assert without running the later steps.
        assertTrue(DbSchema.createConfigDb(log) && DbSchema.createTrafficDb(log) && DbSchema.createPstcacheDb(log) && DbSchema.updateConfigDb(log));

        // The default policy blocks category 50, and blocked.example.test is in it.
        try (Database db = DbManager.getInstance().getConfigDb()) {
            db.update("insert into category_domain(category_id, domain) values(?, ?)", new Object[] {50, "blocked.example.test"});
            db.update("update policy set enable_filter = ?, block_category = ? where id = 1", new Object[] {true, "50"});
        }
        AppConfig config = AppConfig.getInstance();
        // Every blocked answer must carry this address, and the blocked test asserts exactly this
        // value.
        config.blockServerIp = "10.9.9.9";
        // Three seconds bounds a worker's wait on upstream. The TLS queue test raises it to 30 and
        // restores this value.
        DnsSetup.getInstance().upstreamTimeout = 3;

        // The JSSE keystore must be set before anything builds the default SSLContext (the
        // workers' DoH resolvers do).
        File keystore = new File(home, "conf/test.p12");
        // keytool from the running JDK writes a self-signed RSA key pair for CN=localhost into a
        // PKCS12 file. The TLS test's client accepts any certificate, so the name and validity are
        // not checked.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                "-alias", "nxd", "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", keystore.getPath(), "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        // Setup stops here if keytool exits nonzero, so TLS is never started without the keystore.
        assertEquals(0, p.waitFor());
        System.setProperty("javax.net.ssl.keyStore", keystore.getPath());
        System.setProperty("javax.net.ssl.keyStorePassword", "changeit");

        // admin.Main's order: LogWriter, dispatcher, answer cache, workers, UdpServer, TlsServer.
        LogWriter.getInstance().start();
        // One dispatcher is shared by the answer cache, every worker and both servers. All of them
        // must hold the same instance for packets to reach the workers.
        PacketDispatcher dispatcher = new PacketDispatcher(config.requestQueueSize);
        AnswerCache.getInstance().setDispatcher(dispatcher);
        AnswerCache.getInstance().start();
        // Starts one worker per configured handler, numbered from 1.
        for (int i = 1; i <= config.requestHandlerCount; i++) new RequestWorker(i, dispatcher).start();
        new UdpServer(dispatcher).start();

        new TlsServer(dispatcher).start();
        // Gives the listener threads half a second to bind. No readiness is checked, so a slow
        // start shows up as a receive timeout in the tests.
        Thread.sleep(500);
    }

    @AfterClass
    public static void tearDown() {
        // Only the responder is stopped here; nothing in this class stops the servers or workers.
        upstream.close();
    }

    /**
     * Sets a fixed id so each test can check that the reply echoes it.
     */
    static Message query(String name, int id) throws Exception {
        Message q = Message.newQuery(Record.newRecord(Name.fromString(name), Type.A, DClass.IN));
        q.getHeader().setID(id);
        return q;
    }

    /**
     * Sends one datagram to the DNS port from a fresh ephemeral socket and waits up to 5 s for one
     * reply. If no reply comes, receive throws SocketTimeoutException and the test fails. The copy
     * trims the 4096-byte buffer to the received length so Message parses only the reply.
     */
    static byte[] udp(byte[] request) throws Exception {
        try (DatagramSocket s = new DatagramSocket()) {
            s.setSoTimeout(5000);
            s.send(new DatagramPacket(request, request.length, InetAddress.getByName("127.0.0.1"), dnsPort));
            DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
            s.receive(p);
            return java.util.Arrays.copyOf(p.getData(), p.getLength());
        }
    }

    /**
     * Expects the first answer record to be an A record. An empty answer section throws
     * ArrayIndexOutOfBoundsException, which fails the calling test.
     */
    static String answerIp(Message m) {
        return ((ARecord) m.getSectionArray(Section.ANSWER)[0]).getAddress().getHostAddress();
    }

    @Test
    public void allowedNameResolvesThroughUpstream() throws Exception {
        // Id 4711 must come back unchanged, and the address must be the responder's, which shows
        // the answer was forwarded.
        Message m = new Message(udp(query("allowed.example.test.", 4711).toWire()));
        assertEquals(4711, m.getHeader().getID());
        assertEquals(Rcode.NOERROR, m.getRcode());
        assertEquals("10.1.2.3", answerIp(m));

        // The responder answers NXDOMAIN for any name but allowed.example.test, and that rcode
        // must pass through to the client.
        Message nx = new Message(udp(query("missing.example.test.", 4712).toWire()));
        assertEquals(Rcode.NXDOMAIN, nx.getRcode());
    }

    @Test
    public void blockedNameGetsBlockIpAndTrafficRow() throws Exception {
        Message m = new Message(udp(query("www.blocked.example.test.", 4713).toWire()));
        assertEquals("10.9.9.9", answerIp(m));
        assertEquals("Blocked by category", ErrorStore.getInstance().find("127.0.0.1", "www.blocked.example.test").reason);

        // block stores only domain_id, so the name is matched through log_domain. Reason id 3 goes
        // with the category reason asserted above.
        String sql = "select count(*) from block b join log_domain d on b.domain_id = d.id"
                + " where d.domain = ? and b.block_flag = 1 and b.reason_id = 3";
        int rows = 0;
        // The traffic log is written asynchronously. The loop therefore flushes DbWriter and polls
        // up to 50 times at 100 ms, about 5 s in all, and stops as soon as a row appears.
        for (int i = 0; i < 50 && rows == 0; i++) {
            Thread.sleep(100);
            DbWriter.getInstance().flush();
            try (Database db = DbManager.getInstance().getTrafficDb()) {
                rows = db.queryInt(sql, new Object[] {"www.blocked.example.test"});
            }
        }
        // Exactly one row is expected; a second row would mean the blocked query was logged twice.
        assertEquals(1, rows);
    }

    @Test
    public void malformedPacketGetsFormerr() throws Exception {
        // Truncating to 20 bytes keeps the 12-byte header, so the id 4714 survives, but it cuts
        // into the question name. The server must still reply with that id and FORMERR.
        byte[] bad = java.util.Arrays.copyOf(query("allowed.example.test.", 4714).toWire(), 20);
        Message m = new Message(udp(bad));
        assertEquals(4714, m.getHeader().getID());
        assertEquals(Rcode.FORMERR, m.getRcode());
    }

    @Test
    public void tlsConnectionPastAFullQueueIsClosed() throws Exception {
        // Up to 100 handlers (tls_max_handlers) each hold a silent connection for 30 s, 1024 wait in the queue.
        java.util.List<java.net.Socket> held = new java.util.ArrayList<>();
        // A 30 s upstream timeout keeps each accepted handler busy with its silent connection for
        // the whole test, so the queue can fill up.
        DnsSetup.getInstance().upstreamTimeout = 30;
        try {
            // 1024 + 100 + 20 = 1144 connections, which is 20 more than the handlers and the queue
            // hold together. The last connections therefore land past a full queue.
            for (int i = 0; i < 1024 + 100 + 20; i++) held.add(new java.net.Socket("127.0.0.1", tlsPort));
            java.net.Socket last = held.get(held.size() - 1);
            last.setSoTimeout(2000);
            // read() returning -1 means the server closed the connection. If the connection stayed
            // open, the 2 s timeout would throw instead and fail the test.
            assertEquals(-1, last.getInputStream().read());
        } finally {
            // Restored in finally, so later tests get the 3 s timeout even when this one fails.
            DnsSetup.getInstance().upstreamTimeout = 3;
            for (java.net.Socket s : held) s.close();
        }
    }

    @Test
    public void tlsQueryGetsTheUdpAnswer() throws Exception {
        // The client trust manager accepts every certificate, because the server presents the
        // self-signed key made in setUp.
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) {}
            public void checkServerTrusted(X509Certificate[] c, String a) {}
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);

        // One allowed and one blocked name, so both the forwarded answer and the block answer are
        // compared across transports.
        for (String name : new String[] {"allowed.example.test.", "blocked.example.test."}) {
            // The UDP answer is the reference. Both queries use id 1, and only the rcode and the
            // answer records are compared.
            Message viaUdp = new Message(udp(query(name, 1).toWire()));
            try (SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket("127.0.0.1", tlsPort)) {
                s.setSoTimeout(5000);
                byte[] q = query(name, 1).toWire();
                DataOutputStream out = new DataOutputStream(s.getOutputStream());
                // DNS over TLS frames each message with a two-byte big-endian length. writeShort
                // writes that prefix, and readUnsignedShort reads the reply's prefix as 0 to
                // 65535.
                out.writeShort(q.length);
                out.write(q);
                DataInputStream in = new DataInputStream(s.getInputStream());
                byte[] b = new byte[in.readUnsignedShort()];
                in.readFully(b);
                Message viaTls = new Message(b);
                assertEquals(viaUdp.getRcode(), viaTls.getRcode());
                assertArrayEquals(viaUdp.getSectionArray(Section.ANSWER), viaTls.getSectionArray(Section.ANSWER));
            }
        }
    }
}
