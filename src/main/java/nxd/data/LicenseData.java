package nxd.data;

/**
 * Licence summary for display; filled from admin.License, not from a table.
 */
public class LicenseData extends FirstData {
    /**
     * These defaults stand until the licence values are copied in.
     */
    public String serial = "";
    // yyyy-MM-dd, or 0000-00-00 when there is none
    public String endDate = "";
    public int maxUser = 0;
}
