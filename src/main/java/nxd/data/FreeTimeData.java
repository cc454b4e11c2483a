/*
 * Holds a free-time window: start and end times as HHmm strings, a description and weekdays.
 * sanitize forces the times into four-digit form, and getWdayLine turns the stored weekday digits
 * into readable names.
 */
package nxd.data;

import app.file.StringUtil;

public class FreeTimeData extends FirstData {

    public int id = 0;
    public String stime = "";
    public String etime = "";
    public String description = "";
    public String[] wdayArr = new String[0];
    public String wday = "";

    @Override
    public void sanitize() {
        description = StringUtil.truncate(description, 100);

        // Anything that is not exactly four digits, including "", "930" or "9:30", is replaced
        // with "0000".
        if (stime.matches("\\d{4}") == false) {
            stime = "0000";
        }

        if (etime.matches("\\d{4}") == false) {
            etime = "0000";
        }

        // Both values are four digits at this point, so string comparison matches numeric order;
        // "2530" is therefore capped to "2400".
        if (stime.compareTo("2400") > 0) {
            stime = "2400";
        }

        if (etime.compareTo("2400") > 0) {
            etime = "2400";
        }
    }

    /**
     * Each digit 1 to 7 is replaced at its first occurrence, with 1 meaning Sunday. For example,
     * "2,4,6" becomes "Mon,Wed,Fri", and getWdayLine then adds a space after each comma.
     */
    private String toDayNames(String wday) {
        wday = wday.replaceFirst("1", "Sun");
        wday = wday.replaceFirst("2", "Mon");
        wday = wday.replaceFirst("3", "Tue");
        wday = wday.replaceFirst("4", "Wed");
        wday = wday.replaceFirst("5", "Thu");
        wday = wday.replaceFirst("6", "Fri");
        wday = wday.replaceFirst("7", "Sat");

        return wday;
    }

    public String getWdayLine() {
        return this.toDayNames(this.wday).replaceAll(",", ", ");
    }
}
