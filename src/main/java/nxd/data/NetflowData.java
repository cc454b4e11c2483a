/*
 * Holds one NetFlow record: time, domain, user, client, source and destination addresses and
 * ports, protocol number, size and sum. It converts IP protocol numbers to names and formats ctime
 * for display.
 */
package nxd.data;

import app.file.DateUtil;
import app.file.StringUtil;
import app.maintenance.DateFormats;

public class NetflowData extends FirstData {

    public String ctime = "";
    public String domain = "";
    public String user = "";
    public String cltIp = "";
    public String srcIp = "";
    public String dstIp = "";
    public int srcPort = 0;
    public int dstPort = 0;
    public int protocol = 0;
    public long size = 0;
    public long sum = 0;

    /**
     * Uses the IANA protocol numbers, so 1, 6 and 17 give ICMP, TCP and UDP; any other number
     * gives "Unknown". getProtocol applies the same mapping to the protocol field.
     */
    public String protocol2string(int proto) {
        if (proto == 1) {
            return "ICMP";
        } else if (proto == 6) {
            return "TCP";
        } else if (proto == 17) {
            return "UDP";
        } else {
            return "Unknown";
        }
    }

    public String getProtocol() {
        if (this.protocol == 1) {
            return "ICMP";
        } else if (this.protocol == 6) {
            return "TCP";
        } else if (this.protocol == 17) {
            return "UDP";
        } else {
            return "Unknown";
        }
    }

    /**
     * Assumes ctime is yyyyMMddHHmm and returns "" when it is empty.
     */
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
