/*
 * Describes one active thread by url, start time and line count; getStime shows stime as HH:mm:ss
 * and returns "" when stime is zero or below.
 */
package nxd.data;

import app.file.DateUtil;

public class ActiveThreadData extends FirstData {

    public String url = "";
    public int stime = 0;
    public int lineCnt = 0;


    public String getStime() {
        String s = "";

        if(stime > 0) {
            s = DateUtil.format("HH:mm:ss", DateUtil.toDate(stime));
        }

        return s;
    }
}
