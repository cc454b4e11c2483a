/*
 * Stores and edits the classifier rules in the classifier_ruleset table. It offers a keyword
 * search, a paged list and count, single and bulk writes, and a comma-separated file import and
 * export. Callers set the inherited searchOption, limit and page before calling selectCount or
 * selectList; both run the filtered query built by baseSql. Writes run checkKeyword or checkRule
 * first. Most writes then refresh the "classifier_ruleset" cache, and the public insert, update
 * and one-argument importFile also bump mod_cnt in classifier_setup.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import admin.DbManager;
import admin.Paths;
import nxd.data.ClassifierRulesetData;
import app.file.Database;
import app.file.DbQuery;
import app.file.FileUtil;
import app.file.StringUtil;
import app.maintenance.JahaslistUpdater;

public class ClassifierRulesetDao extends FirstDao {

	public void addKw(String kwStr) {
		// Only the first keyword is kept: once searchOption holds any terms, later calls do
		// nothing. The word is matched with LIKE against both keyword and category_name.
		if (searchOption.size() > 0) return;
		searchOption.addKw("keyword", kwStr, SearchOption.LIKE);
		searchOption.addKw("category_name", kwStr, SearchOption.LIKE);
	}

	private String whereClause() {
		// Terms are joined with OR, so a rule matches if either column contains the word.
		String clause = searchOption.toSql(SearchOption.OR);
		if (StringUtil.isEmpty(clause)) return "";
		return " where " + clause;
	}

	private String baseSql() {
		String sql = DbManager.selectClassifierRules();
		String clause = whereClause();
		if (StringUtil.isEmpty(clause)) return sql;
		// The filter wraps the rules select as a subquery, so the where clause can use any column
		// that select returns, such as category_name.
		return "select * from (" + sql + ")" + clause;
	}

	public int selectCount() {
		try (Database db = DaoUtil.getDbConfig()) {
			String baseSql = baseSql();
			// Counts every row that matches the filter, with no paging, so a pager can use it
			// alongside selectList.
			String sql = "select count(*) from (" + baseSql + ")";
			return db.queryInt(sql);
		}
	}

	public boolean delete(int id) {
		String sql = "delete from classifier_ruleset where id = ?";
		try (Database db = DaoUtil.getDbConfig()) {
			db.update(sql, id);
		}
		cacheRefresher.refresh("classifier_ruleset");
		return true;
	}

	public boolean deleteAll() {
		String sql = "delete from classifier_ruleset";
		try (Database db = DaoUtil.getDbConfig()) {
			db.update(sql);
		}
		cacheRefresher.refresh("classifier_ruleset");
		return true;
	}

	public boolean resetHits() {
		String sql = "update classifier_ruleset set hits = 0";
		try (Database db = DaoUtil.getDbConfig()) {
			db.update(sql);
		}
		return true;
	}

	public ClassifierRulesetData fillData(DbQuery rs) {
		ClassifierRulesetData data = new ClassifierRulesetData();
		data.id = rs.getInt("id");
		data.target = rs.getString("target");
		data.keyword = rs.getString("keyword");
		data.points = rs.getInt("points");
		data.hits = rs.getInt("hits");
		data.categoryId = rs.getInt("category_id");
		data.categoryName = rs.getString("category_name");
		return data;
	}

	public List<ClassifierRulesetData> selectList() {
		int startRow = StringUtil.getStartRow(limit, page);
		List<ClassifierRulesetData> dlist = new ArrayList<>();
		String baseSql = baseSql();
		// Ordering by id last makes the order total, so pages never overlap or skip rows. With
		// limit 20 and the start row that getStartRow derives from page, the query returns 20 rows
		// from that offset.
		String sql = baseSql + String.format(" order by category_name asc, points desc, id asc limit %s, %s", startRow, limit);
		try (Database db = DaoUtil.getDbConfig(); DbQuery rs = db.query(sql)) {
			while (rs.next()) dlist.add(fillData(rs));
		}
		return dlist;
	}

	public boolean exportFile(String fileName) {
		// These overwrite the paging fields on this object so that one selectList call returns up
		// to 100000 rules under the current search filter; the changed values stay set afterwards.
		page = 0;
		limit = 100000;
		List<ClassifierRulesetData> dlist = selectList();
		StringBuilder sb = new StringBuilder();
		int cnt = 0;
		for (ClassifierRulesetData data: dlist) {
			// The keyword is converted to its file form in the fetched objects, which are used for
			// nothing else.
			data.keyword = ClassifierRulesetData.toFileKeyword(data.keyword);
			if (cnt++ > 0) sb.append("\n");
			// Each rule becomes one line of target,keyword,points,categoryId, the same four fields
			// and order that importFile reads.
			sb.append(String.format("%s,%s,%s,%s", data.target, data.keyword, data.points, data.categoryId));
		}
		String path = Paths.wwwDir + "/" + fileName;
		return FileUtil.writeText(path, sb.toString().trim(), "UTF-8");
	}

	public int importFile(String fileName, boolean wipe) {
		if (wipe) {
			// With wipe set, every existing rule is deleted before any line is read.
			if (!deleteAll()) return 0;
		}
		Map<Integer, String> catMap = DaoUtil.getJahasCategoryMap();
		int cnt = 0;
		for (String line: FileUtil.readLines(fileName, "UTF-8")) {
			line = line.trim();
			if (StringUtil.isEmpty(line) || line.startsWith("#")) continue;
			String[] parts = line.split(",");
			// Java's split drops trailing empty fields, so "T,foo,10," gives three parts and is
			// skipped, as is any line with five parts.
			if (parts.length != 4) continue;
			ClassifierRulesetData data = new ClassifierRulesetData();
			data.target = parts[0];
			data.keyword = parts[1];
			data.points = StringUtil.toInt(parts[2]);
			data.categoryId = StringUtil.toInt(parts[3]);
			data.keyword = ClassifierRulesetData.toDbKeyword(data.keyword);
			// Lines whose category is unknown or whose keyword fails the rule check are logged and
			// skipped, so one bad line does not stop the import.
			if (!catMap.containsKey(data.categoryId)) {
				logger.info("CRDiF, Category not found! - {}", data.keyword);
				continue;
			}
			if (!ParamChecker.isValidClassificationRule(data.keyword)) {
				logger.info("CRDiF, Invalid RegEx! - {}", data.keyword);
				continue;
			}
			// Passing false skips the per-row cache refresh; the cache is refreshed once after the
			// loop. Only rows that pass insert's own checks are counted.
			if (insert(data, false)) cnt++;
		}
		cacheRefresher.refresh("classifier_ruleset");
		return cnt;
	}

	public int importFile(String fileName) {
		int cnt = importFile(fileName, true);
		// The change counter rises only when at least one rule was imported.
		if (cnt > 0) bumpModCount();
		return cnt;
	}

	private boolean checkKeyword(ClassifierRulesetData data) {
		if (StringUtil.isEmpty(data.keyword)) {
			logger.error("CRDcP, Invalid keyword!");
			return false;
		}
		// Reject empty alternatives in the pattern
		if (data.keyword.contains("||") || data.keyword.contains("(|") || data.keyword.contains("|)")) {
			logger.error("CRDcP, Invalid keyword!");
			return false;
		}
		// An empty keyword, or one such as "foo||bar", is rejected before this check runs.
		if (!ParamChecker.isValidClassificationRule(data.keyword)) {
			logger.error("CRDcP, {}", "Not a valid classfication rule.");
			return false;
		}
		return true;
	}

	private boolean checkRule(ClassifierRulesetData data) {
		if (!checkKeyword(data)) return false;
		// A rule counts as a duplicate when its target, keyword and category all match an existing
		// rule.
		if (ParamChecker.isDupClassificationRule(data.target, data.keyword, data.categoryId)) {
			logger.error("CRDcPI, Rule already exists! - {}", data.keyword);
			return false;
		}
		Map<Integer, String> catMap = DaoUtil.getJahasCategoryMap();
		// Category 0 is always rejected, even if the map holds it.
		if (data.categoryId != 0 && catMap.containsKey(data.categoryId)) return true;
		logger.error("CRDcPI, Invalid category!");
		return false;
	}

	public boolean insert(ClassifierRulesetData data, boolean needClean) {
		// Sanitizing first means every check and the stored row use the cleaned values.
		data.sanitize();
		if (!checkRule(data)) return false;
		String sql = "insert into classifier_ruleset(target, keyword, points, category_id) values(?, ?, ?, ?)";
		try (Database db = DaoUtil.getDbConfig()) {
			db.update(sql, data.target, data.keyword, data.points, data.categoryId);
		}
		if (needClean) cacheRefresher.refresh("classifier_ruleset");
		return true;
	}

	private void bumpModCount() {
		try (Database db = DaoUtil.getDbConfig()) {
			// With no where clause, every row of classifier_setup is incremented.
			db.update("update classifier_setup set mod_cnt = mod_cnt + 1");
		}
	}

	public boolean insert(ClassifierRulesetData data) {
		boolean result = insert(data, true);
		if (result) bumpModCount();
		return result;
	}

	public boolean update(ClassifierRulesetData data) {
		data.sanitize();
		// Only the keyword checks run here, because target and category are not written; the
		// update changes keyword and points only.
		if (!checkKeyword(data)) return false;
		String sql = "update classifier_ruleset set keyword = ?, points = ? where id = ?";
		try (Database db = DaoUtil.getDbConfig()) {
			db.update(sql, data.keyword, data.points, data.id);
		}
		bumpModCount();
		cacheRefresher.refresh("classifier_ruleset");
		return true;
	}

	public Map<String, String> getTargetMap() {
		// A LinkedHashMap keeps the six targets in this order when they are listed.
		Map<String, String> map = new LinkedHashMap<>();
		map.put("T", "TITLE");
		map.put("A", "DOMAIN");
		map.put("D", "DESCRIPTION");
		map.put("K", "KEYWORDS");
		map.put("P", "DTDK TEXT");
		map.put("X", "BODY TEXT");
		return map;
	}

	public Map<Integer, String> getJahasCategoryMap() {
		return DaoUtil.getJahasCategoryMap();
	}

	public boolean restoreDefault() {
		boolean status = new JahaslistUpdater().populateRuleset();
		// The cache is refreshed only when the default rules were loaded.
		if (status) cacheRefresher.refresh("classifier_ruleset");
		return status;
	}

}
