/*
 * Boots a reduced DNS server inside the test JVM on a temporary home folder, then saves settings
 * and checks that they reach live answers. setUp writes nxd.cfg, builds and seeds the databases,
 * and loads the seeded rows through ConfigLoader. Only then does it start the log writer, answer
 * cache, request workers and UdpServer, which all share one PacketDispatcher. Most tests save a
 * row through a DAO, call loader.poll() and send a real UDP query to dnsPort through udp(). The
 * zone transfer test instead inserts its row directly and reloads HostResolver. The server and
 * databases are static and shared, so whatever one test saves stays in place for the tests that
 * run after it.
 */
package admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.SOARecord;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

import app.file.Database;
import app.welvito.DomainStore;
import dns.resolver.DnsSetup;
import dns.resolver.HostResolver;
import dns.resolver.AnswerCache;
import log.async.LogWriter;
import nxd.dao.DnsSetupDao;
import nxd.dao.PolicyDao;
import nxd.dao.WhitelistDomainDao;
import nxd.dao.ZoneFileDao;
import nxd.data.DnsSetupData;
import nxd.data.PolicyData;
import nxd.data.WhitelistData;
import nxd.data.ZoneFileData;
import nxd.filter.ErrorStore;
import nxd.filter.PacketDispatcher;
import nxd.filter.RequestWorker;
import nxd.listener.UdpServer;
import nxd.filter.UpstreamResponder;

/**
 * Settings saved through the GUI's DAOs reach the running DNS path once ConfigLoader has polled
 * update_time. The pieces are joined in admin.Main's order: ConfigLoader loads the settings, then
 * the workers and UdpServer start; upstream is a responder of this test on 127.0.0.1.
 */
public class SettingsReloadTest {

    /**
     * Test upstream that answers every A question with 10.1.2.3. The workers reach it only after
     * the dns setup test saves its port into dns_setup.
     */
    static DatagramSocket upstream;
    /**
     * Port found free by briefly binding port 0, then written into nxd.cfg as dns_port for the
     * UdpServer.
     */
    static int dnsPort;
    /**
     * Main built without its constructor. Only logger, config, requestDispatcher and the workers
     * list are set or read through it.
     */
    static Main app;
    /**
     * Shared loader, polled by the tests to pick up rows saved after setUp.
     */
    static ConfigLoader loader;

    @BeforeClass
    public static void setUp() throws Exception {
        File home = Files.createTempDirectory("nxd-reload").toFile();
        // Set before any step below runs, so the config files and databases they make land in this
        // temp folder.
        System.setProperty("nxd.home", home.getPath());

        // Upstream: every name A 10.1.2.3.
        upstream = UpstreamResponder.start(null, "10.1.2.3");

        // No upstream_dns here: the upstream comes from dns_setup.
        try (ServerSocket s = new ServerSocket(0)) {
            // The socket closes at the end of the try block, which leaves the port free for the
            // UdpServer to bind.
            dnsPort = s.getLocalPort();
        }
        new File(home, "conf").mkdirs();
        // request_handler_count 2 is the worker count the dns setup test expects in app.workers.
        // As in the server start test, blacklist_type 1 keeps the page classifier off.
        Files.write(new File(home, "conf/nxd.cfg").toPath(), ("cluster_mode = 0\nbind_address = 127.0.0.1\nblacklist_type = 1\n"
                + "dns_port = " + dnsPort + "\nrequest_handler_count = 2\n").getBytes());
        Paths.ensureConfigFiles();
        org.slf4j.Logger log = LoggerFactory.getLogger(SettingsReloadTest.class);
        // The && chain stops at the first step that returns false, so a failed schema step fails
        // setUp before any thread starts.
        assertTrue(DbSchema.createConfigDb(log) && DbSchema.createTrafficDb(log) && DbSchema.createPstcacheDb(log) && DbSchema.updateConfigDb(log));

        // The default policy lists category 50, which holds blocked.example.test, but filters nothing yet.
        try (Database db = DbManager.getInstance().getConfigDb()) {
            // Blocked names are expected to be answered with this address in the policy, whitelist
            // and zone tests.
            db.update("update config set block_redi_ip = ?", "10.9.9.9");
            // Until the test saves its own, the upstream is a port of this machine that refuses.
            db.update("update dns_setup set upstream_dns1 = ?", "127.0.0.1:1");
            db.update("insert into category_domain(category_id, domain) values(?, ?)", 50, "blocked.example.test");
            // The flag is stored as the text FALSE, the form StringUtil.toFlag writes.
            db.update("update policy set enable_filter = ?, block_category = ? where id = 1", "FALSE", "50");
        }

        // Main without its constructor (that boots everything): only what reloadRequestHandlers uses.
        app = (Main) sun.reflect.ReflectionFactory.getReflectionFactory()
                .newConstructorForSerialization(Main.class, Object.class.getDeclaredConstructor()).newInstance();
        app.logger = log;
        app.config = AppConfig.getInstance();
        // One dispatcher shared by the UdpServer, the workers and AnswerCache, sized from the
        // loaded config.
        app.requestDispatcher = new PacketDispatcher(app.config.requestQueueSize);

        loader = new ConfigLoader(app);
        // Runs before any worker exists, so the workers start on the seeded dns_setup row with the
        // refusing upstream and an upstream timeout of 1.
        loader.loadAll();

        LogWriter.getInstance().start();
        AnswerCache.getInstance().setDispatcher(app.requestDispatcher);
        // The cache is handed the same dispatcher and started, like the log writer, before any
        // worker takes packets.
        AnswerCache.getInstance().start();
        Method start = Main.class.getDeclaredMethod("startRequestHandlers");
        start.setAccessible(true);
        // Not callable from the test directly, so it is invoked by reflection. It fills
        // app.workers, which the dns setup test then compares.
        start.invoke(app);
        new UdpServer(app.requestDispatcher).start();
        // Gives the new threads time to start and bind before the first query, which could
        // otherwise time out.
        Thread.sleep(300);
    }

