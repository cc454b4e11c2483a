/*
 * Holds the DNS allow, block and bypass-all lists as free text. sanitize caps each field with
 * StringUtil.truncate at 10000000 and lowercases it, leaving separators as given.
 */
package nxd.data;

import app.file.StringUtil;

/**
 * AccessControlData.java
 *
 * Defines DNS access control
 */
public class AccessControlData extends FirstData {

    public String dnsAllowed = "";
    public String dnsBlocked = "";

    public String bypassAll = "";


    @Override
    public void sanitize() {
        dnsAllowed = StringUtil.truncate(dnsAllowed, 10000000);
        dnsAllowed = dnsAllowed.toLowerCase();

        dnsBlocked = StringUtil.truncate(dnsBlocked, 10000000);
        dnsBlocked = dnsBlocked.toLowerCase();

        bypassAll = StringUtil.truncate(bypassAll, 10000000);
        bypassAll = bypassAll.toLowerCase();
    }

}
