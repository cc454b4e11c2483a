package nxd.dao;

/**
 * One search condition of a SearchOption: column, quoted value and operator code.
 */
class SearchKeyword {
	/**
	 * Defaults are empty strings and 0, never null.
	 */
	public String column = "";
	public String param = "";
	public int operator = 0;

	/**
	 * Reads nothing from the option, so all three fields keep their defaults.
	 */
	public SearchKeyword(SearchOption option) {
	}
}
