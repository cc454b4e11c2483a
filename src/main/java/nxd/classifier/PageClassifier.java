/*
 * Queues unclassified domains, fetches each page, scores it against regex rules from the config DB
 * and stores a positive category in domain_jahas. Callers feed the queue with add() and next(). On
 * blacklist type 5, reset() starts daemon workers that loop over work(): take a domain, call
 * fetch(), then save(). The rules and HTTP settings are shared by all workers and reloaded at most
 * once a minute by loadRules(). A slave worker takes domains from UdpTalkie instead of the local
 * queue.
 */
package nxd.classifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import admin.AppConfig;
import admin.DbManager;
import app.file.Database;
import app.file.DbQuery;
import app.file.StringUtil;
import app.monitor.ClusterSyncTask;
import nxd.listener.UdpTalkie;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The web-page classifier (blacklist type 5). Unclassified domains are queued (slaves send them
 * to the master with "/ACQ" and take work with "/GND"); the workers fetch each page, score it
 * against classifier_ruleset and merge a positive result into domain_jahas.
 */
public class PageClassifier {

	/**
	 * Number of worker slots that reset() fills and restarts.
	 */
	private static final int WORKER_COUNT = 4;
	/**
	 * Capacity of the queue; add() drops a domain that arrives while it is full.
	 */
	private static final int MAX_QUEUE = 1000;

	private static PageClassifier instance = null;
	private Logger logger = null;
	private AppConfig config = null;
	private LinkedBlockingQueue<String> queue = null;
	/**
	 * Mirrors the queue's contents so add() can skip a domain already waiting; every poll of the
	 * queue must also remove the domain here.
	 */
	private Set<String> queued = null;
	private List<Thread> workers = null;
	/**
	 * Swapped as a whole new list by loadRules(), so a worker looping over the old list is not
	 * affected by a reload.
	 */
	private volatile List<Rule> rules = new ArrayList<>();
	/**
	 * Time of the last load attempt in milliseconds; 0 makes the next loadRules() read the DB at
	 * once.
	 */
	private volatile long loadTime = 0;
	private int connTimeout = 5;
	private int readTimeout = 10;
	private boolean disableClassification = false;

	private static class Rule {
		int id;
		char target;
		Pattern pattern;
		String keyword;
		int points;
		int categoryId;
		String categoryName;
	}

	private PageClassifier() {
		logger = LoggerFactory.getLogger(getClass());
		config = AppConfig.getInstance();
		queue = new LinkedBlockingQueue<>(MAX_QUEUE);
		queued = ConcurrentHashMap.newKeySet();
		workers = new ArrayList<>();
		// Every node holds the queue, only type 5 runs the classifier.
		if (config.blacklistType == 5) {
			reset();
		}
	}

	public static synchronized PageClassifier getInstance() {
		if (instance == null) {
			instance = new PageClassifier();
		}
		return instance;
	}

	public void add(String domain) {
		// Drops empty names and names already in queued. If offer fails because 1000 domains are
		// waiting, the name is removed from queued so a later add() can try again.
		if (StringUtil.isNotEmpty(domain) && queued.add(domain) && !queue.offer(domain)) {
			queued.remove(domain);
		}
	}

	/**
	 * The next queued domain, or "" when there is none.
	 */
	public String next() {
		// Does not block: poll returns null at once when the queue is empty.
		String domain = queue.poll();
		if (domain == null) {
			return "";
		}
		queued.remove(domain);
		return domain;
	}

	/**
	 * Reloads the rules and settings and starts any worker that is not running.
	 */
	public synchronized void reset() {
		// Clears the one-minute throttle so the rules are read now.
		loadTime = 0;
		loadRules();
		for (int i = 0; i < WORKER_COUNT; i++) {
			// A slot is kept only while its thread is alive; a dead or missing thread is replaced
			// at the same index.
			if (i < workers.size() && workers.get(i).isAlive()) {
				continue;
			}
			Thread t = new Thread(this::work, "NxClassifier-" + i);
			// Daemon threads do not keep the JVM running at shutdown.
			t.setDaemon(true);
			if (i < workers.size()) workers.set(i, t); else workers.add(t);
			t.start();
		}
	}

