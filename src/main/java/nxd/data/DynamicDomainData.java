/*
 * Holds one dynamic DNS record: id, domain, IP and modification time. getMtime formats mtime
 * through DateFormats, while getMtimeOld converts a yyyyMMddHHmm value to MM/dd HH:mm and returns
 * "" when mtime is empty.
 */
package nxd.data;

import app.file.DateUtil;
import app.file.StringUtil;
import app.maintenance.DateFormats;

public class DynamicDomainData extends FirstData {

    public int id = 0;
    public String domain = "";
    public String ip = "";
    public String mtime = "";

    public String getMtimeOld() {
        String rs = "";

        if (!StringUtil.isEmpty(mtime)) {
            rs = DateUtil.convert("yyyyMMddHHmm", "MM/dd HH:mm", mtime);
        }

        return rs;
    }

    public String getMtime() {
        return DateFormats.toAltMinuteString(mtime);
    }
}
