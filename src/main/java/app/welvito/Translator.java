package app.welvito;

import java.util.HashMap;
import java.util.Map;

import admin.DbManager;
import admin.Paths;
import app.file.Database;
import app.file.FileUtil;
import app.file.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Translates GUI strings with the language pack of config.gui_lang. A pack is the directory
 * langDir/<CODE> whose files hold "text -> translation" lines. Unknown strings come back as
 * they are.
 */
public class Translator {

	private static Translator instance = null;
	private Logger logger = null;
	private volatile Map<String, String> words = new HashMap<>();
	private String lang = "";
	private long loadTime = 0;

	private Translator() {
		logger = LoggerFactory.getLogger(getClass());
	}

	public static synchronized Translator getInstance() {
		if (instance == null) {
			instance = new Translator();
		}
		return instance;
	}

	// The language setting is rechecked once a minute.
	private synchronized void checkLanguage() {
		// loadTime starts at 0, so the first call always loads; calls within 60 s of the last
		// check keep the current map.
		if (System.currentTimeMillis() - loadTime < 60000) {
			return;
		}
		// Stamped before the query, so a failing config query is tried again only after a minute,
		// not on every translate call.
		loadTime = System.currentTimeMillis();
		String code;
		try (Database db = DbManager.getInstance().getConfigSession()) {
			code = StringUtil.nullToEmpty(db.queryString("select gui_lang from config")).trim().toLowerCase();
		}
		// lang starts as "", so an empty setting on the first check loads nothing and every string
		// comes back as it is.
		if (code.equals(lang)) {
			return;
		}
		lang = code;
		Map<String, String> map = new HashMap<>();
		String dir = Paths.langDir + "/" + code.toUpperCase();
		if (StringUtil.isNotEmpty(code) && FileUtil.isDirectoryPath(dir)) {
			for (String file : FileUtil.listFilePaths(dir)) {
				for (String line : FileUtil.readLines(file, "UTF-8")) {
					// Only the first "->" splits, so a translation may itself contain "->"; lines
					// without it are skipped, and a later line for the same text wins.
					String[] toks = line.split("->", 2);
					if (toks.length == 2) {
						map.put(toks[0].trim(), toks[1].trim());
					}
				}
			}
		}
		// The map is built aside and published by one volatile write, so translate never sees a
		// half-filled map.
		words = map;
		logger.info("TRcL, Language = {}, {} strings.", code, map.size());
	}

	public String translate(String text) {
		checkLanguage();
		String out = words.get(text);
		return out == null ? text : out;
	}
}
