package log.async;

import admin.DbManager;
import app.file.Database;
import app.file.DateUtil;
import app.file.LibNet;
import app.policy.UserRecord;
import app.welvito.DomainStore;
import app.welvito.NodeInfo;
import nettrack.net.netflow.Flow;
import nxd.filter.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gathers the log records LogWriter hands on into a LogBatch and writes it out to the traffic
 * database once a minute (and when the server shuts down): table log (every request, counted
 * per keyword), block (blocked requests), signal (agent signals) and request_count_1m/5m/1h/1d.
 */
public class DbWriter extends Thread {

    private static DbWriter instance = null;

    /**
     * 12 characters; the bucket offsets in flush rely on this layout.
     */
    private static final String MINUTE = "yyyyMMddHHmm";

    private Logger logger = null;
    private StatsSettings settings = null;
    private LogBatch batch = null;
    private String batchMinute = null;

    private DbWriter() {
        setName("DbWriter");
        setDaemon(true);
        logger = LoggerFactory.getLogger(getClass());
        settings = StatsSettings.getInstance();
        batch = new LogBatch(settings);
        batchMinute = DateUtil.formatNow(MINUTE);
    }

    public static synchronized DbWriter getInstance() {
        if (instance == null) {
            instance = new DbWriter();
        }
        return instance;
    }

    private LogData toLogData(Session session) {
        settings.loadIdCaches();
        return new LogData(settings, session);
    }

    private LogData toLogData(String line) {
        settings.loadIdCaches();
        return new LogData(settings, line);
    }

    private void addEntry(LogData data) {
        batch.addEntry(data);
        // Response records are logged but not counted, so each request adds data.cnt to the
        // request count once, and to the block count too when blocked.
        if (!data.responseFlag) {
            String minute = DateUtil.formatNow(MINUTE);
            // Counters take the current minute, which may differ from batchMinute when the batch
            // is written late.
            batch.mergeCounter(new StatKey(minute, false, data.cnt));
            if (data.blockFlag) batch.mergeCounter(new StatKey(minute, true, data.cnt));
        }
    }

    public void insertRecord(Session session) {
        addEntry(toLogData(session));
    }

    /** A record line from a slave node (Session.getKey()). */
    public void insertKey(String line) {
        LogData data = toLogData(line);
        // A slave line with an empty keyword is dropped.
        if (!data.keyword.isEmpty()) addEntry(data);
    }

    public void signalRecord(Session session) {
        batch.addPending(toLogData(session));
    }

    /** A signal line from a slave node. */
    public void writeKey(String line) {
        LogData data = toLogData(line);
        if (!data.keyword.isEmpty()) batch.addPending(data);
    }

    /** Adds the record and writes the batch out at once, on the caller's thread. */
    public void writeRecordNow(Session session) {
        insertRecord(session);
        flush();
    }

    /** The session when a signal of its keyword is waiting to be written, else null. */
    public Session fetchRecord(Session session) {
        LogData data = toLogData(session);
        synchronized (batch) {
            return batch.pendingEntries.containsKey(data.keyword) ? session : null;
        }
    }

