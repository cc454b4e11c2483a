/*
 * Holds one redirection rule from src to dst; sanitize caps both at 255 characters and lowercases
 * them, so matching is done on lowercase text.
 */
package nxd.data;

import app.file.StringUtil;

public class RedirectionData extends FirstData {

    public int id = 0;
    public String src = "";
    public String dst = "";

    @Override
    public void sanitize() {
        src = StringUtil.truncate(src, 255).toLowerCase();
        dst = StringUtil.truncate(dst, 255).toLowerCase();
    }

}
