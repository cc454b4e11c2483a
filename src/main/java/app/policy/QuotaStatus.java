/*
 * Singleton with one JSON payload. buildPayload rewrites it under key "bq" with the display form
 * of DnsSetup's blocked request type taken for the range 0 to 270, and getPayloadJson returns it
 * as text, "{}" before the first build.
 */
package app.policy;

import admin.AppConfig;
import app.file.StringUtil;
import dns.resolver.DnsSetup;

import org.json.simple.JSONObject;

public class QuotaStatus
{
    private static QuotaStatus instance = null;

    AppConfig config = null;

    private JSONObject payload = null;

    private QuotaStatus()
    {
        config = AppConfig.getInstance();
        payload = new JSONObject();
    }

    public static QuotaStatus getInstance()
    {
        if (instance == null) {
            instance = new QuotaStatus();
        }
        return instance;
    }

    public synchronized void buildPayload()
    {
        payload.clear();

        payload.put("bq", StringUtil.toDisplay(DnsSetup.getInstance().blockedRequestType.get(0, 270)));
    }

    public synchronized String getPayloadJson()
    {
        return payload.toString();
    }
}