    /**
     * One NetFlow record into table netflow; the client is the private side of the flow. Its
     * bytes count for the user's data cap.
     */
    public void logFlow(Flow flow) {
        // The source is the client when it is private; otherwise the destination is taken, whether
        // private or not.
        String cltIp = LibNet.isPrivateIp(flow.getSrcAddr()) ? flow.getSrcAddr() : flow.getDstAddr();
        UserRecord user = DomainStore.getInstance().findUserByIp(cltIp);
        String uname = user == null ? "" : user.username;

        try (Database db = DbManager.getInstance().getTrafficDb()) {
            db.update("insert into netflow(ctime, clt_ip, user, src_ip, dst_ip, src_port, dst_port, protocol, size) values(?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    new Object[] {DateUtil.formatNow(MINUTE), cltIp, uname, LibNet.ipToLong(flow.getSrcAddr()),
                            LibNet.ipToLong(flow.getDstAddr()), flow.getSrcPort(), flow.getDstPort(), flow.getProtocol(), flow.getBytes()});
        }
        // Bytes are added only for an IP that maps to a user, and only after the insert succeeded.
        if (!uname.isEmpty()) NodeInfo.getInstance().addBytes(uname, flow.getBytes());
    }

    private void insertRow(Database db, String table, String ctime, LogData d) {
        db.update("insert into " + table + "(ctime, block_flag, reason_id, type, cnt, domain_id, clt_ip_id, user_id, policy_id, category_id, first_catid, grp_id, detail_id) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[] {ctime, d.blockFlag ? 1 : 0, d.reasonId, d.type, d.cnt, d.domainId, d.cltIpId, d.userId,
                        d.policyId, d.categoryId, d.firstCatid, d.grpId, d.detailId});
    }

    private void addCount(Database db, String table, String ctime, StatKey key) {
        // A zero row is created first, so the update below always has a row to add to; flush is
        // synchronized, so this check and insert do not race within this writer.
        if (db.queryInt("select count(*) from " + table + " where ctime = ?", new Object[] {ctime}) == 0) {
            db.update("insert into " + table + "(ctime, req_cnt, block_cnt) values(?, 0, 0)", new Object[] {ctime});
        }
        String column = key.blocked ? "block_cnt" : "req_cnt";
        db.update("update " + table + " set " + column + " = " + column + " + ? where ctime = ?", new Object[] {key.count, ctime});
    }

    /**
     * Writes out what the batch holds. Log, block and signal rows carry the minute the batch
     * was started in; each counter carries its own minute.
     */
    public synchronized void flush() {
        // The minute is swapped before writing, so records added during the write carry the next
        // minute.
        String ctime = batchMinute;
        batchMinute = DateUtil.formatNow(MINUTE);

        try (Database db = DbManager.getInstance().getTrafficDb()) {
            for (LogData d : batch.drainKeywordEntries()) insertRow(db, "log", ctime, d);
            for (LogData d : batch.drainEntryList()) insertRow(db, "block", ctime, d);
            for (LogData d : batch.drainPendingEntries()) {
                db.update("insert into signal(ctime, domain_id, clt_ip_id, user_id) values(?, ?, ?, ?)",
                        new Object[] {ctime, d.domainId, d.cltIpId, d.userId});
            }
            for (StatKey k : batch.drainCounters()) {
                String m = k.ctime;
                addCount(db, "request_count_1m", m, k);
                // 5-minute bucket: minute 37 gives 37 / 5 * 5 = 35, so "yyyyMMddHH37" counts under
                // "yyyyMMddHH35".
                addCount(db, "request_count_5m", m.substring(0, 10) + String.format("%02d", Integer.parseInt(m.substring(10)) / 5 * 5), k);
                // The hour bucket ends in "00"; the day bucket keeps only the first 8 characters,
                // yyyyMMdd.
                addCount(db, "request_count_1h", m.substring(0, 10) + "00", k);
                addCount(db, "request_count_1d", m.substring(0, 8), k);
            }
        }
        batch.resetCounters();
        batch.clearKeys();
    }

    /** Writes out the batch when its minute has ended, so that minute's rows can be read. */
    public synchronized void flushEndedMinute() {
        // Within about a second of the minute changing, the ended minute is written.
        if (!batchMinute.equals(DateUtil.formatNow(MINUTE))) flush();
    }

    @Override
    public void run() {
        while (true) {
            try {
                Thread.sleep(1000);
                // While shutting down, the batch is written every second, not only when its minute
                // has ended.
                if (settings.shuttingDown) flush();
                else flushEndedMinute();
            } catch (InterruptedException ex) {
                return;
            } catch (Exception ex) {
                logger.error("DbWriter.run, {}", ex.toString());
            }
        }
    }
}
