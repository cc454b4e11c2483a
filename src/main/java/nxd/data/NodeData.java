/*
 * Holds the status of one node: IP, last-access time, and request, block, user and client-IP
 * counts. Its two getters format atime through DateFormats, or from yyyyMMddHHmm to MM/dd HH:mm
 * with "" for an empty value.
 */
package nxd.data;

import app.file.DateUtil;
import app.file.StringUtil;
import app.maintenance.DateFormats;

public class NodeData extends FirstData {

    public int id = 0;
    public String nodeIp = "";
    public String atime = "";
    public int reqCnt = 0;
    public int blockCnt = 0;
    public int userCnt = 0;
    public int cltIpCnt = 0;

    public String getAtimeOld() {
        String rs = "";

        if (!StringUtil.isEmpty(atime)) {
            rs = DateUtil.convert("yyyyMMddHHmm", "MM/dd HH:mm", atime);
        }

        return rs;
    }

    public String getAtime() {
        return DateFormats.toAltMinuteString(atime);
    }
}