    @AfterClass
    public static void tearDown() {
        // Only the upstream socket is closed; the server threads keep running until the JVM ends.
        upstream.close();
    }

    /**
     * Sends one query and waits up to 8 seconds for a single reply. A lost reply throws a timeout
     * and fails the calling test. The 4096-byte buffer is cut to the received length before it is
     * parsed.
     */
    static Message udp(String name, int type) throws Exception {
        byte[] request = Message.newQuery(Record.newRecord(Name.fromString(name), type, DClass.IN)).toWire();
        try (DatagramSocket s = new DatagramSocket()) {
            s.setSoTimeout(8000);
            s.send(new DatagramPacket(request, request.length, InetAddress.getByName("127.0.0.1"), dnsPort));
            DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
            s.receive(p);
            return new Message(java.util.Arrays.copyOf(p.getData(), p.getLength()));
        }
    }

    static String answerIp(Message m) {
        // Assumes the first answer is an A record. An empty answer section throws an index error
        // and any other record type a ClassCastException.
        return ((ARecord) m.getSectionArray(Section.ANSWER)[0]).getAddress().getHostAddress();
    }

    @Test
    public void dnsSetupSavedThroughItsDaoRestartsTheWorkersOnIt() throws Exception {
        DnsSetup setup = DnsSetup.getInstance();
        assertEquals("seeded row", 1, setup.upstreamTimeout);

        DnsSetupDao dao = new DnsSetupDao();
        DnsSetupData data = dao.selectOne();
        data.upstreamDns1 = "127.0.0.1:" + upstream.getLocalPort();
        data.upstreamTimeout = 30;
        // Names TXT by its name and by its type number. The TXT query at the end must then be
        // refused.
        data.blockedRequestType = "txt 16";
        assertTrue(dao.update(data));

        // Copy of the workers before the poll, kept to show that the poll replaced every one of
        // them.
        List<RequestWorker> before = new ArrayList<>(app.workers);
        loader.poll();
        assertEquals("clamped to 20 by the DAO", 20, setup.upstreamTimeout);
        assertEquals(2, app.workers.size());
        // No old worker survives the reload, yet the count stays 2.
        assertTrue(java.util.Collections.disjoint(before, app.workers));
        // Waits up to 2 s for each old worker to end, so none of them, still set to the refusing
        // upstream, can take the queries below.
        for (RequestWorker w : before) w.join(2000);

        assertEquals("10.1.2.3", answerIp(udp("allowed.example.test.", Type.A)));
        assertEquals(Rcode.REFUSED, udp("allowed.example.test.", Type.TXT).getRcode());
    }

    @Test
    public void policySavedThroughItsDaoBlocksOnTheNextQuery() throws Exception {
        // Filtering is off before the save, so any block below can only come from this save and
        // poll.
        assertFalse(DomainStore.getInstance().getPolicyById(1).enableFilter);

        PolicyDao dao = new PolicyDao();
        PolicyData data = dao.selectOne(1);
        data.enableFilter = true;
        data.blockCategoryArr = new String[] {"50"};
        assertTrue(dao.update(data));
        loader.poll();

        // The queried name is a subdomain of blocked.example.test, which is listed in category 50.
        // It is answered with block_redi_ip, not with the upstream's 10.1.2.3.
        assertEquals("10.9.9.9", answerIp(udp("www.blocked.example.test.", Type.A)));
    }

    @Test
    public void whitelistAdminBlockSavedThroughItsDaoBlocksOnTheNextQuery() throws Exception {
        WhitelistDomainDao dao = new WhitelistDomainDao();
        WhitelistData data = new WhitelistData();
        data.domain = "*.banned.example.test";
        data.adminBlock = true;
        assertTrue(dao.insert(data));
        // the GUI links an entry to its policies through update
        data = dao.selectOneByDomain("*.banned.example.test");
        // Links the saved entry to policy 1, the default policy seeded in setUp.
        data.appliedPolicyArr = new String[] {"1"};
        assertTrue(dao.update(data));
        loader.poll();

        assertEquals("10.9.9.9", answerIp(udp("www.banned.example.test.", Type.A)));
        // ErrorStore looks the reason up by client address and name, and the query came from
        // 127.0.0.1.
        assertEquals("Blocked by admin", ErrorStore.getInstance().find("127.0.0.1", "www.banned.example.test").reason);
    }

