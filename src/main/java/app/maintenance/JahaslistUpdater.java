/*
 * Refreshes the local classification data in several tables from three kinds of input: a zipped
 * baselist of domain-to-category rows, a ruleset file, and a recategorisation list fetched over
 * HTTP. The populate methods each empty their target table first and then fill it again, so a
 * failure partway leaves that table partly filled or empty. update() runs the steps in a fixed
 * order: categories, then the baselist only when domain_jahas has no rows, then the ruleset once
 * per instance, then the remote list only for one blacklist type. The remote step keeps its last
 * applied version in a file, so an unchanged version costs one small HTTP fetch.
 */
package app.maintenance;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lingala.zip4j.exception.ZipException;

import admin.AppConfig;
import admin.Constants;
import admin.DbManager;
import admin.Paths;
import app.welvito.CategoryLoader;
import app.file.Database;
import app.file.DateUtil;
import app.file.FileUtil;
import app.file.LibNet;
import app.file.StringUtil;
import nxd.dao.ClassifierRulesetDao;
import nxd.dao.JahaslistDao;
import nxd.data.ClassifierRulesetData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JahaslistUpdater {
	private Logger log = null;
	private final String RANDOM_URL = Constants.jahasRepositoryUrl + "/random.jsp";
	private final String RECAT_VERSION_URL = Constants.jahasRepositoryUrl + "/recatver.jsp";
	/**
	 * Passed to fetchUrl in seconds, so 300000 becomes 300.
	 */
	private final int TIMEOUT_MS = 300000; // 5 minutes
	private final String USER_AGENT = "Mozilla/5.0 (Windows NT 6.3; NX38; rv:40.0) Gecko/20100101 Examplefox/10.7";
	/**
	 * Per-instance flag, so a new JahaslistUpdater runs the ruleset check again.
	 */
	private boolean rulesetUpdated = false;
	
	public JahaslistUpdater() {
		super();
		
		log = LoggerFactory.getLogger(getClass());
	}
	
	/**
	 * Returns true only when the unzip, the truncate, every batch flush and the final commit all
	 * succeed.
	 */
	public boolean populateJahaslist() {
		log.info("JUpDJ, Populating Jahaslist.");
		
		if (!FileUtil.isRegularFile(Paths.baselistFile)) {
			log.error("JUpDJ, No baselist!");
			return false;
		}
		
		// Stays empty if the unzip throws, so the later deletes only ever see a path that unzip
		// returned.
		String tempFile = "";
		
		try {
			tempFile = ZipUtils.unzip(Paths.baselistFile, "<zip-password>");
		} catch (ZipException e) {
			log.error("JahaslistDao.populateDomainJahas, {}", e.toString());
			return false;
		}

		if (StringUtil.isEmpty(tempFile) || !FileUtil.isRegularFile(tempFile)) {
			log.error("JUpDJ, No tempFile!");
			return false;
		}
		
		// Only the keys are used, to remember which domains have been seen so far.
		Map<String, Object> addedMap = new HashMap<>();
		boolean complete = true;
		
		try (Database db = DbManager.getInstance().getMainDatabase()) {
			// The table is emptied before the file is read, so a failure leaves it partly filled
			// or empty.
			db.update("truncate table domain_jahas");
			PreparedStatement ps = db.prepare("insert into domain_jahas(domain, category) values(?, ?)");
			
			log.info("JUpDJ, Starting.");
			
			try (BufferedReader br =
					new BufferedReader(new InputStreamReader(new FileInputStream(tempFile)))) {
				String line = null;
				int rowCount = 0;
				
				while ((line = br.readLine()) != null) {
					// Lines with fewer than two comma-separated fields are skipped; any fields
					// after the second are ignored.
					String[] splits = line.split(",");
					
					if (splits.length < 2) {
						continue;
					}
					
					String[] trimmed = StringUtil.trimAll(splits);

					String domain = trimmed[0];
					int categoryId = StringUtil.toInt(trimmed[1]);
					
					// The first row for a domain wins, and it is marked as seen before the range
					// check, so if that row's category is out of range, a later row for the same
					// domain is skipped too.
					if (addedMap.containsKey(domain)) {
						log.info("JUpDJ, Duplicated domain = {}", domain);
						continue;
					}
					
					addedMap.put(domain, null);
					
					// Only categories 1 to 99 are inserted; for example "x.com, 0" and "x.com,
					// 120" are both dropped.
					if (categoryId < 1 || categoryId > 99) {
						log.info("JUpDJ, Invalid categoryId = {}", categoryId);
						continue;
					}

					ps.setString(1, domain);
					ps.setInt(2, categoryId);
					ps.addBatch();
					
					// The first flush happens after 2001 rows have been batched (rowCount 2000 is
					// checked before it is incremented), then every 2000; a failed flush is logged,
					// the loop goes on and the method returns false.
					if (rowCount > 0 && rowCount % 2000 == 0) {
						try{
							ps.executeBatch();
							db.commit();
						} catch (Exception e) {
							log.error("JUpDJ, {}", e.toString());
							complete = false;
						}
						
						log.info("JUpDJ, {} rows inserted.", rowCount);
					}
					
					rowCount++;
				}
				
				// Sends the rows still waiting after the last periodic flush, which can be all of
				// them when the file is small.
				ps.executeBatch();
				db.commit();
				
				addedMap.clear();
				addedMap = null;
				
				log.info("JUpDJ, {} rows inserted.", rowCount);
				log.info("Wait for creating index!");
			}
			
			// Deleted on both the success path and the exception path, so the unzipped copy does
			// not stay on disk.
			FileUtil.deleteFile(tempFile);
			
			return complete;
		} catch (Exception e) {
			log.error("JUpDJ, {}", e.toString());
			FileUtil.deleteFile(tempFile);
		}
		
		return false;
	}

	/**
	 * Returns true even when the import reports zero rows; only an exception gives false.
	 */
	public boolean populateRuleset() {
		log.info("JUpCR, Populating classification ruleset.");
		
		try(Database db = DbManager.getInstance().getDatabase()) {
			db.update("truncate table classifier_ruleset");

			int count = new ClassifierRulesetDao().importFile(Paths.rulesetFile, false);

			if (count > 0) {
				log.info("JUpCR, {} data imported into classification ruleset.", count);
			}
		} catch (Exception e) {
			log.error("JUpCR, {}", e.toString());
			return false;
		}
		
		return true;
	}
	
	public boolean populateCategories() {
		try(Database db = DbManager.getInstance().getDatabase()) {
			db.update("truncate table category_jahas");
			
			for (String[] catRow : CategoryLoader.load()) {
				int id = StringUtil.toInt(catRow[0]);
				String name = catRow[1];
				String desc = catRow[2];
				
				// An id above 99 is only logged and is still inserted, while populateJahaslist
				// drops rows with such ids.
				if (id > 99) {
					log.error("JUuCJ, ID too big! - {}, {}", name, id);
				}
				
				db.update("insert into category_jahas(id, name, description) values(?, ?, ?)",
					id, name, desc);
			}

		} catch (Exception e) {
			log.error("JUuCJ, {}", e.toString());
			return false;
		}
		
		return true;
	}
	
	/**
	 * Strips the http or https scheme, then turns every '.', '/', '?' and '=' into '_'.
	 */
	private String toSafeFileName(String s) {
		return s.replaceFirst("https?://", "").replaceAll("[\\./\\?=]", "_");
	}

	/**
	 * Keeps only the text after the last '/', so "x/random.jsp" becomes "random_jsp".
	 */
	private String lastSegmentSafeName(String s) {
		return s.replaceFirst(".*/", "").replaceAll("[\\./\\?=]", "_");
	}
	
	/**
	 * The result feeds only the temp directory name and an error log message; all fetches use the
	 * original URLs.
	 */
	private String rebaseToRepository(String url) {
		// 호스트(scheme://뒤 첫 세그먼트)를 저장소 호스트로 교체
		return url.replaceFirst("https?://[^/]+", "https://repository.vendor.example/");
	}
	
	private void saveRecatVersion(int version) {
		// Written as "<yyyyMMddHHmm>,<version>", which loadVersionRecord splits back into two
		// fields.
		String text = DateUtil.formatNow("yyyyMMddHHmm") + "," + version;
		FileUtil.writeText(Paths.jahaslistUpdateInfoFile, text);
	}
	
	public static String[] loadVersionRecord() {
		return FileUtil.readText(Paths.jahaslistUpdateInfoFile).split(",");
	}
	
	/**
	 * Only equality with the stored version skips the update, so a remote version lower than the
	 * local one is still applied.
	 */
	public void updateRemoteRecat() {
		String baseUrl = RANDOM_URL;
		String verUrl  = RECAT_VERSION_URL;
		
		String domDir = Paths.tmpDir + "/" + toSafeFileName(rebaseToRepository(baseUrl));
		
		String recatFile = domDir + "/" + lastSegmentSafeName(baseUrl);
		String verFile = domDir + "/" + lastSegmentSafeName(verUrl);
		
		log.info("JahasUpdate.remoteRecatOne, Processing {}", recatFile);
		
		if (!FileUtil.isDirectoryPath(domDir)) {
			if (!FileUtil.makeDirectories(domDir)) {
				log.error("JahasUpdate.remoteRecatOne, Couldn't create a directory. - {}", domDir);
				return;
			}
		}
		
		// Read from the per-host version file, which is written only after a successful fetch and
		// import, so a failed run is retried next time.
		int oldVer = StringUtil.toInt(FileUtil.readText(verFile));
		
		// 버전 조회
		String newVerStr = LibNet.fetchUrl(verUrl, 6);
		if (StringUtil.isEmpty(newVerStr)) {
			log.error("JahasUpdate.remoteRecatOne, No version file fetched, {}", verUrl);
			return;
		}
		int newVer = StringUtil.toInt(newVerStr);
		
		// A version that parses to zero or below is treated as 1.
		if (newVer <= 0) {
			newVer = 1;
		}
		
		log.info("JahasUpdate.remoteRecatOne, oldVer = {}, newVer = {}.", oldVer, newVer);
		if (newVer == oldVer) {
			log.info("JahasUpdate.remoteRecatOne, Nothing to update.");
			return;
		}
		
		String text = LibNet.fetchUrl(baseUrl, 6, TIMEOUT_MS / 1000, "UTF-8", 0, USER_AGENT);
		
		if (StringUtil.isNotEmpty(text)) {
			// A "/BLOCK" reply stops the run before the version files are touched.
			if (text.length() < 20 && text.equals("/BLOCK")) {
				log.debug("JahasUpdate.remoteRecatOne, Update has been blocked.");
				return;
			}

			FileUtil.writeText(recatFile, text, "UTF-8");
			
			// The version files below are written whatever count this returns.
			int count = new JahaslistDao().importFile(recatFile, true);

			if (count > 0) {
				log.info("JahasUpdate.remoteRecatOne, {} data imported into Jahaslist.", count);
			}
			
			// 버전 파일 갱신
			FileUtil.writeText(verFile, newVer + "");
			
			// 전체 status 갱신
			saveRecatVersion(newVer);
			
		} else {
			log.error("JahasUpdate.remoteRecatOne, Empty file, {}", rebaseToRepository(baseUrl));
		}
	}
	
	/**
	 * Deletes every rule for target whose keyword starts with the given text, cut to 20
	 * characters.
	 */
	public void deleteRulesByKeyword(String target, String keyword) {
		keyword = StringUtil.truncate(keyword, 20);
		// Doubles each backslash so LIKE matches it literally; for example a\b becomes a\\b, then
		// a\\b% after the suffix below.
		keyword = keyword.replaceAll("\\\\", "\\\\\\\\");
		
		try(Database db = DbManager.getInstance().getDatabase()) {
			db.update("delete from classifier_ruleset where target = ? and keyword like ?",
				target, keyword + "%");
		}
	}
	
	/**
	 * Exports the current ruleset into the www directory, moves it to the backup directory,
	 * deletes the rules listed in ruleset-old.txt, then imports the ruleset file. A failed export
	 * or move stops the method before anything is deleted.
	 */
	public void backupAndReimportRuleset() {
		String fileName = String.format("ruleset-%s.txt", DateUtil.formatNow("yyyyMMddHHmm"));
		String wwwFile = Paths.wwwDir + "/" + fileName;
		String backupFile = Paths.backupDir + "/" + fileName;

		ClassifierRulesetDao dao = new ClassifierRulesetDao();
		
		if (!dao.exportFile(fileName)) {
			log.error("JUuRT415, Couldn't create a backup file.");
			return;
		}
		
		if (!FileUtil.renameFile(wwwFile, backupFile)) {
			log.error("JUuRT415, Couldn't move the backup file.");
			return;
		}

		String[] lines = FileUtil.readLines(Paths.jahaslistDir + "/ruleset-old.txt", "UTF-8");
		for (String line : lines) {
			line = line.trim();
			
			if (StringUtil.isEmpty(line) || line.startsWith("#")) {
				continue;
			}
			
			String[] columns = line.split(",");
			// Only lines with exactly four comma-separated columns are used: the first is the
			// target and the second is turned into a DB keyword.
			if (columns.length == 4) {
				deleteRulesByKeyword(columns[0], ClassifierRulesetData.toDbKeyword(columns[1]));
			}
		}

		log.info("JUuRT415, Importing new one.");
		
		new ClassifierRulesetDao().importFile(Paths.rulesetFile, false);
	}
	
	public void updateRulesetOnce() {
		if (rulesetUpdated) {
			log.info("JahasUpdate.updateRuleset, Ruleset already updated.");
			return;
		}
		
		try(Database db = DbManager.getNamedDatabase("config")) {
			// A mod_cnt of zero lets the stored rules be replaced by the file; any other value
			// keeps them as they are.
			int modCnt = db.queryInt("select mod_cnt from classifier_setup");
			
			if (modCnt == 0) {
				log.info("JahasUpdate.updateRuleset, Deleting old rules.");
				db.update("delete from classifier_ruleset");
				
				log.info("JahasUpdate.updateRuleset, Importing new one.");
				new ClassifierRulesetDao().importFile(Paths.rulesetFile, false);
				
			} else {
				log.info("JahasUpdate.updateRuleset, modCnt == {}.", modCnt);
			}
			
			// Set even when nothing was imported, but not when the query or import throws.
			rulesetUpdated = true;
		}
	}
	
	public void copyRulesetToSlaveDb() {
		log.info("JahasUpdate.copyRulesetToSlaveLocalDb, Copying ruleset into a slave node.");
		
		// Read through the default DAO and held in memory in full before the config database is
		// truncated and refilled.
		List<ClassifierRulesetData> dataList = new ClassifierRulesetDao().selectList();
		
		try(Database db = DbManager.getNamedDatabase("config")) {
			// At the local DB
			db.update("truncate table classifier_ruleset");
			
			for (ClassifierRulesetData data : dataList) {
				db.update("insert into classifier_ruleset(target, keyword, points, category_id) values(?, ?, ?, ?)",
					data.target, data.keyword, data.points, data.categoryId);
			}
		} catch (Exception e) {
			log.error("JahasUpdate.copyRulesetToSlaveLocalDb, " + e.toString());
		}
	}
	
	/**
	 * Start-up refresh of a master or stand-alone node: the built-in categories, the baselist
	 * when domain_jahas is empty, the ruleset, and with Jahaslist the recategorisation list.
	 */
	public void update() {
		populateCategories();
		
		int count;
		try (Database db = DbManager.getInstance().getMainDatabase()) {
			count = db.queryInt("select count(*) from domain_jahas");
		}
		if (count == 0) {
			populateJahaslist();
		}
		
		updateRulesetOnce();
		
		// Skipped unless blacklistType is exactly 5.
		if (AppConfig.getInstance().blacklistType == 5) {
			updateRemoteRecat();
		}
	}
	
	/**
	 * Start-up refresh of a slave: the classifier ruleset is copied from the master.
	 */
	public void updateForSlave() {
		copyRulesetToSlaveDb();
	}
	
	/**
	 * Runs only the remote recategorisation step.
	 */
	public static void main(String[] args) {
		JahaslistUpdater updater = new JahaslistUpdater();
		updater.updateRemoteRecat();
	}
}
