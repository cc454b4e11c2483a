/*
 * Merges downloaded blocklists into domain_jahas. merge() collects the blocklist ids, highest
 * priority first, runs merge(id) for each and then clears the LocalTalkie data cache once.
 * merge(id) removes the domains this list added last time, re-adds the valid ones from the fresh
 * download and records each in blocklist_cache. The static activeThread tells every instance which
 * list is being merged.
 */
package app.maintenance;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import admin.AppConfig;
import admin.DbManager;
import admin.Paths;
import app.file.Database;
import app.file.DbQuery;
import app.file.DateUtil;
import app.file.FileUtil;
import app.file.LibNet;
import app.file.StringUtil;
import app.monitor.ClusterSyncTask;
import app.welvito.DictionaryReloader;
import nxd.data.ActiveThreadData;
import nxd.listener.LocalTalkie;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.Type;

/**
 * Downloads each blocklist into blocklistDir and merges its domains into this node's
 * domain_jahas under the blocklist's category. blocklist_cache remembers which domains a list
 * added (merge_flag), so a re-merge or a delete removes only those. Higher priority lists merge
 * first and keep a domain's category.
 */
public class BlocklistMerger extends Thread {

	Logger log = null;
	private AppConfig config = null;
	/**
	 * Static, so isRunning() on any instance sees another instance's merge; it is null between
	 * lists.
	 */
	private static volatile ActiveThreadData activeThread = null;

	public BlocklistMerger() {
		setName("BlocklistMerger");
		log = LoggerFactory.getLogger(getClass());
		config = AppConfig.getInstance();
	}

	/**
	 * Only a 2xx or 3xx status counts as existing.
	 */
	public static boolean urlExists(String url) {
		int status = LibNet.getHttpStatus(url, 6, 6, "");
		return status >= 200 && status < 400;
	}

	public boolean isRunning() {
		return activeThread != null;
	}

	public ActiveThreadData getActiveThread() {
		return activeThread;
	}

	@Override
	public void run() {
		merge();
	}

	/**
	 * Merges every blocklist, highest priority first.
	 */
	public void merge() {
		// The ids are read and the session closed before merging, so no config session stays open
		// through the downloads.
		List<Integer> ids = new ArrayList<>();
		try (Database db = DbManager.getInstance().getConfigSession();
				DbQuery rs = db.query("select id from blocklist order by priority desc, id asc")) {
			while (rs.next()) {
				ids.add(rs.getInt("id"));
			}
		}
		for (int id : ids) {
			merge(id);
		}
		// Runs even when every list failed, as long as at least one exists.
		if (!ids.isEmpty()) {
			finish();
		}
	}

	public void finish() {
		log.info("BlocklistUpdate.finish, Merge finished.");
		LocalTalkie.getInstance().clearDataCache();
	}

	public void merge(int id) {
		String url;
		int categoryId;
		boolean bypassDnsCheck;
		try (Database db = DbManager.getInstance().getConfigSession();
				DbQuery rs = db.openQuery("select * from blocklist where id = ?", id)) {
			if (rs == null) {
				log.error("BlocklistUpdate.merge, No blocklist, id = {}.", id);
				return;
			}
			url = rs.getString("url");
			categoryId = rs.getInt("category_id");
			bypassDnsCheck = rs.getBoolean("bypass_dns_check");
		}

		ActiveThreadData data = new ActiveThreadData();
		data.url = url;
		data.stime = DateUtil.now();
		// Set before the download so isRunning() is true for the download and the merge; the
		// finally block clears it.
		activeThread = data;

		String file = Paths.blocklistDir + "/blocklist_" + id + ".txt";
		try {
			log.info("BlocklistUpdate.merge, Downloading {}.", url);
			// On a failed download the old domains stay in domain_jahas, because nothing has been
			// deleted yet.
			if (!LibNet.downloadFile(url, file, 6, 60, 0, false)) {
				log.error("BlocklistUpdate.merge, Download failed, {}.", url);
				return;
			}
			long fileSize = new File(file).length();
			int mergeCnt = 0;
			try (Database db = DbManager.getInstance().getJahaslistCopySession()) {
				// The domains this list added before are taken out first.
				if (config.isMasterNode) {
					ClusterSyncTask.addBlocklistSync(db, id);
				}
				// Only merge_flag rows are removed: domains that were already present when this
				// list was merged were not added by it and stay.
				db.update("delete from domain_jahas where domain in (select domain from blocklist_cache where blocklist_id = ? and merge_flag = true)", id);
				db.update("delete from blocklist_cache where blocklist_id = ?", id);

				db.setAutoCommit(false);
				for (String line : FileUtil.readLines(file, "UTF-8")) {
					// Plain domain lists and hosts files ("0.0.0.0 domain"); '#' starts a comment.
					String[] toks = line.replaceFirst("#.*$", "").trim().split("\\s+");
					String domain = toks[toks.length - 1].toLowerCase().replaceFirst("^\\*\\.", "");
					if (!domain.contains(".") || !LibNet.isPlainDomain(domain) || LibNet.isIpv4(domain)) {
						continue;
					}
					// Domains with no A record are skipped and not counted in lineCnt, unless the
					// list bypasses the check.
					if (!bypassDnsCheck && !DictionaryReloader.getInstance().domainExists(domain, Type.A, true)) {
						continue;
					}
					data.lineCnt++;
					// A domain already present keeps its category. This holds for one from a
					// higher priority list and for a repeat within this file, so its cache row
					// gets merge_flag false.
					boolean merged = db.queryInt("select count(*) from domain_jahas where domain = ?", domain) == 0;
					if (merged) {
						db.update("insert into domain_jahas(domain, category) values(?, ?)", domain, categoryId + "");
						if (config.isMasterNode) {
							ClusterSyncTask.addDomainSync(db, domain, categoryId);
						}
						mergeCnt++;
					}
					db.update("insert into blocklist_cache(blocklist_id, domain, category_id, merge_flag) values(?, ?, ?, ?)",
							id, domain, categoryId, merged);
					// Commits in batches: 4500 accepted lines commit at 2000, at 4000 and at the
					// final commit.
					if (data.lineCnt % 2000 == 0) {
						db.commit();
					}
				}
				db.commit();
				db.setAutoCommit(true);
			}
			try (Database db = DbManager.getInstance().getConfigSession()) {
				// merge_cnt counts only new domain_jahas rows, not every accepted line.
				db.update("update blocklist set merge_cnt = ?, last_file_size = ? where id = ?", mergeCnt, fileSize, id);
			}
			log.info("BlocklistUpdate.merge, {} domains merged from {}.", mergeCnt, url);
		} catch (Exception e) {
			// Batches committed before an error stay in place.
			log.error("BlocklistUpdate.merge, {}", e.toString());
		} finally {
			// The download is removed on every path, success or failure.
			FileUtil.deleteFile(file);
			activeThread = null;
		}
	}
}
