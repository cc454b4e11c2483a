/*
 * Holds web-proxy policy settings: blocking switches, blocked keywords, the semicolon-separated IE
 * proxy bypass list and a cache TTL. sanitize lowercases and caps the texts, and reduces each
 * bypass entry with LibNet.getUrlBase.
 */
package nxd.data;

import app.file.LibNet;
import app.file.StringUtil;

public class PolicyProxyData extends FirstData {

    public boolean enableProxy = false;
    public boolean blockHttps = false;
    public boolean safeSearch = false;
    public boolean blockIpHost = false;
    public boolean blockOtherBrowser = false;
    public String blockedKeyword = "";
    public String ieProxyBypass = "";
    public int cacheTtl = 0;

    @Override
    public void sanitize() {
        // Lowercasing happens before truncation, so the 3000-character cap applies to the
        // lowercased text.
        blockedKeyword = blockedKeyword.toLowerCase();
        blockedKeyword = StringUtil.truncate(blockedKeyword, 3_000);
        ieProxyBypass = ieProxyBypass.replaceAll("\\s+", "");
        ieProxyBypass = ieProxyBypass.toLowerCase();
        ieProxyBypass = StringUtil.truncate(ieProxyBypass, 1000);

        // Whitespace is already removed, so the split gives bare entries; String.split drops
        // trailing empty entries, so a final ";" is lost when the list is rejoined.
        String[] arr = ieProxyBypass.split(";");

        for (int i = 0; i < arr.length; ++i) {
            arr[i] = LibNet.getUrlBase(arr[i]);
        }

        ieProxyBypass = StringUtil.join(arr, ";");
        cacheTtl = StringUtil.clamp(cacheTtl, 60, 3_600);
    }
}
