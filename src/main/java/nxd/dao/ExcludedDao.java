/*
 * Lists, counts and deletes rows of the domain_excluded table for a paged view, using the
 * inherited searchOption, limit and page. addKw sets a LIKE filter on domain only when the search
 * option is still empty. buildWhereClause joins the options with OR and is shared by selectCount
 * and selectList, so the count and the page see the same filter. fillData maps one row to
 * ExcludedData for both selectList and selectOne. Each method opens its own connection from
 * DaoUtil.getDbJahaslistMaster in try-with-resources.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;

import nxd.data.ExcludedData;
import app.file.Database;
import app.file.DbQuery;
import app.file.StringUtil;

/**
 * Dao and DBMS interfacing class::excluded domain 
 */
public class ExcludedDao extends FirstDao {
	
	/**
	 * Add keyword to search option
	 */
	public void addKw(String value) {
		if (searchOption.size() > 0) {
			// No keyword is set when column and key is set.
			return;
		}
		// The keyword is matched against the domain column only, so a search never looks at
		// reason.
		searchOption.addKw("domain", value, SearchOption.LIKE);
	}
	
	private String buildWhereClause() {
		String where = searchOption.toSql(SearchOption.OR);
		// With no search option set the clause is empty, and the count and list queries cover the
		// whole table.
		if (StringUtil.isEmpty(where)) {
			return "";
		} else {
			return " where " + where;
		}
	}
	
	public int selectCount() { 
		String sql = buildWhereClause();
		
		try (Database db = DaoUtil.getDbJahaslistMaster()) {
			return db.queryInt("select count(*) from domain_excluded" + sql); 
		}
	}
	
	public boolean delete(int id) { 
		String sql = "delete from domain_excluded where id = ?";
		try (Database db = DaoUtil.getDbJahaslistMaster()) {
			db.update(sql, new Object[]{id});
		}
		return true;
	}
	
	public boolean deleteAll() { 
		// Truncate takes no where clause, so it ignores any search option set on this DAO.
		String sql = "truncate table domain_excluded";
		try (Database db = DaoUtil.getDbJahaslistMaster()) {
			db.update(sql);
		}
		return true;
	}

	public ExcludedData fillData(DbQuery rs) {
		ExcludedData data = new ExcludedData();
		data.id    = rs.getInt("id");
		data.ctime = rs.getString("ctime");
		data.domain = rs.getString("domain");
		data.reason = rs.getString("reason");
		return data; 	
	}

	public List<ExcludedData> selectList() { 
		
		String sql = buildWhereClause();
		// limit and page are inherited fields, 25 and 1 unless the caller sets them first.
		int start = StringUtil.getStartIndex(limit, page);
		List<ExcludedData> list = new ArrayList<ExcludedData>();
		
		sql = "select * from domain_excluded"+ sql;
		// Sorting by id descending keeps page contents stable; the limit clause takes the offset
		// first, then the row count.
		sql +=  String.format(" order by id desc limit %s, %s", start, limit);
		
		try (Database db = DaoUtil.getDbJahaslistMaster()) {
			
			try (DbQuery rs = db.query(sql)) {
				while (rs.next()) {
					ExcludedData data = fillData(rs);
					list.add(data);
				}
			}
		}
		return list;
	}
	
	public ExcludedData selectOne(int id) { 
		
		ExcludedData data = null;
		
		String sql = "select * from domain_excluded where id = ?";
		try (Database db = DaoUtil.getDbJahaslistMaster()) {
			
			try (DbQuery rs = db.openQuery(sql, new Object[]{id})) {
				
				// data stays null when openQuery returns null, so callers must handle a null
				// result.
				if (rs != null) data = fillData(rs);
			}
		}
		return data;
	}

}
