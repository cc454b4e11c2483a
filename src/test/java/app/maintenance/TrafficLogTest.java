/*
 * Covers the traffic database from both ends: requests are written through LogWriter and DbWriter,
 * read back through RequestDao, and removed by the daily HandyManThread step and by DbCleaner.
 * Setup points nxd.home at a temporary directory and creates the config and traffic databases
 * once; all tests share them, so the second test deletes its log rows when it is done.
 */
package app.maintenance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

import admin.AppConfig;
import admin.DbManager;
import admin.DbSchema;
import admin.Paths;
import app.file.Database;
import app.file.DateUtil;
import log.async.DbWriter;
import log.async.LogWriter;
import nxd.dao.RequestDao;
import nxd.data.RequestData;
import nxd.filter.Session;

/**
 * The traffic log read back by the report DAO, and the clean-up of old traffic rows.
 */
public class TrafficLogTest {

    @BeforeClass
    public static void setUp() throws Exception {
        File home = Files.createTempDirectory("nxd-traffic").toFile();
        System.setProperty("nxd.home", home.getPath());
        Paths.ensureConfigFiles();
        org.slf4j.Logger log = LoggerFactory.getLogger(TrafficLogTest.class);
        assertTrue(DbSchema.createConfigDb(log) && DbSchema.createTrafficDb(log));
    }

    @Test
    public void blockedRequestIsListedWithUserDomainAndReason() throws Exception {
        Session s = new Session();
        s.blockFlag = true;
        s.domain = "www.blocked.example.test";
        s.cltIp = "10.0.0.5";
        s.uname = "alice";
        s.reasonId = 3;
        s.queryType = 1;
        s.catnameLine = "Adult";
        LogWriter.getInstance().start();
        LogWriter.getInstance().enqueueRecord(s);
        // LogWriter hands the record to DbWriter, which writes its batch once a minute; flush at once.
        for (int i = 0; i < 50 && new RequestDao().selectList().isEmpty(); i++) {
            Thread.sleep(100);
            DbWriter.getInstance().flush();
        }

        // The same single row must come back both with and without the blocked-only filter, each
        // time narrowed to the one user.
        for (boolean blockedOnly : new boolean[] {true, false}) {
            RequestDao dao = new RequestDao();
            dao.blockFlag = blockedOnly;
            dao.user = "alice";
            List<RequestData> rows = dao.selectList();
            assertEquals(1, rows.size());
            RequestData row = rows.get(0);
            assertEquals("www.blocked.example.test", row.domain);
            assertEquals("10.0.0.5", row.cltIp);
            assertEquals(1, row.blockFlag);
            assertEquals("Blocked by category", row.getReason());
        }
    }

    @Test
    public void requestLoggedAfterTheServersDailyCleanUpKeepsItsDomain() throws Exception {
        Session s = new Session();
        s.domain = "daily.example.test";
        s.cltIp = "10.0.0.6";
        s.queryType = 1;
        DbWriter.getInstance().writeRecordNow(s);
        // Moves the row 60 days back (60 * 86400 = 5,184,000 seconds), in the yyyyMMddHHmm form
        // that ctime holds, so the clean-up step treats it as old.
        try (Database db = DbManager.getInstance().getTrafficDb()) {
            db.update("update log set ctime = ? where domain_id = (select id from log_domain where domain = ?)",
                    DateUtil.nowPlusSeconds("yyyyMMddHHmm", -60 * 86400), s.domain);
        }
        // The step is invoked by reflection with a null target, which works only because the
        // method is static.
        Method step = Class.forName("admin.HandyManThread").getDeclaredMethod("deleteOldTrafficRows");
        step.setAccessible(true);
        step.invoke(null);

        // A second write made after the clean-up must still be listed under its domain name, even
        // though the older row was removed.
        DbWriter.getInstance().writeRecordNow(s);
        RequestDao dao = new RequestDao();
        dao.cltIp = s.cltIp;
        assertEquals("daily.example.test", dao.selectList().get(0).domain);
        try (Database db = DbManager.getInstance().getTrafficDb()) {
            db.update("delete from log");
        }
    }

    @Test
    public void dbCleanerRemovesRowsPastRetentionOnly() throws Exception {
        // With a 5-day retention, rows dated 6 days back fall outside it and rows dated 4 days
        // back stay.
        AppConfig.getInstance().retentionDays = 5;
        String old = DateUtil.nowPlusSeconds("yyyyMMddHHmm", -6 * 86400);
        String recent = DateUtil.nowPlusSeconds("yyyyMMddHHmm", -4 * 86400);
        try (Database db = DbManager.getInstance().getTrafficDb()) {
            db.update("insert into log_domain(id, domain) values(901, 'old.test'), (902, 'recent.test'), (903, 'signal.test')");
            for (String table : new String[] {"log", "block"}) {
                db.update("insert into " + table + "(ctime, domain_id) values(?, 901), (?, 902)", old, recent);
            }
            db.update("insert into signal(ctime, domain_id) values(?, 903)", recent);
            // request_count_1d keys its rows by day, so only the first 8 characters (yyyyMMdd) of
            // each timestamp are stored.
            db.update("insert into request_count_1d(ctime, req_cnt, block_cnt) values(?, 7, 1), (?, 9, 2)", old.substring(0, 8), recent.substring(0, 8));

            DbCleaner cleaner = new DbCleaner(false);
            // Old rows are deleted before orphans are looked for, so domain 901, whose last rows
            // go in the first step, is gone after the second.
            cleaner.deleteOldTrafficData(db);
            cleaner.deleteOrphanedTrafficData(db);

            assertEquals(0, db.queryInt("select count(*) from block where domain_id = 901"));
            assertEquals(1, db.queryInt("select count(*) from block where domain_id = 902"));
            assertEquals(1, db.queryInt("select count(*) from log where domain_id in (901, 902)"));
            // A sum of 9 shows that the old day's 7 was deleted and the recent day's 9 was kept.
            assertEquals(9, db.queryInt("select sum(req_cnt) from request_count_1d where ctime <= ?", recent.substring(0, 8)));
            assertEquals(0, db.queryInt("select count(*) from log_domain where id = 901"));
            // Domain 903 is referenced only from signal and still survives, so signal rows count
            // as references.
            assertEquals(2, db.queryInt("select count(*) from log_domain where id in (902, 903)"));
        }
    }
}
