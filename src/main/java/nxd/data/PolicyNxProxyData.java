/*
 * Holds proxy-agent policy settings: local DNS servers and domains, the auto-switch hostname,
 * Android enablement and bypassed packages. sanitize filters the DNS list, keeps the domains as
 * space-separated text, and always leaves autoSwitchDomain carrying the "auto-switch-" prefix.
 */
package nxd.data;

import app.file.LibNet;
import app.file.StringUtil;
import app.policy.AutoSwitchConfig;

public class PolicyNxProxyData extends FirstData {

    public boolean enableFilter = false;
    public String localDns = "";
    public String localDomain = "";
    public String autoSwitchDomain = "";
    public boolean useAutoSwitch = false;
    public boolean enableAndroid = false;
    public String bypassedPackages = "";

    @Override
    public void sanitize() {
        localDns = StringUtil.truncate(localDns, 255).toLowerCase();
        localDns = localDns.replaceAll("\\s+", "");
        String[] dnsArr = StringUtil.nonNullArray(localDns.split(","));
        int itemNo = 0;
        // This rebuilds the list as in DnsSetupData: only IPv4 entries are kept, joined with
        // commas, up to three.
        localDns = "";

        for (String s : dnsArr) {
            if (LibNet.isIpv4(s) == false) {
                continue;
            }

            if (itemNo > 0) {
                localDns += ",";
            }

            localDns += s;

            ++itemNo;

            if (itemNo >= 3) {
                break;
            }
        }

        // Unlike DnsSetupData, the domains are not filtered one by one; commas just become spaces,
        // and the result is lowercased and capped at 6000 characters.
        localDomain = localDomain.replaceAll(",", " ").toLowerCase();
        localDomain = StringUtil.truncate(localDomain, 6_000);
        autoSwitchDomain = autoSwitchDomain.replaceAll("\\s+", "").toLowerCase();

        // A value shorter than 4 characters, longer than 255 or without a dot, including "", is
        // replaced by a generated hostname.
        if (autoSwitchDomain.length() < 4 || autoSwitchDomain.length() > 255 || !autoSwitchDomain.contains(".")) {
            autoSwitchDomain = AutoSwitchConfig.generateHostname();
        }
        // The prefix check runs after any replacement and does not double an existing prefix;
        // "Corp.Example.com" becomes "auto-switch-corp.example.com".
        if (!autoSwitchDomain.startsWith("auto-switch-")) {
            autoSwitchDomain = "auto-switch-" + autoSwitchDomain;
        }

        bypassedPackages = StringUtil.truncate(bypassedPackages, 10_000);
    }
}
