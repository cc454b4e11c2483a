package log.async;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * What the traffic log writer shares: the id caches of the log_* dictionaries, the keyword
 * limit, and the shutdown flag (DbWriter writes out what it holds when it is set).
 */
public class StatsSettings {

    /**
     * Created lazily under the class lock in getInstance, so there is one instance per class
     * loader.
     */
    private static StatsSettings instance = null;

    /**
     * volatile so a flag set by another thread is seen by the writer without locking.
     */
    public volatile boolean shuttingDown = false;
    public boolean enabled = true;
    final Logger logger = LoggerFactory.getLogger(StatsSettings.class);
    final Limits config = new Limits();

    LogIdCache domainIds = null;
    LogIdCache cltIpIds = null;
    LogIdCache unameIds = null;
    LogIdCache policyIds = null;
    LogIdCache categoryIds = null;
    LogIdCache groupIds = null;
    LogIdCache detailIds = null;

    /**
     * limit = distinct keyword rows one batch keeps; 0 turns the keyword rows off.
     */
    static class Limits {
        int limit = 100000;

        boolean isDisabled() {
            return limit <= 0;
        }
    }

    private StatsSettings() {
    }

    public static synchronized StatsSettings getInstance() {
        if (instance == null) {
            instance = new StatsSettings();
        }
        return instance;
    }

    /**
     * Loads the id caches; they read the traffic database, so this waits until DbWriter starts.
     */
    synchronized void loadIdCaches() {
        // All caches are set together under this lock, so a non-null domainIds means the rest are
        // loaded and a second call does nothing.
        if (domainIds != null) return;
        domainIds = new LogIdCache("domain", false);
        cltIpIds = new LogIdCache("clt_ip", false);
        unameIds = new LogIdCache("user", false);
        policyIds = new LogIdCache("policy", false);
        categoryIds = new LogIdCache("category", false);
        groupIds = new LogIdCache("grp", false);
        detailIds = new LogIdCache("detail", false);
    }
}
