package nxd.data;

import java.util.HashMap;
import java.util.Map;

import app.file.StringUtil;

/**
 * A whitelist domain (whitelist) or keyword (whitelist_kw) entry.
 */
public class WhitelistData extends FirstData {
    public int id = 0;
    public String domain = "";
    public String keyword = "";
    public String description = "";
    public boolean bypassAuth = false;
    public boolean bypassFilter = false;
    public boolean bypassLog = false;
    public boolean adminBlock = false;
    public boolean dropPacket = false;
    // policy id -> name of the policies this entry is applied to
    public Map<Integer, String> appliedPolicyMap = new HashMap<>();
    // policy ids from the form
    public String[] appliedPolicyArr = new String[0];

    @Override
    public void sanitize() {
        // Truncation comes before trim, so the stored value can end up shorter than 255.
        // Lowercasing makes matches independent of case.
        domain = StringUtil.truncate(domain, 255).toLowerCase().trim();
        keyword = StringUtil.truncate(keyword, 255).toLowerCase().trim();
        // The description keeps its case and spaces; only its length is limited.
        description = StringUtil.truncate(description, 100);
    }
}
