/*
 * Holds, for one time stamp, the total count of domains, split into classified, unclassified and
 * error counts, along with a hit percentage; two getters format ctime.
 */
package nxd.data;

import app.file.StringUtil;
import app.file.DateUtil;
import app.maintenance.DateFormats;

/**
 * ClassifiedStatsData.java
 *
 * Holds classification statistics
 */
public class ClassifiedStatsData extends FirstData {

    public String ctime = "";

    public int totalCount = 0;
    public int classifiedCount = 0;
    public int unclassifiedCount = 0;
    public int errorCount = 0;

    public int hitPercentage = 0;


    //---- METHODS ---------------------------------------------------

    public String getCtimeOld() {
        String s = "";

        // An empty ctime returns "" before any parsing; otherwise the yyyyMMddHHmm stamp becomes
        // "MM/dd HH:mm".
        if (!StringUtil.isEmpty(ctime)) {
            s = DateUtil.reformat("yyyyMMddHHmm", "MM/dd HH:mm", ctime);
        }

        return s;
    }

    public String getCtime() {
        return  DateFormats.toAltMinuteString(ctime);
    }
}
