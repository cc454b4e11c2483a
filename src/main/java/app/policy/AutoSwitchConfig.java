/*
 * Holds auto-switch settings in public fields and turns them into two JSON payloads. buildPayloads
 * clears and refills a main object and an aux object from those fields, the application config and
 * the domain info cache summary, and the two getters return them as JSON text. Callers set the
 * fields, then call buildPayloads, then read the payloads; before the first build, each getter
 * returns an empty object. buildPayloads and the getters lock the same instance, so a reader never
 * sees a half-built payload.
 */
package app.policy;

import admin.AppConfig;
import app.welvito.DomainInfoCache;
import app.file.DateUtil;
import app.file.StringUtil;
import app.maintenance.TokenUtils;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class AutoSwitchConfig
{
    private static AutoSwitchConfig instance = null;

    private AppConfig config = null;

    public static final String AUTO_SWITCH_PREFIX = "auto-switch-";

    public boolean enableFilter = false;
    public String dnsName = "";
    public String ldapDomains = "";
    public String adDomain = "";
    public boolean userAgentEnabled = false;

    private JSONObject mainPayload = null;

    public boolean enableAll = false;
    public String bypassPatterns = "";

    private JSONObject auxPayload = null;

    private AutoSwitchConfig()
    {
        config = AppConfig.getInstance();
        mainPayload = new JSONObject();
        auxPayload = new JSONObject();
    }

    public static AutoSwitchConfig getInstance()
    {
        if (instance == null) {
            instance = new AutoSwitchConfig();
        }
        return instance;
    }

    public synchronized void buildPayloads()
    {
        // Clearing first matters because "sb" and "ua" are only written when true; without it, a
        // key from an earlier build would survive after its setting was turned off.
        mainPayload.clear();

        auxPayload.clear();

        /////////////////////////////////////////////////////////////////////////
        // Main

        mainPayload.put("ef", enableFilter);

        auxPayload.put("ea", enableAll);

        if (config.safeBrowsing) {
            mainPayload.put("sb", true);
        }

        mainPayload.put("up", 120);

        mainPayload.put("nv", "4.6.9.3");

        mainPayload.put("dn", dnsName);

        JSONArray ldapZones = new JSONArray();
        // Entries are split on runs of whitespace, and a leading space yields an empty first
        // element that the check below drops, along with entries starting with "#". Example: "
        // corp.local #old lab.local" gives ["corp.local","lab.local"].
        String[] arr = ldapDomains.split("\\s+");

        for (String str : arr) {
            str = str.trim();

            if (StringUtil.isEmpty(str) || str.startsWith("#"))
                continue;

            ldapZones.add(str);
        }

        mainPayload.put("ld", ldapZones);

        mainPayload.put("tb", DomainInfoCache.getInstance().getSummary());

        mainPayload.put("ad", adDomain);

        if (userAgentEnabled) {
            mainPayload.put("ua", true);
        }

        /////////////////////////////////////////////////////////////////////////
        // Aux

        JSONArray patternSet = new JSONArray();

        // Unlike the LDAP list, "#" entries are kept here; only the empty pieces left by leading
        // whitespace are dropped.
        String[] patterns = bypassPatterns.split("\\s+");

        for (String pattern : patterns) {
            if (StringUtil.isEmpty(pattern))
                continue;
            patternSet.add(pattern);
        }

        auxPayload.put("bp", patternSet);
    }

    public synchronized String getMainPayloadJson()
    {
        return mainPayload.toString();
    }

    public synchronized String getAuxPayloadJson()
    {
        return auxPayload.toString();
    }

    public static String generateHostname()
    {
        // The result is auto-switch-, then four lowercase alphanumerics, the DateUtil timestamp
        // suffix, a dot, five lowercase letters and ".local".
        StringBuilder sb = new StringBuilder();
        sb.append(AUTO_SWITCH_PREFIX);
        sb.append(TokenUtils.randomAlphanumeric(4).toLowerCase());
        sb.append(DateUtil.timestampSuffix());
        sb.append(".");
        sb.append(TokenUtils.randomLetters(5).toLowerCase());
        sb.append(".local");

        return sb.toString();
    }
}
