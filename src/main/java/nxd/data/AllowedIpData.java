/*
 * Holds the address lists for DNS allow and block, login access, GUI access and bypass-all.
 */
package nxd.data;

import app.file.StringUtil;

/**
 * AllowedIpData.java
 *
 * Defines DNS, login and GUI access control
 */
public class AllowedIpData extends FirstData {

    public String dnsAllowed = "";
    public String dnsBlocked = "";
    public String loginAllowed = "";
    public String guiAllowed = "";

    public String bypassAll = "";


    @Override
    public void sanitize() {
        dnsAllowed = StringUtil.truncate(dnsAllowed, 1000);
        dnsAllowed = dnsAllowed.toLowerCase();
        dnsAllowed = dnsAllowed.replaceAll(",", " ");

        dnsBlocked = StringUtil.truncate(dnsBlocked, 1000);
        dnsBlocked = dnsBlocked.toLowerCase();
        dnsBlocked = dnsBlocked.replaceAll(",", " ");

        loginAllowed = StringUtil.truncate(loginAllowed, 1000);
        loginAllowed = loginAllowed.toLowerCase();
        loginAllowed = loginAllowed.replaceAll(",", " ");

        guiAllowed = StringUtil.truncate(guiAllowed, 1000);
        guiAllowed = guiAllowed.toLowerCase();
        guiAllowed = guiAllowed.replaceAll(",", " ");

        bypassAll = StringUtil.truncate(bypassAll, 1000);
        bypassAll = bypassAll.toLowerCase();
        bypassAll = bypassAll.replaceAll(",", " ");
    }

}
