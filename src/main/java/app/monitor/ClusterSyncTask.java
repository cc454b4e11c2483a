/*
 * Copies blocklist changes from the master's cluster_sync journal into a local copy database.
 * Writers call the static helpers to append journal rows: action 1 upserts a domain and action 2
 * deletes it. The thread waits 20 seconds, then every 120 seconds takes the highest id in the
 * local journal, fetches newer master rows, applies each one to domain_jahas and stores it
 * locally. Storing the row advances the high-water mark for the next pass.
 */
package app.monitor;

import admin.AppConfig;
import admin.DbManager;
import app.file.Database;
import app.file.DbQuery;
import app.file.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterSyncTask extends Thread {
	private Logger log = null;
	private AppConfig config = null;
	private DbManager pool = null;
	public ClusterSyncTask() {
		setName("ClusterSync");
		log = LoggerFactory.getLogger(getClass());
		config = AppConfig.getInstance();
		pool = DbManager.getInstance();
	}
	/**
	 * Appends one action 1 journal row; the caller owns db and closes it.
	 */
	public static void addDomainSync(Database db, String domain, int categoryId) {
		String sql = "insert into cluster_sync(domain, category_id, action) values(?, ?, 1)";
		db.update(sql, domain, categoryId);
	}
	/**
	 * Adds one action 2 row for every merged cache row of the blocklist, so a list of 50 merged
	 * domains yields 50 rows.
	 */
	public static void addBlocklistSync(Database db, int blocklistId) {
		String sql = "insert into cluster_sync(domain, category_id, action) " +
				"select domain, category_id, 2 from blocklist_cache where blocklist_id = ? and merge_flag = true";
		db.update(sql, blocklistId);
	}
	private void syncBlocklist() {
		try(Database dbLocal = pool.getJahaslistCopySession()) {
			// The high-water mark: if the local max id is 40, only master ids 41 and up are
			// fetched.
			int maxId = dbLocal.queryInt("select max(id) from cluster_sync");
			try(Database dbMaster = pool.getJahaslistSession()) {
				// maxId is an int, so the concatenation cannot carry arbitrary text.
				String sql = "select * from cluster_sync where id > " + maxId;
				try(DbQuery rs = dbMaster.query(sql)) {
					int count = 0;
					while(rs.next()) {
						int id = rs.getInt("id");
						String ctime = rs.getString("ctime");
						String domain = rs.getString("domain");
						int categoryId = rs.getInt("category_id");
						int action = rs.getInt("action");
						log.debug("ClusterSync.syncBlocklist, id = {}, ctime = {}, domain = {}, categoryId = {}, action = {}.",
								id, ctime, domain, categoryId, action);
						// Rows with other action values are not applied but are still recorded and
						// counted.
						if(action == 1) {
							String applySql = "merge into domain_jahas(domain, category) key(domain) values(?, ?)";
							dbLocal.update(applySql, domain, categoryId);
						} else if(action == 2) {
							String applySql = "delete from domain_jahas where domain = ? and category_id = ?";
							dbLocal.update(applySql, domain, categoryId);
						}
						// The row keeps the master's id, so the next pass's max(id) moves past it;
						// without this, the same rows would be reapplied on every pass.
						String recordSql = "insert into cluster_sync(id, ctime, domain, category_id, action) values(?, ?, ?, ?, ?)";
						dbLocal.update(recordSql, id, ctime, domain, categoryId, action);
						count++;
					}
					log.info("ClusterSync.syncBlocklist, Done for {} domains.", count);
				} catch(Exception e) {
					// Each try level logs which stage failed. Rows already recorded before a
					// failure are not fetched again on the next pass.
					log.error("ClusterSync.syncBlocklist, RowSet, " + e.toString());
				}
			} catch(Exception e) {
				log.error("ClusterSync.syncBlocklist, dbMaster, " + e.toString());
			}
		} catch(Exception e) {
			log.error("ClusterSync.syncBlocklist, dbLocal, " + e.toString());
		}
	}
	@Override
	public void run() {
		StringUtil.sleep(1000*20);
		while(true) {
			syncBlocklist();
			StringUtil.sleep(1000*120);
		}
	}
}
