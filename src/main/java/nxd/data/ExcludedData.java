/*
 * Holds one excluded domain with its reason and creation time. sanitize is deliberately empty, so
 * values are kept exactly as assigned. The two getters format ctime: one through DateFormats, the
 * other from yyyyMMddHHmm to MM/dd HH:mm, with "" for an empty value.
 */
package nxd.data;

import app.file.DateUtil;
import app.file.StringUtil;
import app.maintenance.DateFormats;

public class ExcludedData extends FirstData {

    public int id = 0;
    public String ctime = "";
    public String domain = "";
    public String reason = "";

    @Override
    public void sanitize() {
    }

    public String getCtimeOld() {
        String rs = "";

        if (!StringUtil.isEmpty(ctime)) {
            rs = DateUtil.convert("yyyyMMddHHmm", "MM/dd HH:mm", ctime);
        }

        return rs;
    }

    public String getCtime() {
        return DateFormats.toAltMinuteString(ctime);
    }
}
