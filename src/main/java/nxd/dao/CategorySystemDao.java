package nxd.dao;

import java.util.ArrayList;
import java.util.List;

import admin.AppConfig;
import nxd.data.CategoryData;
import app.file.Database;
import app.file.DbQuery;

/**
 * The categories of the category DB in use (category_jahas), read only.
 */
public class CategorySystemDao extends FirstDao {
	// blacklist type of the Globlist category DB
	public static final int GLOBLIST = 1;

	public List<CategoryData> selectList() {
		List<CategoryData> list = new ArrayList<>();
		try (Database db = DaoUtil.getDbConfig(); DbQuery q = db.query("select * from category_jahas order by id")) {
			while (q.next()) {
				CategoryData d = new CategoryData();
				d.id = q.getInt("id");
				d.name = q.getString("name");
				d.description = q.getString("description");
				// systemFlag marks these categories as coming from category_jahas, not
				// category_custom.
				d.systemFlag = true;
				list.add(d);
			}
		}
		return list;
	}

	/**
	 * True only for blacklist type 1.
	 */
	public boolean isGloblist() {
		return AppConfig.getInstance().blacklistType == GLOBLIST;
	}
}
