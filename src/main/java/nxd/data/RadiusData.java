/*
 * Holds RADIUS accounting settings: port, shared secret, logout, auto-add flags, default group and
 * local domains. sanitize bounds the port to the 1 to 65535 range and rebuilds the domain list.
 */
package nxd.data;

import app.file.StringUtil;

public class RadiusData extends FirstData {

    public int radiusAcctPort = 0;
    public String radiusSharedSecret = "";
    public boolean radiusEnableLogout = false;
    public boolean useRadius = false;
    public String radiusLocalDomain = "";
    public int radiusGrpId = 0;
    public boolean radiusAddNew = false;

    @Override
    public void sanitize() {
        radiusAcctPort = StringUtil.clamp(radiusAcctPort, 1, 65535);

        radiusLocalDomain = StringUtil.truncate(radiusLocalDomain, 255).toLowerCase();
        radiusLocalDomain = radiusLocalDomain.replaceAll("\\s+", "");

        // This rebuilds the list in the same way as localDomain in DnsSetupData: a leading "." or
        // "*." is stripped, empty entries are skipped, and at most eight domains are kept.
        String[] domainArr = StringUtil.nonNullArray(radiusLocalDomain.split(","));
        int itemNo = 0;
        radiusLocalDomain = "";

        for (String s : domainArr) {
            s = s.trim().replaceFirst("^\\.|^\\*\\.", "");

            if (StringUtil.isEmpty(s)) {
                continue;
            }

            if (itemNo > 0) {
                radiusLocalDomain += ",";
            }

            radiusLocalDomain += s;

            ++itemNo;

            if (itemNo >= 8) {
                break;
            }
        }
    }
}
