/*
 * Orders IP strings by their LibNet.ipToLong values rather than by text.
 */
package app.maintenance;

import java.util.Comparator;

import app.file.LibNet;

public class IpAddressComparator implements Comparator {
	
	public int compareIps(String s1, String s2) {
		long l1 = LibNet.ipToLong(s1);
		long l2 = LibNet.ipToLong(s2);
		return Long.compare(l1, l2);
	}
	
  @Override
  public int compare(Object x, Object y) {
    // Raw Comparator: non-String elements fail this cast.
    return this.compareIps((String)x, (String)y);
  }

}
