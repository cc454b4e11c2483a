/*
 * Reads custom categories and their domains from the config DB for display. Each method opens its
 * own session in try-with-resources and returns plain data objects, so no state is kept between
 * calls.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;

import nxd.data.CategoryData;
import nxd.data.CategoryDomainData;
import app.file.Database;
import app.file.DbQuery;

/**
 * Custom categories (category_custom) and their domains (category_domain).
 */
public class CategoryCustomDao extends FirstDao {

	public List<CategoryData> selectList() {
		List<CategoryData> list = new ArrayList<>();
		// Sorted by name without case, with id as the tie-break between equal names.
		try (Database db = DaoUtil.getDbConfig(); DbQuery q = db.query("select * from category_custom order by lower(name), id")) {
			while (q.next()) {
				CategoryData d = new CategoryData();
				d.id = q.getInt("id");
				d.name = q.getString("name");
				d.description = q.getString("description");
				list.add(d);
			}
		}
		return list;
	}

	public List<CategoryDomainData> selectDomainList(int categoryId) {
		// Integer.MAX_VALUE as the limit returns every domain of the category.
		return selectDomainList(categoryId, Integer.MAX_VALUE);
	}

	public List<CategoryDomainData> selectDomainList(int categoryId, int maxDomain) {
		List<CategoryDomainData> list = new ArrayList<>();
		// With limit, the domain order makes the first maxDomain domains alphabetical.
		String sql = "select * from category_domain where category_id = ? order by domain limit ?";
		try (Database db = DaoUtil.getDbConfig(); DbQuery q = db.query(sql, categoryId, maxDomain)) {
			while (q.next()) {
				CategoryDomainData d = new CategoryDomainData();
				d.id = q.getInt("id");
				d.categoryId = q.getInt("category_id");
				d.domain = q.getString("domain");
				list.add(d);
			}
		}
		return list;
	}

	public int selectDomainCount(int categoryId) {
		try (Database db = DaoUtil.getDbConfig()) {
			return db.queryInt("select count(*) from category_domain where category_id = ?", categoryId);
		}
	}
}
