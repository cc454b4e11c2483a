package nxd.data;

/**
 * Traffic totals of a report window (report_cache row).
 */
public class ReportStatsData extends FirstData {
    /**
     * Every total starts at 0, the value for a window with no traffic.
     */
    public int reqSum = 0;
    public int reqCnt = 0;
    public int blockSum = 0;
    public int blockCnt = 0;
    public int domainCnt = 0;
    public int userCnt = 0;
    public int cltIpCnt = 0;
}
