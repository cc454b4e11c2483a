/*
 * Holds a process-wide keyed cache in which every entry records when it was stored, and each read
 * passes its own maximum age, getting null once the entry is older. Two loaders are built on it:
 * the local config, refreshed after 5 seconds, and the GUI language list, refreshed after a day.
 * put and get are synchronized on the instance, but the loaders are not, so two threads that both
 * miss may each load the data and put it. Creating the cache also configures log4j from the
 * properties file, with the rolling file path set to the application log file.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import nxd.data.ConfigData;
import app.file.DateUtil;
import app.file.FileUtil;
import app.file.StringUtil;
import admin.Paths;

import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Universal Cache
// key based cache
public class UnivCache {

    /**
     * Created lazily by getInstance; the constructor is still public, so other instances can be
     * made outside it.
     */
    private static UnivCache instance = null;

    protected Logger log = null;
    private Map<String, UnivData> cache = null;

    /**
     * Fixed map keys for the two cached entries; they only need to differ from each other.
     */
    private final String configKey = "x873-ee99-3782-z3478";
    private final String guiLangKey = "x873-ee99-3782-z2639";
    /**
     * Once the map holds more than this many entries, the next put empties it; only two keys are
     * ever put here, so that limit is not reached through this class alone.
     */
    private final int maxEntries = 10000;


    public UnivCache()
    {
        // log4j is configured globally on each construction, and the appender file path in the
        // loaded properties is replaced before it is applied.
        Properties props = FileUtil.loadProperties(Paths.log4jFile);
        props.setProperty("log4j.appender.rollingfile.File", Paths.nxLogFile); 
        PropertyConfigurator.configure(props);
        this.log = LoggerFactory.getLogger(this.getClass());
        this.cache = new HashMap<>();
    }

    /**
     * Synchronizing the check and the creation makes simultaneous first calls share a single
     * instance.
     */
    public static synchronized UnivCache getInstance() 
    {
        if (instance == null) {
            instance = new UnivCache();
        }
        return instance;
    }

    synchronized private void put(String keyword, Object data) 
    {
        if (cache.size() > maxEntries)
            cache.clear();

        UnivData e = new UnivData(keyword, data);
        cache.put(keyword, e);
    }

    /**
     * A missing or stale entry both give null; a stale one stays in the map until the next put
     * with its key replaces it. With an entry stored at time 100 and sec 5, a read at 105 returns
     * the data and one at 106 returns null.
     */
    synchronized private Object get(String keyword, int sec) {
        UnivData e = cache.get(keyword);
        if (e != null) {
            int ts = DateUtil.now();
            int elapsed = ts - e.timestamp;
            if (elapsed <= sec) {
                return e.data;
            }
        }
        return null;
    }

    public ConfigData selectConfigLocal()
    {
        // The config is reloaded at most once per 5-second window, and every caller within that
        // window receives the same ConfigData object.
        Object obj = get(configKey, 5);
        if (obj != null)
            return (ConfigData)obj;

        ConfigData data = new ConfigDao().selectOneLocal();
        put(configKey, data);
        log.debug("UnivCache.selectConfigLocal, New config data has been loaded.");
        return data;
    }

    // return GUI language list (GUI language code, GUI language name)
    // this list has each language directory
    public List<String[]> getGuiLangList()
    {
        // 24*60*60 = 86400, so the language list is rebuilt at most once a day.
        Object obj = get(guiLangKey, 24*60*60);
        if (obj != null) {
            return (List<String[]>)obj;
        }

        List<String[]> langlist = new ArrayList<>();

        Map<String, String> langMap = new HashMap<>();
        String[] lines = FileUtil.readLines(Paths.langCodeFile, "UTF-8");
        for (String line : lines) {
            // Each line is expected as "code -> name"; a line without "->" is skipped and any
            // parts after the second are ignored; codes are upper-cased so directory names of
            // either case match.
            String[] toks = line.split("->");
            if (toks.length >= 2) {
                StringUtil.trimAll(toks);
                langMap.put(toks[0].toUpperCase(), toks[1]); // langcode, language name
            }
        }

        // A language is listed only when a subdirectory exists for it and the code file gives it a
        // non-empty name, so a directory missing from the file, or a file entry without a
        // directory, is left out.
        List<String> dirlist = FileUtil.listEntries(Paths.langDir);
        for (String dir : dirlist) {
            String dirPath = Paths.langDir + "/" + dir;
            boolean isDirectory = FileUtil.isDirectoryPath(dirPath);
            if (isDirectory) {
                String langcode = dir.toUpperCase();
                String langname = langMap.get(langcode);
                if (StringUtil.isNotEmpty(langname)) {
                    String[] langitem = new String[] {langcode, langname};
                    langlist.add(langitem);
                }
            }
        }

        // Sorting by the upper-cased code gives a stable alphabetical order whatever order the
        // directory listing returned.
        langlist.sort((s1, s2)-> s1[0].compareTo(s2[0]) );

        put(guiLangKey, langlist);
        log.info("UnivCache.getGuiLangList, New GUI language list has been loaded.");
        return langlist;
    }

    /**
     * The timestamp is taken at construction, so an entry's age counts from the put that created
     * it.
     */
    private static class UnivData {
        public String kw = "";
        public Object data = null;
        public int timestamp = 0;

        public UnivData(String kw, Object data) {
            this.kw = kw;
            this.data = data;
            this.timestamp = DateUtil.now();
        }
    }
}
