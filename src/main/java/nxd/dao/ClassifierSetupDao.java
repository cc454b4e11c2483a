/*
 * Reads and writes the classifier settings stored in the classifier_setup table. selectOne fills a
 * ClassifierSetupData from that table's columns, and update writes every field back and refreshes
 * the "classifier_setup" cache. Timeouts, retention days and the repository URL are stored as they
 * are, while each boolean flag goes through getFlag when read and StringUtil.toDbValue when
 * written.
 */
package nxd.dao;

import nxd.data.ClassifierSetupData;
import app.file.Database;
import app.file.DbQuery;
import app.file.StringUtil;

public class ClassifierSetupDao extends FirstDao {

	public ClassifierSetupData selectOne() {
		ClassifierSetupData data = new ClassifierSetupData();
		String sql = "select * from classifier_setup";
		try (Database db = DaoUtil.getDbConfig(); DbQuery rs = db.openQuery(sql)) {
			data.dnsTestTimeout = rs.getInt("dns_test_timeout");
			data.httpConnTimeout = rs.getInt("http_conn_timeout");
			data.httpReadTimeout = rs.getInt("http_read_timeout");
			data.classifiedRetentionDays = rs.getInt("classified_retention_days");
			// Flags are read with getFlag and written with StringUtil.toDbValue. Each flag
			// must use this same pair in both methods.
			data.disableDomainPatternDic = rs.getFlag("disable_domain_pattern_dic");
			data.disableClassification = rs.getFlag("disable_classification");
			data.repositoryUrl = rs.getString("repository_url");
			data.enableAutoUpdate = rs.getFlag("enable_auto_update");
			data.keepHtmlText = rs.getFlag("keep_html_text");
			data.disableDefaultRepository = rs.getFlag("disable_default_repository");
			data.disableCloudClassifier = rs.getFlag("disable_cloud_classifier");
		}
		return data;
	}

	public boolean update(ClassifierSetupData data) {
		// Sanitizing runs before the write, so the stored values are the cleaned ones.
		data.sanitize();
		// There is no where clause, so every row in classifier_setup gets these values. The
		// arguments below must stay in the same order as the placeholders.
		String sql = "update classifier_setup set dns_test_timeout = ?, http_conn_timeout = ?, http_read_timeout = ?"
			+ ", classified_retention_days = ?, disable_domain_pattern_dic = ?, disable_classification = ?"
			+ ", repository_url = ?, enable_auto_update = ?, keep_html_text = ?, disable_default_repository = ?"
			+ ", disable_cloud_classifier = ?"
			;
		try (Database db = DaoUtil.getDbConfig()) {
			db.update(sql, data.dnsTestTimeout, data.httpConnTimeout, data.httpReadTimeout
					, data.classifiedRetentionDays, StringUtil.toDbValue(data.disableDomainPatternDic), StringUtil.toDbValue(data.disableClassification)
					, data.repositoryUrl, StringUtil.toDbValue(data.enableAutoUpdate), StringUtil.toDbValue(data.keepHtmlText), StringUtil.toDbValue(data.disableDefaultRepository)
					, StringUtil.toDbValue(data.disableCloudClassifier)
					);
		}
		cacheRefresher.refresh("classifier_setup");
		return true;
	}

}