	private synchronized void loadRules() {
		// Throttle: a call within 60000 ms of the last attempt returns without reading the DB, so
		// fetch() and work() can call this for every domain.
		if (System.currentTimeMillis() - loadTime < 60000) {
			return;
		}
		loadTime = System.currentTimeMillis();
		List<Rule> list = new ArrayList<>();
		try (Database db = DbManager.getNamedDatabase("config")) {
			try (DbQuery rs = db.openQuery("select * from classifier_setup")) {
				if (rs != null) {
					// Timeouts below 1 are raised to 1.
					connTimeout = Math.max(1, rs.getInt("http_conn_timeout"));
					readTimeout = Math.max(1, rs.getInt("http_read_timeout"));
					disableClassification = rs.getFlag("disable_classification");
				}
			}
			String sql = "select a.id, a.target, a.keyword, a.points, a.category_id, b.name from classifier_ruleset a"
					+ " left join category_jahas b on a.category_id = b.id";
			try (DbQuery rs = db.query(sql)) {
				while (rs.next()) {
					Rule r = new Rule();
					r.id = rs.getInt("id");
					// Appending "T" makes a null or empty target read as 'T', which targetText()
					// treats as the title.
					r.target = StringUtil.nullToEmpty(rs.getString("target")).concat("T").charAt(0);
					r.keyword = rs.getString("keyword");
					r.points = rs.getInt("points");
					r.categoryId = rs.getInt("category_id");
					r.categoryName = StringUtil.nullToEmpty(rs.getString("name"));
					try {
						// A keyword that is not a valid regex is logged and left out of the list.
						r.pattern = Pattern.compile(r.keyword, Pattern.CASE_INSENSITIVE);
						list.add(r);
					} catch (Exception e) {
						logger.info("CPlR, Invalid rule! - {}", r.keyword);
					}
				}
			}
		} catch (Exception e) {
			logger.error("CPlR, {}", e.toString());
		}
		// Also assigned after a caught error, so the rule set becomes whatever rows were read
		// before it.
		rules = list;
	}

	private String targetText(HtmlPage page, char target) {
		switch (target) {
			case 'D': return page.description;
			case 'K': return page.keywords;
			case 'A': return page.domain;
			case 'X': return page.bodyText;
			case 'P': return page.description + " " + page.title + " " + page.domain + " " + page.keywords;
			// Covers 'T' and any other letter: the page title.
			default: return page.title;
		}
	}

	/**
	 * Fetches the page of the domain and scores it. The category with the highest positive total
	 * wins; the reason lists the matched rules.
	 */
	public HtmlPage fetch(String domain) {
		loadRules();
		HtmlPage page = new HtmlPage(domain);
		page.fetch(connTimeout, readTimeout);
		if (page.hasError) {
			return page;
		}
		List<Rule> matched = new ArrayList<>();
		Map<Integer, Integer> scores = new HashMap<>();
		StringBuilder reason = new StringBuilder();
		for (Rule r : rules) {
			// find() matches anywhere in the text, without regard to case.
			if (r.pattern.matcher(targetText(page, r.target)).find()) {
				matched.add(r);
				// Sums points per category. Example: cat 3 +5, cat 3 -2, cat 7 +2 give cat 3 = 3
				// and cat 7 = 2.
				scores.merge(r.categoryId, r.points, Integer::sum);
				if (reason.length() > 0) reason.append(", ");
				// One entry per match, such as "T:casino(+5 Gambling)".
				reason.append(String.format("%s:%s(%+d %s)", r.target, r.keyword, r.points, r.categoryName));
			}
		}
		int best = 0;
		for (Map.Entry<Integer, Integer> e : scores.entrySet()) {
			// Only positive totals count, and a tie keeps the category met first in HashMap order.
			// In the example above, category 3 wins with 3 over 2.
			if (e.getValue() > 0 && (best == 0 || e.getValue() > scores.get(best))) {
				best = e.getKey();
			}
		}
		page.reason = reason.toString();
		if (best > 0) {
			page.categoryId = best;
			for (Rule r : matched) {
				// The last matched rule of the winning category supplies its name.
				if (r.categoryId == best) page.categoryName = r.categoryName;
			}
			// Records every matched rule, including those of other categories, so save() counts a
			// hit for each.
			for (Rule r : matched) page.hitIds.add(r.id);
		}
		return page;
	}

	private void save(HtmlPage page) {
		try (Database db = DbManager.getInstance().getJahaslistSession()) {
			// The merge keyed on domain inserts a new row or overwrites the category of an
			// existing one.
			db.update("merge into domain_jahas(domain, category) key(domain) values(?, ?)", page.domain, page.categoryId + "");
			if (config.isMasterNode || config.isSlaveNode) {
				ClusterSyncTask.addDomainSync(db, page.domain, page.categoryId);
			}
		}
		try (Database db = DbManager.getNamedDatabase("config")) {
			for (int id : page.hitIds) {
				db.update("update classifier_ruleset set hits = hits + 1 where id = ?", id);
			}
		}
		logger.info("CPw, {} classified as {}.", page.domain, page.categoryName);
	}

	private void work() {
		while (true) {
			try {
				String domain;
				if (config.isSlaveNode) {
					domain = UdpTalkie.getInstance().getNextDomain();
				} else {
					// The one-second timeout lets the loop wake up regularly even when nothing is
					// queued.
					domain = queue.poll(1, TimeUnit.SECONDS);
					if (domain != null) queued.remove(domain);
				}
				if (StringUtil.isEmpty(domain)) {
					// A slave pauses a second between empty answers so it does not ask again in a
					// tight loop.
					if (config.isSlaveNode) StringUtil.sleep(1000);
					continue;
				}
				loadRules();
				if (disableClassification) {
					// While classification is disabled, taken domains are dropped, not requeued.
					continue;
				}
				HtmlPage page = fetch(domain);
				if (page.categoryId > 0) {
					save(page);
				}
			} catch (Exception e) {
				// Any failure is logged and the loop goes on with the next domain.
				logger.error("CPw, {}", e.toString());
			}
		}
	}
}
