package nxd.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.catalina.startup.Tomcat;
import org.apache.commons.codec.digest.DigestUtils;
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
import nxd.dao.BlockPageDao;
import nxd.data.BlockPageData;
import nxd.filter.PacketDispatcher;
import nxd.filter.RequestWorker;
import nxd.filter.UpstreamResponder;

/**
 * Users and logins as admin.Main joins them: LoginListener / LocalListener sessions, the DNS path
 * (UdpServer, workers) filtering with the user's policy, and the web servlets and block page in
 * Tomcat. Alice (token ALICE123) is in group staff, whose policy Strict blocks category 50; the
 * default policy filters nothing.
 */
public class UserLoginTest {

    static DatagramSocket upstream;
    static Tomcat tomcat;
    /**
     * The config maps dns_port, login_port, admin_port and http_port onto these ports.
     */
    static int dnsPort, loginPort, adminPort, httpPort;

    /**
     * Binds port 0 and closes the socket at once. The port is only known to be free at that
     * moment.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @BeforeClass
    public static void setUp() throws Exception {
        // A fresh temp home keeps this class's databases apart from earlier runs and from other
        // test classes.
        File home = Files.createTempDirectory("nxd-users").toFile();
        System.setProperty("nxd.home", home.getPath());

        // Upstream: NXDOMAIN for every name.
        upstream = UpstreamResponder.start(null, null);

        dnsPort = freePort();
        loginPort = freePort();
        adminPort = freePort();
        httpPort = freePort();
        new File(home, "conf").mkdirs();
        // The tests send /LNX and /LO to login_port, and /L, /CXL, /LT, /FU, /T and /LR to
        // admin_port. http_port serves both the servlets and the block page.
        Files.write(new File(home, "conf/nxd.cfg").toPath(), ("cluster_mode = 0\nbind_address = 127.0.0.1\nblacklist_type = 1\n"
                + "dns_port = " + dnsPort + "\nlogin_port = " + loginPort + "\nadmin_port = " + adminPort + "\nhttp_port = " + httpPort
                + "\nrequest_handler_count = 2\nupstream_dns = 127.0.0.1:" + upstream.getLocalPort() + "\n").getBytes());
        Paths.ensureConfigFiles();

        org.slf4j.Logger log = LoggerFactory.getLogger(UserLoginTest.class);
        // The && chain stops at the first step that returns false, and that fails the assert.
        assertTrue(DbSchema.createConfigDb(log) && DbSchema.createTrafficDb(log) && DbSchema.createPstcacheDb(log)
                && DbSchema.createLocalDb(log) && DbSchema.updateConfigDb(log));
        try (Database db = DbManager.getInstance().getConfigDb()) {
            db.update("insert into category_domain(category_id, domain) values(?, ?)", 50, "blocked.example.test");
            // Strict turns filtering on and blocks category 50. Only alice gets it, through group
            // staff below.
            db.update("insert into policy(name, points, enable_filter, block_category) values(?, ?, ?, ?)", "Strict", 10, "TRUE", "50");
            db.update("insert into grp(name, policy_id) select ?, id from policy where name = ?", "staff", "Strict");
            db.update("insert into user(name, token) values(?, ?)", "alice", "ALICE123");
            db.update("insert into user(name, token) values(?, ?)", "bob", "BOB12345");
            // Only alice is linked to staff; bob gets no group row.
            db.update("insert into user_grp(user_id, grp_id) select u.id, g.id from user u, grp g where u.name = ? and g.name = ?", "alice", "staff");
        }
        AppConfig config = AppConfig.getInstance();
        config.blockServerIp = "10.9.9.9";
        DnsSetup.getInstance().upstreamTimeout = 3;

        LogWriter.getInstance().start();
        // The dispatcher is shared by the answer cache, the workers and the UDP server, in the
        // same start order as the filtering test.
        PacketDispatcher dispatcher = new PacketDispatcher(config.requestQueueSize);
        AnswerCache.getInstance().setDispatcher(dispatcher);
        AnswerCache.getInstance().start();
        for (int i = 1; i <= config.requestHandlerCount; i++) new RequestWorker(i, dispatcher).start();
        new UdpServer(dispatcher).start();
        new LocalListener().start();
        new LoginListener().start();

        tomcat = new Tomcat();
        // Tomcat's work files go under the temp folder from Paths. The webapp is served at the
        // root context.
        tomcat.setBaseDir(Paths.tmpDir);
        tomcat.setPort(httpPort);
        // Binds the HTTP connector to loopback only.
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        tomcat.addWebapp("", Paths.webappDir);
        tomcat.start();
        // Half a second for the listeners and Tomcat to bind; readiness is not checked.
        Thread.sleep(500);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // Stops the responder and Tomcat. The DNS and listener threads are not stopped here.
        upstream.close();
        tomcat.stop();
    }

    static Message query(String name) throws Exception {
        // No id is set. The id dnsjava assigns is not checked, because udp returns the parsed
        // message only.
        return Message.newQuery(Record.newRecord(Name.fromString(name), Type.A, DClass.IN));
    }

    static Message udp(String name) throws Exception {
        byte[] request = query(name).toWire();
        // Waits up to 5 s for one reply; a timeout throws and fails the test.
        try (DatagramSocket s = new DatagramSocket()) {
            s.setSoTimeout(5000);
            s.send(new DatagramPacket(request, request.length, InetAddress.getByName("127.0.0.1"), dnsPort));
            DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
            s.receive(p);
            return new Message(java.util.Arrays.copyOf(p.getData(), p.getLength()));
        }
    }

    static String answerIp(Message m) {
        Record[] answers = m.getSectionArray(Section.ANSWER);
        return answers.length == 0 ? Rcode.string(m.getRcode()) : ((ARecord) answers[0]).getAddress().getHostAddress();
    }

    // one line to a listener port; the reply line, or null when it sends none
    static String talk(int port, String line) throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(3000);
            new PrintWriter(s.getOutputStream(), true).println(line);
            // shutdownOutput sends end of input after the line. A listener that reads to the end
            // then sees a complete command.
            s.shutdownOutput();
            return new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
        }
    }

    static String http(String path) throws Exception {
        // Reads the body as UTF-8. An HTTP error status makes getInputStream throw, which fails
        // the test.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + httpPort + path).openConnection();
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void loginGivesTheIpTheUsersPolicyUntilLogout() throws Exception {
        assertEquals("/OK", talk(loginPort, "/LNX alice"));
        assertEquals("10.9.9.9", answerIp(udp("blocked.example.test.")));

        // Joins the block row to the user and policy names it was logged with. The || operator
        // concatenates them into "alice,Strict".
        String sql = "select u.user || ',' || p.policy from block b join log_domain d on b.domain_id = d.id"
                + " join log_user u on b.user_id = u.id join log_policy p on b.policy_id = p.id where d.domain = ?";
        String row = null;
        // The log is written asynchronously. The loop flushes DbWriter and polls up to 50 times at
        // 100 ms until a row shows up.
        for (int i = 0; i < 50 && row == null; i++) {
            Thread.sleep(100);
            DbWriter.getInstance().flush();
            try (Database db = DbManager.getInstance().getTrafficDb()) {
                row = db.queryString(sql, "blocked.example.test");
            }
        }
        assertEquals("alice,Strict", row);

        // /LO ends the loopback session; its reply is ignored.
        talk(loginPort, "/LO");
        // Back on the default policy, the subdomain is forwarded, and the responder's NXDOMAIN
        // comes back instead of the block address.
        assertEquals("NXDOMAIN", answerIp(udp("www.blocked.example.test.")));
    }

    @Test
    public void aWrongKeyLeavesNoSession() throws Exception {
        // A key of all f's is refused with /NOTFOUND. The /FU check below shows that no session
        // was opened for 127.0.0.41.
        assertEquals("/NOTFOUND", talk(adminPort, "/CXL 127.0.0.41 ffffffffffffffffffffffffffffffff alice win10"));
        assertEquals("/ERR", talk(adminPort, "/LT 127.0.0.41 FFFFFFFF"));
        assertEquals("/NOTFOUND", talk(adminPort, "/FU 127.0.0.41"));
        // The accepted key is the MD5 hex digest of the user name. After /OK, /FU finds alice on
        // that ip.
        assertEquals("/OK", talk(adminPort, "/CXL 127.0.0.41 " + DigestUtils.md5Hex("alice") + " alice win10"));
        assertEquals("alice", talk(adminPort, "/FU 127.0.0.41"));
    }

    @Test
    public void anotherUsersLoginOnTheIpEndsTheEarlierSession() throws Exception {
        assertEquals("/OK", talk(adminPort, "/L 127.0.0.61 bob"));
        assertEquals("/OK", talk(adminPort, "/L 127.0.0.61 alice"));
        String bob = talk(adminPort, "/T bob");
        assertTrue(bob, bob.endsWith("loginSessionTtl : 0"));
    }

    @Test
    public void servletsAnswerForTheLoggedInUser() throws Exception {
        assertEquals("/OK", talk(adminPort, "/L 127.0.0.1 alice"));
        assertEquals("alice", http("/hx?action=/FU"));
        // The policy from her group shows as appPname, while pname shows Default.
        assertTrue(talk(adminPort, "/T alice").startsWith("grp : staff, pname : Default, appPname : Strict, "));
        // /LR ends alice's session, so the servlet's /FU no longer finds a user.
        assertEquals("/OK", talk(adminPort, "/LR alice"));
        assertEquals("/NOTFOUND", http("/hx?action=/FU"));

        // DoH with alice's token in the path: relayed to the UDP port, filtered with her policy.
        AppConfig.getInstance().userAuthEnabled = true;
        // userAuthEnabled is on only for the DoH calls. It is reset in finally, so other tests run
        // with it off.
        try {
            // POST sends the wire query as the body. The token in the path is lower case, yet the
            // test expects it to match ALICE123 and get her Strict policy.
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + httpPort + "/dns-query/alice123").openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/dns-message");
            try (OutputStream out = c.getOutputStream()) {
                out.write(query("doh.blocked.example.test.").toWire());
            }
            assertEquals("10.9.9.9", answerIp(new Message(c.getInputStream().readAllBytes())));

            // GET: the query in "dns" as RFC 8484 base64url without padding
            String dns = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(query("get.blocked.example.test.").toWire());
            // GET sends the same kind of query in the dns parameter, with the token in upper case.
            c = (HttpURLConnection) new URL("http://127.0.0.1:" + httpPort + "/dns-query/ALICE123?dns=" + dns).openConnection();
            assertEquals("10.9.9.9", answerIp(new Message(c.getInputStream().readAllBytes())));
        } finally {
            AppConfig.getInstance().userAuthEnabled = false;
        }
    }

    @Test
    public void blockPageShowsTheReason() throws Exception {
        assertEquals("/OK", talk(adminPort, "/L 127.0.0.1 alice"));
        // The name is first blocked for alice so that the block page has a reason to show. The
        // request then goes straight to Tomcat, with the blocked name as Host.
        assertEquals("10.9.9.9", answerIp(udp("page.blocked.example.test.")));
        try (Socket s = new Socket("127.0.0.1", httpPort)) {
            // A raw request lets the Host header carry the blocked name. Connection: close makes
            // the server close the socket, so readAllBytes can return.
            s.getOutputStream().write("GET / HTTP/1.1\r\nHost: page.blocked.example.test\r\nConnection: close\r\n\r\n".getBytes());
            String page = new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // The page must show the reason, the user and the policy for the query just blocked.
            assertTrue(page, page.contains("Blocked by category") && page.contains("alice") && page.contains("Strict"));
        }

        // A page saved through BlockPageDao is shown, with the same details.
        BlockPageDao pageDao = new BlockPageDao();
        // Loads the stored block page row, and only its HTML is changed.
        BlockPageData saved = pageDao.selectOne();
        saved.blockPage = "<html><body><h1>Ask the help desk</h1></body></html>";
        assertTrue(pageDao.update(saved));
        // The page is saved first and then written to the cache, before the next request checks
        // it.
        pageDao.writeCache();
        try (Socket s = new Socket("127.0.0.1", httpPort)) {
            s.getOutputStream().write("GET / HTTP/1.1\r\nHost: page.blocked.example.test\r\nConnection: close\r\n\r\n".getBytes());
            String page = new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // Both the saved HTML and the same three details must appear in the page.
            assertTrue(page, page.contains("Ask the help desk") && page.contains("Blocked by category") && page.contains("alice") && page.contains("Strict"));
        }
    }
}
