/*
 * Keeps DNS answers in an access-ordered in-memory map keyed by lower-cased domain and query type,
 * optionally backed by a resp_cache table in the pstcache database. get looks in memory first and
 * falls back to that table, copying a row it finds there into memory, then gives the stored
 * message the request's ID. put works out a TTL, stores the answer's wire form in memory and
 * queues it for the table. The run loop drops expired memory entries every ten seconds and writes
 * the queue out. The map and the queue are both guarded by this object's monitor.
 */
package dns.resolver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import admin.DbManager;
import app.file.Database;
import app.file.DbQuery;
import nxd.filter.PacketDispatcher;
import nxd.filter.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.Message;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;

/**
 * The DNS answer cache: in memory (DnsSetup.respCacheSize entries) and, when
 * DnsSetup.usePersistentCache is on, in the pstcache database, so answers outlive a restart.
 * The thread drops expired entries and writes new ones to the persistent cache.
 */
public class AnswerCache extends Thread {

    /** Line break inside a one-line reply to the admin client (NxAdmin puts the breaks back). */
    public static final String NEWLINE_MARKER = "#NL#";

    private static AnswerCache instance = null;

    private Logger logger = null;
    private DnsSetup settings = null;
    private PacketDispatcher dispatcher = null;

    /**
     * Access order makes each get count as a use, so a get changes the map too; LinkedHashMap is
     * not thread-safe, so every access holds the lock.
     */
    private final Map<String, CachedAnswer> memoryCache;
    /**
     * Answers put since the last writePersistent pass; only filled while usePersistentCache is on.
     */
    private final List<CachedAnswer> pendingWrites = new ArrayList<>();

    private static class CachedAnswer {
        String domain;
        int type;
        /**
         * The whole upstream message in wire format; expireAt is absolute epoch milliseconds.
         */
        byte[] wire;
        long expireAt;
    }

