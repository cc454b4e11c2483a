/*
 * Keeps integer tallies per string key in a HashMap; a missing key reads as 0.
 */
package app.maintenance;

import java.util.HashMap;

public class CountMap extends HashMap<String, Integer> {
	
	public CountMap() { super(); }
	
	/**
	 * For example, an absent key plus 3 stores and returns 3.
	 */
	public int addToCount(String key, int value) {
		int oldCnt = getCount(key);
		int newCnt = oldCnt + value;
		super.put(key, newCnt);
		return newCnt;
	}
	
	public void setCount(String key, int value) {
		super.put(key, value);
	}
	
	public Integer getCount(String key) {
		Integer i = super.get(key);
		if (i == null) {
			return 0;
		}
		return i;
	}

}
