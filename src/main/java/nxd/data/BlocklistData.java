package nxd.data;

import app.file.StringUtil;

/**
 * BlocklistData.java
 *
 * Holds blocklist information
 */


public class BlocklistData extends FirstData {

    public int id = 0;
    public String url = "";             // file location
    public int categoryId = 0;          // blocklist category
    public String categoryName = "";

    public int mergeCnt = 0;            // number of domains merged
    public long lastFileSize = 0;
    public int priority = 0;            // for manual sorting

    public boolean bypassDnsCheck = false; // skip domain resolution check


    //----- METHODS -----------------------------------------------------

    @Override
    public void sanitize() {
        url = StringUtil.truncate(url, 255);

        // categoryId is forced into 1..99, so an unset 0 becomes 1. Priority ranges over -1..1000.
        categoryId = StringUtil.clamp(categoryId, 1, 99);
        priority = StringUtil.clamp(priority, -1, 1000);
    }
}
