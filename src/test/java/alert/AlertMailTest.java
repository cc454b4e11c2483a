/*
 * Tests the access violation alert against a GreenMail SMTP server on a free loopback port. setUp
 * makes the config and traffic databases in a temp home and points the alert row at that server.
 * It then loads AlertConfig and starts LogWriter and PostBox. Each test puts blocked Session
 * records into the traffic data, calls AlertManager's private writeAccessViolationEmail by
 * reflection and reads what arrived. Both tests share one mail server and the block table, so the
 * second test purges the mail and deletes the block rows it leaves.
 */
package alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import admin.DbManager;
import admin.DbSchema;
import admin.Paths;
import app.file.Database;
import app.file.DateUtil;
import log.async.DbWriter;
import log.async.LogWriter;
import nxd.filter.Session;

/**
 * The access violation alert for blocked requests, mailed through PostBox to an SMTP server on
 * 127.0.0.1.
 */
public class AlertMailTest {

    static GreenMail smtp;

    @BeforeClass
    public static void setUp() throws Exception {
        File home = Files.createTempDirectory("nxd-alert").toFile();
        System.setProperty("nxd.home", home.getPath());
        Paths.ensureConfigFiles();
        org.slf4j.Logger log = LoggerFactory.getLogger(AlertMailTest.class);
        assertTrue(DbSchema.createConfigDb(log) && DbSchema.createTrafficDb(log));

        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        // This login and password match the smtp_user and smtp_passwd saved in the alert row
        // below.
        smtp.setUser("admin@example.test", "admin", "secret");

        // Category blocks are mailed, admin blocks are not.
        try (Database db = DbManager.getInstance().getConfigDb()) {
            db.update("update alert set admin_email = 'admin@example.test', smtp_host = '127.0.0.1', smtp_port = ?, smtp_user = 'admin',"
                    + " smtp_passwd = 'secret', period = 5, alert_category = 'ALL', recv_alert_category_block = 'TRUE',"
                    + " recv_alert_admin_block = 'FALSE'", port);
        }

        // As ConfigLoader does at start; the writers and the mailer run as in the server.
        AlertConfig.getInstance().loadFromDatabase();
        LogWriter.getInstance().start();
        PostBox.getInstance().start();
    }

    @AfterClass
    public static void tearDown() {
        smtp.stop();
    }

    static Session blocked(String domain, int reasonId) {
        Session s = new Session();
        s.blockFlag = true;
        s.domain = domain;
        s.cltIp = "10.0.0.5";
        s.uname = "alice";
        s.reasonId = reasonId;
        s.queryType = 1;
        return s;
    }

    @Test
    public void blockedRequestsAreMailedToTheAdmin() throws Exception {
        LogWriter.getInstance().enqueueRecord(blocked("adult.example.test", 3));
        LogWriter.getInstance().enqueueRecord(blocked("admin.example.test", 1));
        try (Database db = DbManager.getInstance().getTrafficDb()) {
            // Checks up to 50 times, 100 ms apart, flushing DbWriter each time, until both rows
            // are in block. That gives at most about 5 s.
            for (int i = 0; i < 50 && db.queryInt("select count(*) from block") < 2; i++) {
                Thread.sleep(100);
                DbWriter.getInstance().flush();
            }
            // The mail covers the minutes before the current one.
            db.update("update block set ctime = ?", DateUtil.nowPlusSeconds("yyyyMMddHHmm", -60));
        }

        // AlertManager's violation step.
        Method step = AlertManager.class.getDeclaredMethod("writeAccessViolationEmail");
        step.setAccessible(true);
        // A fresh AlertManager runs only the violation step, not its own schedule.
        step.invoke(new AlertManager());

        // Waits up to 10 s for exactly one mail, since only the category block qualifies.
        assertTrue(smtp.waitForIncomingEmail(10000, 1));
        MimeMessage mail = smtp.getReceivedMessages()[0];
        assertTrue(mail.getSubject().endsWith(", Access Violation."));
        assertEquals("admin@example.test", mail.getAllRecipients()[0].toString());
        String body = GreenMailUtil.getBody(mail);
        assertTrue(body.contains("adult.example.test") && body.contains("alice") && body.contains("Blocked by category"));
        // Left out because recv_alert_admin_block is FALSE.
        assertFalse(body.contains("admin.example.test"));
    }

    @Test
    public void blocksOfTheMinuteJustEndedAreMailedBeforeDbWriterWritesThem() throws Exception {
        int before = smtp.getReceivedMessages().length;
        DbWriter writer = DbWriter.getInstance();
        Method step = AlertManager.class.getDeclaredMethod("writeAccessViolationEmail");
        step.setAccessible(true);
        // The batch holds a block of the minute that has just ended; DbWriter's own poll waits.
        synchronized (writer) {
            // Holding the writer's lock keeps this record in DbWriter's batch, not in the block
            // table, while the step runs.
            writer.insertRecord(blocked("late.example.test", 3));
            Field minute = DbWriter.class.getDeclaredField("batchMinute");
            minute.setAccessible(true);
            // Marks the batch as belonging to the minute just ended, written as yyyyMMddHHmm one
            // minute back.
            minute.set(writer, DateUtil.nowPlusSeconds("yyyyMMddHHmm", -60));
            step.invoke(new AlertManager());
        }

        // Counts from the mails already received, so this passes whichever test ran first.
        assertTrue(smtp.waitForIncomingEmail(5000, before + 1));
        assertTrue(GreenMailUtil.getBody(smtp.getReceivedMessages()[before]).contains("late.example.test"));
        // the other case counts the block rows and reads the first mail
        smtp.purgeEmailFromAllMailboxes();
        try (Database db = DbManager.getInstance().getTrafficDb()) {
            db.update("delete from block");
        }
    }
}
