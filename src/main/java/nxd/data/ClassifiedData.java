/*
 * Record of one domain classification: the fetched page's charset, title, description, keywords
 * and filtered body text. It also holds the reason and category chosen, plus an error flag and
 * message. sanitize leaves every field as it is.
 */
package nxd.data;

import app.file.StringUtil;
import app.file.DateUtil;
import app.maintenance.DateFormats;

/**
 * ClassifiedData.java
 *
 * Holds classified domain record information.
 */
public class ClassifiedData extends FirstData {

    public int id = 0;
    public String ctime = "";
    public String domain = "";      // base domain
    public String lastUrl = "";     // last redirected url

    public String charset = "";
    public String title = "";
    public String description = "";
    public String keywords = "";
    public String bodyText = "";    // filtered body text

    public String reason = "";      // classification reason
    public int categoryId = 0;      // relevant category id
    public String categoryName = "";

    public boolean errFlag = false;
    public String errString = "";


    //---- METHODS -----------------------------------------------------

    @Override
    public void sanitize() {

    }

    /**
     * Reformats a twelve-digit yyyyMMddHHmm stamp to the "MM/dd HH:mm" form, dropping the year; an
     * empty ctime gives "" without calling DateUtil.
     */
    public String getCtimeOld() {
        String s= "";

        if(!StringUtil.isEmpty(ctime)) {
            s = DateUtil.reformat("yyyyMMddHHmm", "MM/dd HH:mm", ctime);
        }

        return s;
    }

    /**
     * Empty or odd ctime values are left to DateFormats.toAltMinuteString.
     */
    public String getCtime() {
        return DateFormats.toAltMinuteString(ctime);
    }
}
