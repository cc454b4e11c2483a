/*
 * Plain holder of four boolean flags, each false by default.
 */
package nxd.data;

public class PolicyGloblistData extends FirstData {
    public boolean adRemove = false;
    public boolean blockAds = false;
    public boolean blockPhimal = false;
    public boolean blockPorn = false;
}
