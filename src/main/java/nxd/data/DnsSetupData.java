/*
 * Holds DNS resolver settings: upstream servers, caches, local and dynamic DNS, DNS over HTTPS,
 * request filtering and record-type lists. sanitize bounds the numeric fields and rebuilds the
 * list-valued strings into canonical comma lists. It also switches off a feature flag when the
 * value that feature depends on ends up empty, so the flags must be read after sanitize has run.
 */
package nxd.data;

import app.file.LibNet;
import app.file.StringUtil;

public class DnsSetupData extends FirstData {

    public String upstreamDns1 = "";
    public String upstreamDns2 = "";
    public String upstreamDns3 = "";
    public int upstreamTimeout = 0;
    public boolean upstreamLoadBalance = true;
    public int cltCacheTtl = 0;
    public int respCacheSize = 0;
    public boolean usePersistentCache = false;
    public boolean useNegativeCache = false;
    public boolean minimalResponses = false;
    public String localDns = "";
    public String localDomain = "";
    public int localTimeout = 0;
    public boolean localLoadBalance = true;
    public boolean useLocalDns = false;
    public String dynamicDnsDomain = "";
    public int dynamicDnsTtl = 0;
    public boolean enableDynamicDns = false;
    public int inMemoryCacheSize = 0;
    public int persistentCacheSize = 0;
    public int negativeCacheSize = 0;
    public int minCacheTtl = 0;
    public int blockCacheTtl = 60;
    public int httpsDnsType = 1;
    public String httpsDnsUrl = "";
    public int httpsDnsTimeout = 0;
    public boolean failsafeWithUdp53 = false;
    public boolean useHttpsDns = false;
    public boolean dropAttackRequestByDomain = false;
    public boolean dropAttackRequestByIp = false;
    public boolean dropHostnameWithoutDomain = false;
    public boolean dropPtrForPrivateIp = false;
    public boolean allowPtrForServerIp = false;
    public String allowedRequestType = "";
    public String blockedRequestType = "";

    @Override
    public void sanitize() {
        upstreamTimeout = StringUtil.clamp(upstreamTimeout, 1, 20);
        respCacheSize = StringUtil.clamp(respCacheSize, 100_000, 10_000_000);
        minCacheTtl = StringUtil.clamp(minCacheTtl, 0, 3600);
        blockCacheTtl = StringUtil.clamp(blockCacheTtl, 0, 3600);
        localDns = StringUtil.truncate(localDns, 255).toLowerCase();
        localDns = localDns.replaceAll("\\s+", "");
        String[] dnsArr = StringUtil.nonNullArray(localDns.split(","));
        int itemNo = 0;
        // localDns is rebuilt from scratch. Entries that LibNet.isIpv4 rejects are skipped, kept
        // entries are joined with commas, and the loop stops after three. For example, four valid
        // addresses keep only the first three.
        localDns = "";

        for (String s : dnsArr) {
            if (LibNet.isIpv4(s) == false) {
                continue;
            }

            // itemNo counts only kept entries, so a comma goes between addresses and never before
            // the first one.
            if (itemNo > 0) {
                localDns += ",";
            }

            localDns += s;

            ++itemNo;

            if (itemNo >= 3) {
                break;
            }
        }

        localDomain = StringUtil.truncate(localDomain, 255).toLowerCase();
        localDomain = localDomain.replaceAll("\\s+", "");
        String[] domainArr = StringUtil.nonNullArray(localDomain.split(","));
        itemNo = 0;
        localDomain = "";

        for (String s : domainArr) {
            // One leading "." or "*." is removed, so ".corp.local" and "*.corp.local" are both
            // stored as "corp.local". Entries left empty, such as a lone "." or the gap in ",,",
            // are skipped and do not count toward the limit of eight.
            s = s.trim().replaceFirst("^\\.|^\\*\\.", "");

            if (StringUtil.isEmpty(s)) {
                continue;
            }

            if (itemNo > 0) {
                localDomain += ",";
            }

            localDomain += s;

            ++itemNo;

            if (itemNo >= 8) {
                break;
            }
        }

        localTimeout = StringUtil.clamp(localTimeout, 1, 20);

        // Local DNS stays enabled only when at least one server and at least one domain survived
        // the filtering above.
        if (StringUtil.isEmpty(localDns) || StringUtil.isEmpty(localDomain)) {
            useLocalDns = false;
        }

        dynamicDnsDomain = StringUtil.truncate(dynamicDnsDomain, 255).toLowerCase();
        // Commas become spaces and everything from the first whitespace onward is cut, so only the
        // first domain is kept; trailing dots are then stripped. For example, "Home.Example.com.,
        // other.net" becomes "home.example.com".
        dynamicDnsDomain = dynamicDnsDomain.replaceAll(",", " ");
        dynamicDnsDomain = dynamicDnsDomain.replaceAll("\\s+.*$", "");
        dynamicDnsDomain = dynamicDnsDomain.replaceAll("\\.+$", "").trim();

        // A name with no dot, such as "localhost", is cleared, which in turn turns
        // enableDynamicDns off below.
        if (dynamicDnsDomain.indexOf('.') == -1) {
            dynamicDnsDomain = "";
        }

        if (StringUtil.isEmpty(dynamicDnsDomain)) {
            enableDynamicDns = false;
        }

        dynamicDnsTtl = StringUtil.clamp(dynamicDnsTtl, 60, 86400);
        httpsDnsType = StringUtil.clamp(httpsDnsType, 1, 3);
        httpsDnsUrl = StringUtil.truncate(httpsDnsUrl, 255);
        httpsDnsTimeout = StringUtil.clamp(httpsDnsTimeout, 1, 20);

        // Only type 3 requires a URL. For other types, useHttpsDns is left as it is even when
        // httpsDnsUrl is empty.
        if (httpsDnsType == 3) {
            if (StringUtil.isEmpty(httpsDnsUrl)) {
                useHttpsDns = false;
            }
        }

        allowedRequestType = StringUtil.truncate(allowedRequestType, 1024).toLowerCase();
        blockedRequestType = StringUtil.truncate(blockedRequestType, 1024).toLowerCase();

        // Each run of non-digits becomes a space, then the spaces become commas, leaving a comma
        // list of numbers. For example, " 1; 28 ,abc 33" becomes "1,28,33", and text with no
        // digits becomes "".
        allowedRequestType = allowedRequestType.replaceAll("\\D+", " ").trim().replaceAll("\\s+", ",");
        blockedRequestType = blockedRequestType.replaceAll("\\D+", " ").trim().replaceAll("\\s+", ",");
    }
}