    @Test
    public void whitelistSavedAgainInTheSecondOfAPollIsAppliedByTheNextPoll() throws Exception {
        // Both saves and the poll between them fall in one second of update_time.
        Thread.sleep(1000 - System.currentTimeMillis() % 1000);
        WhitelistDomainDao dao = new WhitelistDomainDao();
        WhitelistData data = new WhitelistData();
        data.domain = "*.late.example.test";
        assertTrue(dao.insert(data));
        data = dao.selectOneByDomain("*.late.example.test");
        data.appliedPolicyArr = new String[] {"1"};
        assertTrue(dao.update(data));
        loader.poll();
        data.adminBlock = true;
        // Second save of the same row, falling in the same second as the poll just before it.
        assertTrue(dao.update(data));
        loader.poll();
        loader.poll();

        // Checked only after both polls, so the admin block must have been applied by the time the
        // second poll ends.
        assertEquals("10.9.9.9", answerIp(udp("www.late.example.test.", Type.A)));
    }

    @Test
    public void zoneFileSavedThroughItsDaoIsAnsweredOnTheNextQuery() throws Exception {
        ZoneFileDao dao = new ZoneFileDao();
        ZoneFileData data = new ZoneFileData();
        data.domain = "zone.example.test";
        // Only the domain is set; the zone text read back next is what the insert produced for it.
        assertTrue(dao.insert(data));
        // The first zone_file row, and the only one any test inserts.
        data = dao.selectList().get(0);
        // Appends an A record to the zone text before it is saved again.
        data.zone += "\nwww.zone.example.test. IN A 10.5.5.5\n";
        assertTrue(dao.update(data));
        loader.poll();

        Message m = udp("www.zone.example.test.", Type.A);
        assertEquals("10.5.5.5", answerIp(m));
        // AA is set because the answer comes from the local zone, not from the upstream.
        assertTrue(m.getHeader().getFlag(Flags.AA));
        m = udp("missing.zone.example.test.", Type.A);
        assertEquals(Rcode.NXDOMAIN, m.getRcode());
        // A missing name inside the zone gets NXDOMAIN with the zone's SOA in the authority
        // section.
        assertTrue(m.getSectionArray(Section.AUTHORITY)[0] instanceof SOARecord);
    }

    @Test
    public void zoneTransferRowGivesTheHostsOfItsZone() throws Exception {
        // The zone's DNS server: one AXFR over TCP, answered SOA, A, SOA.
        Name zone = Name.fromString("xfr.example.test.");
        // SOA for the test zone with serial 1. The same record opens and closes the transfer.
        Record soa = new SOARecord(zone, DClass.IN, 3600, Name.fromString("ns1", zone), Name.fromString("admin", zone), 1, 3600, 600, 86400, 3600);
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                try (Socket c = server.accept()) {
                    DataInputStream in = new DataInputStream(c.getInputStream());
                    // DNS over TCP prefixes each message with a two-byte length, which is read
                    // first.
                    byte[] b = new byte[in.readUnsignedShort()];
                    in.readFully(b);
                    Message q = new Message(b);
                    Message r = new Message(q.getHeader().getID());
                    r.getHeader().setFlag(Flags.QR);
                    r.addRecord(q.getQuestion(), Section.QUESTION);
                    r.addRecord(soa, Section.ANSWER);
                    r.addRecord(new ARecord(Name.fromString("pc1", zone), DClass.IN, 3600, InetAddress.getByName("10.7.7.7")), Section.ANSWER);
                    r.addRecord(soa, Section.ANSWER);
                    byte[] out = r.toWire();
                    DataOutputStream o = new DataOutputStream(c.getOutputStream());
                    o.writeShort(out.length);
                    o.write(out);
                } catch (Exception e) {
                    // the assertions below tell
                }
            }).start();
            try (Database db = DbManager.getInstance().getConfigDb()) {
                // Inserted directly into the table, with no DAO and no poll; the reload below
                // reads it.
                db.update("insert into zone_transfer(domain, ip) values(?, ?)", "xfr.example.test", "127.0.0.1:" + server.getLocalPort());
            }
            // Runs inside the try block, while the test server socket is still open to accept the
            // transfer.
            HostResolver.getInstance().reload();
        }
        assertEquals("10.7.7.7", HostResolver.getInstance().resolve("PC1.xfr.example.test"));
        // A bare host name resolves to the same address, as does the upper-case full name above.
        assertEquals("10.7.7.7", HostResolver.getInstance().resolve("pc1"));
    }
}
