/*
 * Holds one directory-server connection: host, bind credentials, base DN, sync period, SSL options
 * and server type. sanitize bounds the text fields and limits ldapType to the two types it
 * accepts. The remaining methods turn flags and the type into Y/N strings, type labels and
 * booleans.
 */
package nxd.data;

import app.file.StringUtil;

public class LdapData extends FirstData {

    /**
     * The type constants are distinct bit values: 1, 2 and 4.
     */
    public static final int TYPE_AD = 0x01;
    public static final int TYPE_LD = 0x02;
    public static final int TYPE_AZ = 0x04;
    public int id = 0;
    public String host = "";
    public String admin = "";
    public String passwd = "";
    public String basedn = "";
    public String domain = "";
    public int period = 0;
    public boolean zoneTransfer = false;
    public boolean followReferral = false;
    public int ldapType = 0;
    public String passwdNotEncoded = "";
    public String excludeKeyword = "";
    public boolean useSsl = false;
    public int port = 0;
    public String sslCertificateCn = "";
    public boolean excludeEmptyGroup = true;

    @Override
    public void sanitize() {
        host = StringUtil.truncate(host, 255);
        admin = StringUtil.truncate(admin, 255);
        basedn = StringUtil.truncate(basedn, 255);
        domain = StringUtil.truncate(domain, 255);

        // Only TYPE_AD and TYPE_LD are kept. Any other value, including TYPE_AZ and the default 0,
        // is reset to TYPE_AD.
        if (ldapType != TYPE_AD && ldapType != TYPE_LD) {
            ldapType = TYPE_AD;
        }

        // A negative period becomes 0; no upper limit is applied.
        period = (period < 0) ? 0 : period;
        excludeKeyword = StringUtil.truncate(excludeKeyword, 2000);
        // The certificate CN is lowercased so it can be compared without regard to case; passwd
        // and passwdNotEncoded are not touched by sanitize.
        sslCertificateCn = StringUtil.truncate(sslCertificateCn, 255).toLowerCase();
    }

    public String getZoneTransferYn() {
        if (zoneTransfer == true) {
            return "Y";
        } else {
            return "N";
        }
    }

    public String getFollowReferralYn() {
        if (followReferral == true) {
            return "Y";
        } else {
            return "N";
        }
    }

    /**
     * Returns "" for any type other than AD and LD; after sanitize has run, that case cannot
     * occur.
     */
    public String getLdapType() {
        String rs = "";

        if (ldapType == TYPE_AD) {
            rs = "AD";
        } else if (ldapType == TYPE_LD) {
            rs = "LD";
        }

        return rs;
    }

    public boolean isActiveDirectory() {
        return (ldapType == TYPE_AD) ? true : false;
    }

    public boolean isOpenLdap() {
        return (ldapType == TYPE_LD) ? true : false;
    }
}
