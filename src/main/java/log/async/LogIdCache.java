/*
 * Maps text values to integer ids stored in a table named log_ plus the log name, with a
 * concurrent in-memory map in front of the database. The constructor may preload rows; idFor then
 * answers from the map, or looks the text up, inserts it when absent, and caches the id it reads
 * back.
 */
package log.async;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import admin.DbManager;
import app.file.Database;
import app.file.DbQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class LogIdCache {


    private Logger logger = null;
    private DbManager dbManager = null;
    private String logName = null;
    private Map< String, Integer > idCache = null;


    public LogIdCache(String logName, boolean isLogFlow) {
        logger = LoggerFactory.getLogger(this.getClass());
        dbManager = DbManager.getInstance();

        this.logName = logName;
        this.idCache = new ConcurrentHashMap< String, Integer >();

        // When isLogFlow is true the cache starts empty, so every first lookup of a text goes to
        // the database.
        if (isLogFlow) {
            // nothing is preloaded
        }
        else {
            logger.info("LCLC, Loading data from log_{}.", logName);

            // Only the first 100000 rows by id are preloaded; later rows are fetched on demand by
            // idFor. The text column has the same name as the log.
            String sql = "select * from log_" + logName + " order by id limit 100000";
            try (Database db = dbManager.getTrafficDb()) {

                try (DbQuery rs = db.query(sql)) {
                    while(rs.next()) {
                        String text = rs.getString(logName);
                        int id = rs.getInt("id");
                        // If a text appears in several rows, rows come in id order, so the highest
                        // id wins.
                        idCache.put(text, id);
                    }
                }
            }
        }
    }


    public int idFor(String text) {
        int id = 0;
        // Null text yields 0 and is never cached.
        if (text == null) {
            return id;
        }
        Integer cachedId = idCache.get(text);
        if (cachedId != null) {
            return cachedId;
        }
        try (Database db = dbManager.getTrafficDb()) {

            String sql = String.format("select id from log_%s where %s = ? limit 1", logName, logName);
            id = db.queryInt(sql, new Object[] {text});
            // A result of 0 is taken as "not found", so the text is inserted and then read again
            // to get the id the database assigned.
            if (id == 0) {
                sql = String.format("insert into log_%s(%s) values(?)", logName, logName);
                db.update(sql, new Object[] {text});

                sql = String.format("select id from log_%s where %s = ? limit 1", logName, logName);
                id = db.queryInt(sql, new Object[] {text});
            }
        }
        // Caching after the database round lets later calls for the same text skip the queries.
        idCache.put(text, id);
        return id;
    }
}
