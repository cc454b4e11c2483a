/*
 * Accumulates one batch of DNS log entries and statistics counters between flushes. addEntry folds
 * entries that share a keyword into one record, adds to the totals and records which domains,
 * users and client IPs were seen. Separate maps hold pending entries and keyed counters. A
 * consumer takes each collection with its drain method, which returns a copy and empties the
 * source. Every method besides the constructor is synchronized on the batch, so callers on
 * different threads see whole updates.
 */
package log.async;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xbill.DNS.Type;

class LogBatch {

    final StatsSettings settings;
    /**
     * Holds one representative LogData per keyword, and later entries with the same keyword add
     * their cnt to it.
     */
    public Map<String, LogData> keywordEntries = null;
    public Map<String, LogData> pendingEntries = null;
    /**
     * Maps a StatKey to itself, so a lookup with an equal key returns the stored instance whose
     * count gets added to.
     */
    public Map<StatKey, StatKey> keyedCounters = null;
    public List<LogData> entryList = null;
    /**
     * These three maps are used as sets: values are null and only the keys matter. Their sizes
     * give the distinct domain, user and client IP counts.
     */
    public Map<String, String> domainKeys = null;
    public Map<String, String> unameKeys = null;
    public Map<String, String> cltIpKeys = null;
    /**
     * blockCount and totalCount cover entries without responseFlag: blockCount grows once per new
     * keyword, totalCount by every entry's cnt. blockFlagCount and blockFlagTotal do the same for
     * blocked entries.
     */
    public int blockCount = 0;
    public int totalCount = 0;
    public int blockFlagCount = 0;
    public int blockFlagTotal = 0;
    public int sessionCount = 0;
    public int sessionSum = 0;
    public int pendingSum = 0;
    public int otherCount = 0;
    public int responseCount = 0;

    public LogBatch(StatsSettings statsSettings) {
        this.settings = statsSettings;
        this.keywordEntries = null;
        this.pendingEntries = null;
        this.keyedCounters = null;
        this.entryList = null;
        this.domainKeys = null;
        this.unameKeys = null;
        this.cltIpKeys = null;
        this.blockCount = 0;
        this.totalCount = 0;
        this.blockFlagCount = 0;
        this.blockFlagTotal = 0;
        this.sessionCount = 0;
        this.sessionSum = 0;
        this.pendingSum = 0;
        this.otherCount = 0;
        this.responseCount = 0;
        // The collections are created here, so a new batch starts empty with every counter at
        // zero.
        this.keywordEntries = new HashMap();
        this.pendingEntries = new HashMap();
        this.keyedCounters = new HashMap();
        this.entryList = new ArrayList();
        this.domainKeys = new HashMap();
        this.unameKeys = new HashMap();
        this.cltIpKeys = new HashMap();
    }

    /**
     * Zeroes only the counters. The maps and the entry list keep their contents until drained or
     * cleared separately.
     */
    public synchronized void resetCounters() {
        this.blockCount = 0;
        this.totalCount = 0;
        this.blockFlagCount = 0;
        this.blockFlagTotal = 0;
        this.sessionCount = 0;
        this.sessionSum = 0;
        this.pendingSum = 0;
        this.otherCount = 0;
        this.responseCount = 0;
    }

    public synchronized void clearKeys() {
        this.domainKeys.clear();
        this.unameKeys.clear();
        this.cltIpKeys.clear();
    }

    /**
     * Copies the values before clearing, so the caller gets a snapshot while later entries fill
     * the now empty map.
     */
    public synchronized List<LogData> drainKeywordEntries() {
        List<LogData> list = new ArrayList(this.keywordEntries.values());
        this.keywordEntries.clear();
        return list;
    }

    public synchronized List<LogData> drainPendingEntries() {
        List<LogData> list = new ArrayList(this.pendingEntries.values());
        this.pendingEntries.clear();
        return list;
    }

    public synchronized List<StatKey> drainCounters() {
        List<StatKey> list = new ArrayList(this.keyedCounters.values());
        this.keyedCounters.clear();
        return list;
    }

    public synchronized List<LogData> drainEntryList() {
        List<LogData> list = new ArrayList(this.entryList);
        this.entryList.clear();
        return list;
    }

    public synchronized void addEntry(LogData value) {
        LogData existing = this.keywordEntries.get(value.keyword);
        // A keyword not yet stored is kept only while logging is enabled and the map is below the
        // configured limit. Once the map is full, new keywords are still counted but not kept, and
        // each repeat of an unstored keyword lands here again and counts as new. Example: limit 2
        // with keywords a, b, c, c and no responseFlag stores a and b and ends with blockCount 4.
        if (existing == null) {
            if (!this.settings.config.isDisabled() && this.keywordEntries.size() < this.settings.config.limit) {
                this.keywordEntries.put(value.keyword, value);
            }
            if (!value.responseFlag) {
                this.blockCount++;
                this.totalCount += value.cnt;
                if (value.type == Type.A) {
                    this.responseCount++;
                }
            }
            if (value.blockFlag) {
                this.blockFlagCount++;
                this.blockFlagTotal += value.cnt;
                // Blocked entries go into entryList once per new keyword, whatever the keyword map
                // limit.
                this.entryList.add(value);
            }
        } else {
            // A repeat adds its cnt to the stored record and to the totals, but not to the
            // per-keyword counts or entryList.
            existing.cnt += value.cnt;
            if (!value.responseFlag) {
                this.totalCount += value.cnt;
            }
            if (value.blockFlag) {
                this.blockFlagTotal += value.cnt;
            }
        }
        // The distinct-key sets are updated for every entry, new or repeated.
        this.domainKeys.put(value.domain, null);
        this.unameKeys.put(value.uname, null);
        this.cltIpKeys.put(value.cltIp, null);
    }

    public synchronized void addPending(LogData value) {
        this.pendingEntries.put(value.keyword, value);
    }

    /**
     * The first instance passed in is stored and its count is changed by later merges of equal
     * keys.
     */
    public synchronized void mergeCounter(StatKey key) {
        StatKey existing = this.keyedCounters.get(key);
        if (existing == null) {
            this.keyedCounters.put(key, key);
        } else {
            existing.count += key.count;
        }
    }

    public synchronized int domainKeyCount() {
        return this.domainKeys.size();
    }

    public synchronized int unameKeyCount() {
        return this.unameKeys.size();
    }

    public synchronized int cltIpKeyCount() {
        return this.cltIpKeys.size();
    }
}
