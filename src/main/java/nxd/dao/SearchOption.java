/*
 * Collects search conditions as a column, an operator and a ready-quoted SQL literal, then joins
 * them into a where-clause body. addKw drops empty keys or values, sanitizes both, turns a
 * bracketed value into an exact match, doubles single quotes and adds % wildcards for the like
 * variants. The typed overloads convert their value to a string and use EQUAL. toSql writes each
 * condition as column, operator and literal, joined with and or or.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;

import app.file.StringUtil;

class SearchOption {
	public static final int EQUAL 		= 1;
	public static final int LIKE 		= 2;
	public static final int PRE_LIKE	= 3;
	public static final int POST_LIKE 	= 4;
	public static final int GT 			= 5;
	public static final int GE 			= 6;
	public static final int LT 			= 7;
	public static final int LE 			= 8;
	public static final int AND			= 11;
	public static final int OR			= 12;
	
	public List<SearchKeyword> kwList = null;
	
	public SearchOption() {
		kwList = new ArrayList<>();
	}
	
	public int size() {
		return kwList.size();
	}

	/**
	 * Values are inlined as literals in the SQL that toSql returns, not passed as bind parameters.
	 */
	public void addKw(String key, String val, int operator) {
		if (StringUtil.isEmpty(key) || StringUtil.isEmpty(val)) return;
		key = StringUtil.sanitize(key);
		val = StringUtil.sanitize(val);
		
		// 値をブラケットで囲む場合、ブラケットを外してoperatorにEQUALを適用する
		if (isBracketed(val)) {
			// Brackets removed and equality operator applied
			val = val.replaceAll("^\\[|\\]$", "");
			operator = EQUAL;
		}
		
		// Single quotes are doubled for the SQL literal, e.g. a'b becomes 'a''b'.
		val = val.replace("'", "''");
		
		String param = "'" + val + "'";
		
		// For val ab, LIKE gives '%ab%', PRE_LIKE gives '%ab' and POST_LIKE gives 'ab%'.
		if (operator == LIKE) param = "'%" + val + "%'";
		else if (operator == PRE_LIKE) param = "'%" + val + "'";
		else if (operator == POST_LIKE) param = "'" + val + "%'";
		
		SearchKeyword o = new SearchKeyword(this);
		o.column = key;
		o.param = param;
		o.operator = operator;
		kwList.add(o);
	}
	
	public void addKw(String key, boolean val) {
		if (val) {
			addKw(key, "TRUE", SearchOption.EQUAL);
		}
		else {
			addKw(key, "FALSE", SearchOption.EQUAL);
		}
	}
	
	public void addKw(String key, int val) {
		addKw(key, val + "", EQUAL);
	}
	
	public void addKw(String key, long val) {
		addKw(key, val + "", EQUAL);
	}
	
	private boolean isBracketed(String s) {
		if (s.startsWith("[") && s.endsWith("]")) return true;
		return false;
	}
	
	/**
	 * An empty list gives an empty string; any connWord other than AND joins with or.
	 */
	public String toSql(int connWord) {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		
		for (SearchKeyword o: kwList) {
			if (i > 0) {
				if (connWord == AND) {
					sb.append(" and ");
				}
				else {
					sb.append(" or ");
				}
			}
			
			sb.append(o.column);
			if (o.operator == EQUAL) {
				sb.append(" = ");
			}
			else if (o.operator == LIKE) {
				sb.append(" like ");
			}
			else if (o.operator == PRE_LIKE) {
				sb.append(" like ");
			}
			else if (o.operator == POST_LIKE) {
				sb.append(" like ");
			}
			else if (o.operator == GT) {
				sb.append(" > ");
			}
			else if (o.operator == GE) {
				sb.append(" >= ");
			}
			else if (o.operator == LT) {
				sb.append(" < ");
			}
			else if (o.operator == LE) {
				sb.append(" <= ");
			}
			sb.append(o.param);
			i++;
		}
		return sb.toString().trim();
	}
}
