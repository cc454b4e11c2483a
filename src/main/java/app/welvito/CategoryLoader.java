/*
 * Holds the Jahaslist domain-to-category map in memory for blacklist type 5 and keeps it current
 * from a background daemon thread. The thread reads a stamp of domain_jahas (row count and highest
 * id) about once a minute. It rebuilds the whole map when that stamp changes or when reload() has
 * set the flag. lookup and countCategories read the current map without locking, because each
 * rebuild swaps in a new map through a volatile field. getInstance does not start the thread, so a
 * caller has to start it.
 */
package app.welvito;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import admin.DbManager;
import app.file.Database;
import app.file.DbQuery;
import app.file.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Jahaslist category dictionary (blacklist type 5). Keeps domain_jahas of this node's
 * jahaslist DB in memory and reloads it when the table changes or a reload is asked for.
 */
public class CategoryLoader extends Thread {

	private static CategoryLoader instance = null;
	private Logger logger = null;
	/**
	 * Replaced by loadDomains, never edited in place; it starts empty, so lookups before the first
	 * load find nothing.
	 */
	private volatile Map<String, Integer> domains = null;
	/**
	 * Starts true so the first pass of run loads at once, whatever the stamp.
	 */
	private volatile boolean reloadFlag = true;
	/**
	 * The last "count,maxId" stamp seen. A failed load leaves it unchanged, so the next minute
	 * check loads again.
	 */
	private String lastStamp = "";
	/**
	 * While true, the run loop skips both the stamp check and any pending reload.
	 */
	public boolean paused = false;

	// Built-in Jahaslist categories: id, name, description. Ids must stay within 1..99.
	private static final String[][] CATEGORIES = {
		{"1", "Ads", "Advertising and tracking"},
		{"2", "Alcohol & Tobacco", "Alcohol and tobacco"},
		{"3", "Anonymizer", "Proxies and anonymizers"},
		{"4", "Arts", "Arts and culture"},
		{"5", "Blog", "Blogs and personal publishing"},
		{"6", "Business", "Business and industry"},
		{"7", "Chat", "Chat and instant messaging"},
		{"8", "Dating", "Dating and personals"},
		{"9", "Drugs", "Illegal drugs"},
		{"10", "Education", "Education and reference"},
		{"11", "Entertainment", "Entertainment"},
		{"12", "File Sharing", "File sharing and P2P"},
		{"13", "Finance", "Finance and banking"},
		{"14", "Forum", "Forums and message boards"},
		{"15", "Gambling", "Gambling"},
		{"16", "Games", "Online games"},
		{"17", "Government", "Government"},
		{"18", "Hacking", "Hacking"},
		{"19", "Health", "Health and medicine"},
		{"20", "Hobby", "Hobbies and recreation"},
		{"21", "Hosting", "Web hosting"},
		{"22", "Illegal", "Illegal activities"},
		{"23", "Job Search", "Job search"},
		{"24", "Kids", "Kids"},
		{"25", "Lingerie", "Lingerie and swimsuits"},
		{"26", "Military", "Military and weapons"},
		{"27", "Mobile", "Mobile phones and apps"},
		{"28", "Music", "Music"},
		{"29", "News", "News and media"},
		{"30", "Online Storage", "Online storage"},
		{"31", "Parked Domain", "Parked domains"},
		{"32", "Photo", "Photo sharing"},
		{"33", "Politics", "Politics"},
		{"34", "Portal", "Portals and search engines"},
		{"35", "Real Estate", "Real estate"},
		{"36", "Religion", "Religion"},
		{"37", "Shopping", "Shopping"},
		{"38", "Social Networking", "Social networking"},
		{"39", "Phishing & Malware", "Phishing, malware and spyware"},
		{"40", "Sports", "Sports"},
		{"41", "Porn", "Pornography and adult content"},
		{"42", "Streaming", "Video and audio streaming"},
		{"43", "Technology", "Computers and technology"},
		{"44", "Travel", "Travel"},
		{"45", "Violence", "Violence and hate"},
		{"46", "Webmail", "Webmail"},
	};

	private CategoryLoader() {
		setName("JahasDic");
		setDaemon(true);
		logger = LoggerFactory.getLogger(getClass());
		domains = new ConcurrentHashMap<>();
	}

	public static synchronized CategoryLoader getInstance() {
		if (instance == null) {
			instance = new CategoryLoader();
		}
		return instance;
	}

	/**
	 * The built-in category definitions, rows of {id, name, description}.
	 */
	public static Iterable<String[]> load() {
		return Arrays.asList(CATEGORIES);
	}

	/**
	 * Only sets the flag; the run thread loads within about a second unless paused.
	 */
	public void reload() {
		reloadFlag = true;
	}

	/**
	 * Number of categories listed for exactly this domain (0 or 1).
	 */
	public int countCategories(String domain) {
		return domains.containsKey(domain) ? 1 : 0;
	}

	/**
	 * Categories of the domain. Walks up the parent chain, so "a.b.example.com" also matches
	 * "example.com"; the nearest listed name wins.
	 */
	public BitSet lookup(String domain) {
		BitSet out = new BitSet();
		String parent = domain;
		int loopCnt = 0;
		// Each pass drops the leftmost label, and the loop stops before a bare top-level label or
		// after ten names. "a.b.example.com" tries a.b.example.com, b.example.com and example.com,
		// then stops at "com".
		while (parent.indexOf('.') > -1 && loopCnt++ < 10) {
			Integer category = domains.get(parent);
			if (category != null) {
				out.set(category);
				// Only the first hit is used, so at most one bit is ever set.
				return out;
			}
			parent = parent.replaceFirst("^[^\\.]+\\.", "");
		}
		return out;
	}

	private String readStamp() {
		try (Database db = DbManager.getInstance().getJahaslistCopySession()) {
			// Row count and highest id joined, e.g. "1200,5310"; an edit that leaves both
			// unchanged goes unnoticed.
			return db.queryString("select concat(count(*), ',', max(id)) from domain_jahas");
		}
	}

	private void loadDomains() {
		logger.info("JDl, Loading Jahaslist.");
		Map<String, Integer> map = new ConcurrentHashMap<>();
		try (Database db = DbManager.getInstance().getJahaslistCopySession();
				DbQuery rs = db.query("select domain, category from domain_jahas")) {
			while (rs.next()) {
				int category = StringUtil.toInt(rs.getString("category"));
				// Rows whose category is zero or negative are left out of the map.
				if (category > 0) {
					map.put(rs.getString("domain"), category);
				}
			}
		}
		// A single reference swap, so readers see either the old map or the complete new one.
		domains = map;
		logger.info("JDl, {} domains loaded.", map.size());
	}

	@Override
	public void run() {
		int i = 0;
		// When reloadFlag is true the short circuit skips i++; otherwise the stamp is read on
		// every sixtieth one-second pass, starting with the first.
		while (true) {
			// The table is checked every minute; a change in its row count or last id reloads it.
			if (!paused && (reloadFlag || i++ % 60 == 0)) {
				try {
					String stamp = readStamp();
					if (reloadFlag || !stamp.equals(lastStamp)) {
						// Cleared before loading, so a reload() that arrives during the load is
						// kept for the next pass.
						reloadFlag = false;
						loadDomains();
						lastStamp = stamp;
					}
				} catch (Exception e) {
					logger.error("JDr, {}", e.toString());
				}
			}
			StringUtil.sleep(1000);
		}
	}
}
