/*
 * Holds keyword-block filter settings; sanitize bounds the cache TTL to 60 to 3600 and caps the
 * keyword text at 100000 characters.
 */
package nxd.data;

import app.file.StringUtil;

public class PolicyCxBlockData extends FirstData {

    public boolean enableFilter = false;
    public int cacheTtl = 0;
    public String blockedKeyword = "";

    @Override
    public void sanitize() {
        cacheTtl = StringUtil.clamp(cacheTtl, 60, 3600);
        blockedKeyword = StringUtil.truncate(blockedKeyword, 100_000);
    }
}
