/*
 * A forwarding rule that sends queries for one domain to up to three IPv4 servers; sanitize
 * normalizes the domain and reduces ip to a valid comma list.
 */
package nxd.data;

import app.file.StringUtil;
import app.file.LibNet;

public class ConditionalForwarderData extends FirstData {
    public int id = 0;
    public String domain = "";
    public String ip = "";       // up to 3 ip addresses, comma separated


    @Override
    public void sanitize() {
        // Removes the first "*." wherever it appears, so "*.example.com" becomes "example.com";
        // the domain is then capped at 255 and lowercased.
        domain = domain.replaceFirst("\\*\\.", "");
        domain = StringUtil.truncate(domain, 255);
        domain = domain.toLowerCase();

        ip = StringUtil.truncate(ip, 255);
        ip = ip.toLowerCase();
        ip = ip.replaceAll("\\s+", "");

        String[] arr = ip.split(",");

        arr = StringUtil.nonNull(arr);

        ip = "";
        int cnt = 0;
        for(String s : arr) {
            if(LibNet.isIpv4(s)) {
                if(cnt > 0) ip += ",";

                ip += s;
                if(++cnt >= 3) {
                    break;
                }
            }
        }
    }
}
