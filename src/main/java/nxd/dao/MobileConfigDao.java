/*
 * Reads and writes the mobile configuration template held in the mobile_config table. update
 * sanitizes the data, rejects templates longer than 10000 characters, sets the template column
 * with no where clause, and invalidates the mobile_config cache. restoreDefault reads the template
 * file from the template directory and sends it through the same update path.
 */
package nxd.dao;

import admin.Paths;
import nxd.data.MobileConfigData;
import app.file.Database;
import app.file.DbQuery;
import app.file.FileUtil;

public class MobileConfigDao extends FirstDao {

	public boolean restoreDefault() {
		logger.info("MobileConfigDao.restoreDefault, Restore default for mobile config.");

		MobileConfigData cfg = new MobileConfigData();
		cfg.template = FileUtil.readText(Paths.tplDir + "/mobile-config.tpl");

		return update(cfg);
	}

	public MobileConfigData selectOne() {
		Database db = DaoUtil.getDbConfig();
		DbQuery q = db.openQuery("select * from mobile_config");

		MobileConfigData res = new MobileConfigData();
		res.template = q.getString("template");
		q.close();
		db.close();

		// The template is decoded only on this read path; update stores it as it stands after
		// sanitize.
		res.decode();

		return res;
	}

	private boolean checkParam(MobileConfigData cfg) {

		if (cfg.template.length() > 10000) {
			logger.error("MobileConfig.checkParam, mobile config size too big!");
			return false;
		}

		return true;
	}

	public boolean update(MobileConfigData cfg) {

		cfg.sanitize();
		if (!checkParam(cfg)) {
			return false;
		}

		try (Database db = DaoUtil.getDbConfig()) {
			String sql = "update mobile_config set template = ?";
			if (db.update(sql, new Object[] { cfg.template }) == false) {
				logger.error("DB error!");
				return false;
			}
		}

		cacheRefresher.invalidate("mobile_config");

		return true;
	}
}
