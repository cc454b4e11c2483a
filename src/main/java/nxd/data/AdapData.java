/*
 * Extends LdapData with DNS server, DNS timeout and LDAP search-filter settings; sanitize runs the
 * parent's own sanitize first, which matters because the empty-dnsIp fallback reads host
 * afterwards.
 */
package nxd.data;

import app.file.StringUtil;
import app.file.LibNet;

/**
 * AdapData.java
 *
 * LDAP configuration and authentication information
 */
public class AdapData extends LdapData {
    public String dnsIp = "";
    public int dnsTimeout = 0;
    public boolean dnsLoadBalance = true;

    public static final String DEFAULT_USER_FILTER = "(&(objectCategory=person)(objectClass=user))";
    public String userFilter = "";

    public static final String DEFAULT_GRP_FILTER = "(objectClass=group)";
    public String grpFilter = "";

    @Override
    public void sanitize() {
        super.sanitize();

        dnsIp = StringUtil.truncate(dnsIp, 255);
        dnsIp = dnsIp.toLowerCase();

        if(StringUtil.isEmpty(dnsIp)) dnsIp = host;

        String[] ips = dnsIp.split(",");

        ips = StringUtil.nonNull(ips);

        dnsIp = "";
        int cnt = 0;
        for(String ip : ips) {
            if(LibNet.isIpv4(ip)) {
                if(cnt < 3) {
                    if(cnt++ > 0) dnsIp += ",";
                    dnsIp += ip;
                }
            }
        }

        // The timeout is clamped into 1 to 20, and empty filters fall back to the defaults
        // declared above.
        dnsTimeout = StringUtil.clamp(dnsTimeout, 1, 20);

        if(StringUtil.isEmpty(userFilter)) userFilter = DEFAULT_USER_FILTER;
        if(StringUtil.isEmpty(grpFilter)) grpFilter = DEFAULT_GRP_FILTER;
    }
}
