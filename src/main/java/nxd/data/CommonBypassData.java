package nxd.data;

import app.file.StringUtil;

/**
 * CommonBypassData.java
 *
 * Defines domains that will bypass authentication and or filtering
 */
public class CommonBypassData extends FirstData {

    public boolean bypassAuth = false;
    public boolean bypassFilter = false;
    public String domain = "";

    @Override
    public void sanitize() {
        // A single value holds the whole domain list, capped at 100,000 characters.
        domain = StringUtil.truncate(domain, 100000);
    }

}
