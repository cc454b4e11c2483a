/*
 * Value holder for one client report that ReportMan fills field by field and turns into a query
 * string. Fields start as empty strings or zero, so an unset field still yields its key with an
 * empty or 0 value.
 */
package app.report;

class ClientReport
{
    public String userId;
    public String timestamp;
    public int type;
    public String parameter;
    public String sessionId;
    public int requestSum;
    public int requestCount;
    public int blockSum;
    public int blockCount;
    public int domainCount;
    public int userCount;
    public int clientIpCount;
    public int uptime;
    public int clientType;
    public String version;
    public int dnsHostCount;
    public String dnsHostSummary;
    public String extraInfo;

    final ReportMan owner;

    ClientReport(ReportMan owner)
    {
        this.owner = owner;

        userId = "";
        timestamp = "";
        type = 0;
        parameter = "";
        sessionId = "";
        requestSum = 0;
        requestCount = 0;
        blockSum = 0;
        blockCount = 0;
        domainCount = 0;
        userCount = 0;
        clientIpCount = 0;
        uptime = 0;
        clientType = 0;
        version = "";
        dnsHostCount = 0;
        dnsHostSummary = "";
        extraInfo = "";
    }

    /**
     * Keys are written in a fixed order joined by "&", and values are appended as they are, with
     * no percent-encoding in this method. With userId "u1" and type 1, the output begins
     * "ui=u1&rt=...&ty=1&".
     */
    public String toQueryString()
    {
        StringBuilder sb = new StringBuilder();

        sb.append("ui=").append(userId).append("&");
        sb.append("rt=").append(timestamp).append("&");
        sb.append("ty=").append(type).append("&");
        sb.append("pa=").append(parameter).append("&");
        sb.append("se=").append(sessionId).append("&");
        sb.append("rs=").append(requestSum).append("&");
        sb.append("rc=").append(requestCount).append("&");
        sb.append("bs=").append(blockSum).append("&");
        sb.append("bc=").append(blockCount).append("&");
        sb.append("dc=").append(domainCount).append("&");
        sb.append("uc=").append(userCount).append("&");
        sb.append("ic=").append(clientIpCount).append("&");
        sb.append("ut=").append(uptime).append("&");
        sb.append("cl=").append(clientType).append("&");
        sb.append("ve=").append(version).append("&");
        sb.append("dhc=").append(dnsHostCount).append("&");
        sb.append("dhs=").append(dnsHostSummary).append("&");
        sb.append("ei=").append(extraInfo);

        return sb.toString();
    }
}
