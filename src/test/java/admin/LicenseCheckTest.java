/*
 * Calls LicenseChecker's private steps directly, with every server address pointing at a port that
 * refuses connections, and reads the block state from License's report. setUp writes nxd.cfg
 * before creating the temporary config database, whose license table keeps the connection-error
 * count. A second checker therefore sees the count left by the first.
 */
package admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

import app.file.Database;

/**
 * LicenseChecker's hourly steps, called directly, with the licence and date servers pointed at a
 * port of this machine that refuses connections.
 */
public class LicenseCheckTest {

    @BeforeClass
    public static void setUp() throws Exception {
        File home = Files.createTempDirectory("nxd-lic").toFile();
        System.setProperty("nxd.home", home.getPath());
        int refused;
        // Binding port 0 and then closing the socket gives a port with no listener, so each
        // request to it is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            refused = s.getLocalPort();
        }
        String url = "http://127.0.0.1:" + refused;
        new File(home, "conf").mkdirs();
        Files.write(new File(home, "conf/nxd.cfg").toPath(), ("cluster_mode = 0\nlicense_validate_url = " + url + "/validate\n"
                + "license_block_url = " + url + "/block\nprimary_host = " + url + "/date\nfallback_host = " + url + "/date\n").getBytes());
        Paths.ensureConfigFiles();
        assertTrue(DbSchema.createConfigDb(LoggerFactory.getLogger(LicenseCheckTest.class)));
    }

    static Object step(LicenseChecker checker, String name) throws Exception {
        // getDeclaredMethod is called without parameter types, so each step must be a private
        // method with no arguments.
        Method m = LicenseChecker.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(checker);
    }

    static boolean blocked(String reason) {
        // (?s) lets the pattern span lines, and the reason must appear as a whole word somewhere
        // after 'Blocked : true'.
        return License.getInstance().buildReport().matches("(?s).*Blocked : true.*\\b" + reason + "\\b.*");
    }

    @Test
    public void refusedServersCountConnectionErrorsAndBlockPastTheLimit() throws Exception {
        LicenseChecker checker = new LicenseChecker();
        for (int pass = 1; pass <= 4; pass++) {
            assertFalse(checker.checkLicenseVerify());
            step(checker, "increaseConnErrCount");
            step(checker, "checkConnErrCount");
            // Passes 1 to 3 leave the client unblocked and the fourth error blocks it, so the
            // limit is more than three errors.
            assertEquals(pass > 3, blocked("connErrCnt"));
        }
        try (Database db = DbManager.getInstance().getConfigSession()) {
            assertEquals(4, db.queryInt("select conn_err_cnt from license"));
        }

        // The count is kept in the database, so a restart doesn't clear the block.
        License.getInstance().clearBlock();
        // clearBlock clears only the in-memory block; the new checker blocks again from the stored
        // count of 4.
        LicenseChecker restarted = new LicenseChecker();
        step(restarted, "checkConnErrCount");
        assertTrue(blocked("connErrCnt"));

        // A restored connection clears only the connection-error block.
        License.getInstance().markBlocked("endDate");
        step(restarted, "resetConnErrCount");
        assertFalse(blocked("connErrCnt"));
        assertTrue(blocked("endDate"));
    }
}
