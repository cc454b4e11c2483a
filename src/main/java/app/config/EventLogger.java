/*
 * Suppresses repeated log messages. A lazily created singleton remembers each key combination it
 * has seen. It writes a warn or info line only the first time that combination arrives, and
 * clearRecent empties that memory.
 */
package app.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventLogger {

    private static EventLogger instance = null;
    private Logger logger = null;
    private Map<String, String> recentKeys = null;

    private EventLogger() {
        this.logger = LoggerFactory.getLogger(getClass());
        this.recentKeys = new ConcurrentHashMap<>();
    }

    public static EventLogger getInstance() {
        if (instance == null) {
            instance = new EventLogger();
        }
        return instance;
    }

    public void clearRecent() {
        this.recentKeys.clear();
    }

    /**
     * Joins the keys with a trailing underscore after each, so {"a","b"} becomes "a_b_". The first
     * sighting stores the key and returns false, and later calls return true until clearRecent
     * runs.
     */
    private boolean isDuplicate(String[] args) {
        StringBuilder sb = new StringBuilder();
        for (String arg : args) {
            sb.append(arg).append("_");
        }
        String key = sb.toString();
        if (this.recentKeys.containsKey(key)) {
            return true;
        }
        this.recentKeys.put(key, "");
        return false;
    }

    public void warnReduced(String[] keys, String template) {
        // An empty key array is never logged. The template is passed as the single placeholder
        // argument, so it is printed as given.
        if (keys.length == 0 || isDuplicate(keys)) {
            return;
        }
        this.logger.warn("ReducedLog > {}", template);
    }

    public void infoReduced(String[] keys, String template) {
        if (keys.length == 0 || isDuplicate(keys)) {
            return;
        }
        this.logger.info("ReducedLog > {}", template);
    }
}
