/*
 * Cluster settings: a mode number, the master address and the slave addresses. sanitize rewrites
 * slaveIp as a comma list of valid IPv4 addresses.
 */
package nxd.data;

import app.file.StringUtil;
import app.file.LibNet;

public class ClusterData extends FirstData {

    public int clusterMode = 0;
    public String masterIp = "";
    public String slaveIp = "";    // comma separated

    @Override
    public void sanitize() {
        // Whitespace is turned into commas first, so space- and comma-separated input split alike.
        // Entries failing isIpv4 are skipped, and the loop breaks once cnt passes 4, keeping at
        // most five addresses.
        slaveIp = slaveIp.replaceAll("\\s+", ",");
        String[] arr = slaveIp.split(",");

        arr = StringUtil.nonNull(arr);

        slaveIp = "";
        int cnt = 0;
        for(String s : arr) {
            if(LibNet.isIpv4(s)) {
                if(cnt > 0) slaveIp += ",";

                slaveIp += s;
                cnt++;
            }

            if(cnt > 4) break;
        }
    }
}
