/*
 * Holds one login request: client IP, user name, OS, assigned policies and group, and creation
 * time. sanitize replaces a zero policy id with 1. The getters format ctime and map the raw OS
 * code to a display name.
 */
package nxd.data;

import app.file.DateUtil;
import app.file.StringUtil;
import app.maintenance.DateFormats;

public class LoginRequestData extends FirstData {

    public int id = 0;
    public String ctime = "";
    public String uname = "";
    public String cltIp = "";
    public String osname = "";
    public int policyId = 0;
    public int ftPolicyId = 0;
    public int grpId = 0;

    @Override
    public void sanitize() {
        if (policyId == 0) {
            policyId = 1;
        }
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

    /**
     * Matching is by case-sensitive prefix, so "win10" gives "Windows" while "Win10" and "" give
     * "Unknown". Code that reads this getter never sees the raw osname value.
     */
    public String getOsname() {
        if (osname.startsWith("win")) {
            return "Windows";
        } else if (osname.startsWith("mac")) {
            return "Mac OS";
        } else if (osname.startsWith("chr")) {
            return "Chrome";
        } else if (osname.startsWith("and")) {
            return "Android";
        } else if (osname.startsWith("lin")) {
            return "Linux";
        } else {
            return "Unknown";
        }
    }

}
