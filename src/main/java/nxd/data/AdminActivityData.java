/*
 * One admin activity record: who acted, from which client address, on which page, what action was
 * taken and of what admin type. sanitize caps uname at 64, upage and action at 255 and cltIp at
 * 40, and the getters format values for display.
 */
package nxd.data;

import app.file.StringUtil;
import app.maintenance.DateFormats;

public class AdminActivityData extends FirstData {
    public int id = 0;
    public String ctime = "";
    public String uname = "";
    public String cltIp = "";
    public String upage = "";
    public String action = "";
    public int type = 0;

    @Override
    public void sanitize() {
        uname = StringUtil.truncate(uname, 64);
        upage = StringUtil.truncate(upage, 255);
        action = StringUtil.truncate(action, 255);
        cltIp = StringUtil.truncate(cltIp, 40);
    }

    public String getCtime() {
        return DateFormats.toAltMinuteString(ctime);
    }

    /**
     * Returns "A" for TYPE_ADMIN and "S" for TYPE_SUB_ADMIN; every other type value gives "U".
     */
    public String getTypeAsString() {
        if (type == AdminLoginData.TYPE_ADMIN) {
            return "A";
        } else if (type == AdminLoginData.TYPE_SUB_ADMIN) {
            return "S";
        }

        return "U";
    }

}