    private AnswerCache() {
        setName("AnswerCache");
        setDaemon(true);
        logger = LoggerFactory.getLogger(getClass());
        settings = DnsSetup.getInstance();
        memoryCache = new LinkedHashMap<String, CachedAnswer>(1024, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CachedAnswer> eldest) {
                // Checked after each insert: with respCacheSize 1000, the 1001st entry evicts the
                // least recently used one.
                return size() > settings.respCacheSize;
            }
        };
    }

    public static synchronized AnswerCache getInstance() {
        if (instance == null) {
            instance = new AnswerCache();
        }
        return instance;
    }

    public void setDispatcher(PacketDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    /**
     * For example "Example.COM" with type 1 gives "example.com,1"; the comma lets clearMemoryCache
     * match one domain without matching a longer name such as "example.com.au".
     */
    private static String keyOf(String domain, int type) {
        return domain.toLowerCase() + "," + type;
    }

    /**
     * A cached answer for the session's question, with the request's ID; null on a miss.
     */
    public Message get(Session session) {
        String key = keyOf(session.domain, session.queryType);
        CachedAnswer a;
        synchronized (this) {
            a = memoryCache.get(key);
        }
        // The table is read only on a memory miss.
        if (a == null && settings.usePersistentCache) {
            a = readPersistent(session.domain, session.queryType);
            if (a != null) {
                synchronized (this) {
                    // Copied into memory even when already expired; the check below skips it and
                    // removeExpired later drops it.
                    memoryCache.put(key, a);
                }
            }
        }
        // Expired entries are not removed here, only ignored.
        if (a == null || a.expireAt < System.currentTimeMillis()) return null;
        try {
            Message m = new Message(a.wire);
            // The cached message keeps the ID of the request that fetched it, so the current
            // request's ID is set instead.
            m.getHeader().setID(session.request.getHeader().getID());
            return m;
        } catch (Exception ex) {
            logger.error("AnswerCache.get, {}", ex.toString());
            return null;
        }
    }

    /**
     * Caches an upstream answer for its lowest TTL. Answers without records are cached only as
     * NXDOMAIN with DnsSetup.useNegativeCache (for the TTL of the authority section).
     */
    public void put(Session session, Message m) {
        int ttl;
        // A NOERROR reply with answers lives as long as its shortest answer TTL.
        if (m.getRcode() == Rcode.NOERROR && MessageUtil.hasAnswers(m)) {
            ttl = MessageUtil.getMinTtl(m.getSectionArray(Section.ANSWER));
        } else if (m.getRcode() == Rcode.NXDOMAIN && settings.useNegativeCache) {
            ttl = MessageUtil.getMinTtl(m.getSectionArray(Section.AUTHORITY));
        } else {
            return;
        }
        // minCacheTtl is a floor: a TTL of 5 with a minimum of 30 gives 30 seconds; if the result
        // is still zero or less, nothing is cached.
        ttl = Math.max(ttl, settings.minCacheTtl);
        if (ttl <= 0) return;

        CachedAnswer a = new CachedAnswer();
        a.domain = session.domain.toLowerCase();
        a.type = session.queryType;
        a.wire = m.toWire();
        // 1000L keeps the multiplication in long arithmetic.
        a.expireAt = System.currentTimeMillis() + ttl * 1000L;
        synchronized (this) {
            memoryCache.put(keyOf(a.domain, a.type), a);
            if (settings.usePersistentCache) pendingWrites.add(a);
        }
    }

    /**
     * Drops the in-memory entry for key and type (every type when type is 0), or the whole
     * in-memory cache when key is empty.
     */
    public synchronized boolean clearMemoryCache(String key, int type) {
        if (key == null || key.isEmpty()) {
            memoryCache.clear();
            return true;
        }
        if (type != 0) return memoryCache.remove(keyOf(key, type)) != null;

        // Type 0 removes every key beginning with the lower-cased domain and a comma, that is, all
        // types of that domain.
        boolean found = memoryCache.keySet().removeIf(k -> k.startsWith(key.toLowerCase() + ","));
        return found;
    }

    /**
     * Clears the persistent cache entry for key and type (every type when type is 0), or the
     * whole persistent cache when key is empty.
     */
    public boolean clearPersistentCache(String key, int type) {
        synchronized (this) {
            // The whole queue is emptied whatever the key, so queued answers are not written back
            // after the delete.
            pendingWrites.clear();
        }
        try (Database db = openPersistent()) {
            if (key == null || key.isEmpty()) return db.update("delete from resp_cache");
            if (type == 0) return db.update("delete from resp_cache where domain = ?", new Object[] {key.toLowerCase()});
            return db.update("delete from resp_cache where domain = ? and type = ?", new Object[] {key.toLowerCase(), type});
        }
    }

    /**
     * The cached records for key and type as one line, NEWLINE_MARKER between the records.
     */
    public String showCache(String key, int type) {
        Message m;
        synchronized (this) {
            // Only memory is read here, and expiry is not checked; the lookup also counts as a use
            // for eviction order.
            CachedAnswer a = memoryCache.get(keyOf(key, type));
            if (a == null) return "/NOTFOUND";
            try {
                m = new Message(a.wire);
            } catch (Exception ex) {
                return "/ERR";
            }
        }
        // The text is built outside the lock.
        return MessageUtil.recordsToText(m.getSectionArray(Section.ANSWER)).replace("\n", NEWLINE_MARKER);
    }

    public synchronized String cacheStatus() {
        return String.format("cache = %d, pending = %d, requestQueue = %d", memoryCache.size(), pendingWrites.size(),
                dispatcher == null ? 0 : dispatcher.size());
    }

    private Database openPersistent() {
        Database db = DbManager.getNamedDatabase("pstcache");
        // The table is created on first use; its primary key (domain, type) is the key the merge
        // in writePersistent upserts on.
        db.update("create table if not exists resp_cache(domain varchar(255), type int, expire_at bigint, data varbinary(65535), primary key(domain, type))");
        return db;
    }

    private CachedAnswer readPersistent(String domain, int type) {
        try (Database db = openPersistent();
             DbQuery rs = db.query("select expire_at, data from resp_cache where domain = ? and type = ?", new Object[] {domain.toLowerCase(), type})) {
            if (!rs.next()) return null;
            CachedAnswer a = new CachedAnswer();
            a.domain = domain.toLowerCase();
            a.type = type;
            // No expiry check here; get compares expireAt itself.
            a.expireAt = rs.getLong("expire_at");
            a.wire = (byte[]) rs.getObject("data");
            return a;
        } catch (Exception ex) {
            logger.error("AnswerCache.readPersistent, {}", ex.toString());
            return null;
        }
    }

    private void writePersistent() {
        List<CachedAnswer> list;
        synchronized (this) {
            if (pendingWrites.isEmpty()) return;
            // The queue is copied and cleared under the lock so the database writes run without it
            // and put can keep queuing.
            list = new ArrayList<>(pendingWrites);
            pendingWrites.clear();
        }
        try (Database db = openPersistent()) {
            for (CachedAnswer a : list) {
                // A newer answer for the same domain and type replaces the stored row.
                db.update("merge into resp_cache(domain, type, expire_at, data) key(domain, type) values(?, ?, ?, ?)",
                        new Object[] {a.domain, a.type, a.expireAt, a.wire});
            }
            // Expired rows are purged only on passes that had something to write, because the
            // method returns early on an empty queue.
            db.update("delete from resp_cache where expire_at < ?", new Object[] {System.currentTimeMillis()});
        }
    }

    private synchronized void removeExpired() {
        long now = System.currentTimeMillis();
        Iterator<CachedAnswer> it = memoryCache.values().iterator();
        while (it.hasNext()) {
            // Removal through the values iterator also removes the key.
            if (it.next().expireAt < now) it.remove();
        }
    }

    @Override
    public void run() {
        while (true) {
            try {
                // Each pass sleeps ten seconds first; an interrupt ends the thread, while other
                // exceptions are logged and the loop goes on.
                Thread.sleep(10000);
                removeExpired();
                if (settings.usePersistentCache) writePersistent();
            } catch (InterruptedException ex) {
                return;
            } catch (Exception ex) {
                logger.error("AnswerCache.run, {}", ex.toString());
            }
        }
    }
}
