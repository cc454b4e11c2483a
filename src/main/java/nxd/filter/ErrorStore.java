package nxd.filter;

import java.util.LinkedHashMap;
import java.util.Map;

import app.file.DateUtil;

/**
 * The latest block record per client IP and domain, for the block page and the agents' /IBR
 * and /E lookups.
 */
public class ErrorStore {

    private static ErrorStore instance = null;

    private static final int MAX_RECORDS = 10000;

    /**
     * Access order (true) plus removeEldestEntry make this an LRU. Past 10000 entries, the least
     * recently stored or found record is dropped.
     */
    private final Map<String, ErrorRecord> records = new LinkedHashMap<String, ErrorRecord>(1024, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, ErrorRecord> eldest) {
            return size() > MAX_RECORDS;
        }
    };

    private ErrorStore() {
    }

    public static synchronized ErrorStore getInstance() {
        if (instance == null) {
            instance = new ErrorStore();
        }
        return instance;
    }

    public synchronized void add(ErrorRecord record) {
        // One record per client IP and domain. A newer block replaces the older one.
        records.put(record.cltIp + "|" + record.domain, record);
    }

    /**
     * Stores the block reason of a blocked request and returns the record.
     */
    public ErrorRecord add(Session session) {
        ErrorRecord r = new ErrorRecord();
        r.timestamp = DateUtil.now();
        r.cltIp = session.cltIp;
        r.domain = session.domain;
        r.reason = session.reasonText;
        r.user = session.getUname();
        r.policy = session.policy == null ? "" : session.policy.policyName;
        r.group = session.getGrpLine();
        r.category = session.catnameLine;
        add(r);
        return r;
    }

    /**
     * Synchronized even though it only reads, because get() on an access-ordered map reorders it.
     */
    public synchronized ErrorRecord find(String ip, String domain) {
        return records.get(ip + "|" + domain);
    }
}
