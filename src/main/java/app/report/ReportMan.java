/*
 * Background thread that sends a client status report twice a day. run polls the clock every five
 * seconds and, once per window, waits a random delay and calls sendReport. sendReport builds a
 * ClientReport from configuration, ReportStats, the license code, database counts and traffic
 * statistics. It sends the report's query string to the report URL and then to the license report
 * URL.
 */
package app.report;

import java.util.Random;

import admin.AppConfig;
import admin.Constants;
import admin.DbManager;
import admin.License;
import admin.ReportStats;
import app.file.Database;
import app.file.DateUtil;
import app.file.LibNet;
import app.file.StringUtil;
import nxd.dao.D1ReportDao;
import nxd.data.ReportStatsData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportMan extends Thread
{
    private Logger log = null;

    private AppConfig config = null;
    private License license = null;

    public ReportMan()
    {
        this.setName("ReportMan");

        config = AppConfig.getInstance();
        log = LoggerFactory.getLogger(this.getClass());
        license = License.getInstance();
    }

    private void fillTrafficStats(ClientReport report)
    {
        // If the DAO returns null, the traffic fields keep the zeros from ClientReport's
        // constructor and the report is still sent.
        ReportStatsData data = new D1ReportDao("", "").getStats();

        if (data == null) {
            log.error("ReportMan.getTrafficData, Null data!");
            return;
        }

        report.requestSum = data.reqSum;
        report.requestCount = data.reqCnt;
        report.blockSum = data.blockSum;
        report.blockCount = data.blockCnt;
        report.domainCount = data.domainCnt;
        report.userCount = data.userCnt;
        report.clientIpCount = data.cltIpCnt;
    }

    private String buildStatusString()
    {
        String dc = "";

        String os = StringUtil.truncate(System.getProperty("os.name"), 3); // win, lin, mac, ...

        ReportStats reportStats = ReportStats.getInstance();

        // Produces comma-separated key=value pairs, e.g. "rc=120,bc=4,...,uid=..."; the database
        // counts below are appended in the same form.
        String status = String.format("rc=%s,bc=%s,dc=%s,uc=%s,ic=%s,tc=%s,nxr=%s,bo=%s,tm=%s,it=%s,lc=%s,os=%s,si=%s,dhc=%s,dhs=%s,uid=%s",
                reportStats.getRequestCount(),
                reportStats.getBlockCount(),
                reportStats.getDomainCount(),
                reportStats.getUserCount(),
                reportStats.getCltIpCount(),
                reportStats.getTokenNameCount(),
                reportStats.getRelayIpCount(),
                config.blacklistType,
                DateUtil.format("yyyyMMdd"),
                StringUtil.truncate(config.machineId, 8),
                config.lastCheck,
                os,
                config.systemId,
                reportStats.getOtherCount(), // number of other DNS hosts
                config.dnsHostSummary,
                config.userId);

        //
        // number of classifier rulesets
        //
        if (config.blacklistType == 5) {
            // rset and jc are appended only when blacklistType is 5, while ad and az below are
            // appended on every call.
            try (Database db = DbManager.getInstance().getConfigSession()) {
                int count = db.queryInt("select count(*) from classifier_ruleset");
                status += String.format(",rset=%s", count);
            }
        }

        //
        // number of domains in Jahas database
        //
        if (config.blacklistType == 5) {
            try (Database db = DbManager.getInstance().getJahaslistCopySession()) {
                int count = db.queryInt("select count(*) from domain_jahas");
                status += String.format(",jc=%s", count);
            }
        }

        //
        // number of AD Users
        //
        try (Database db = DbManager.getInstance().getConfigSession()) {
            int count = db.queryInt("select count(*) from user where ldap_id > 0");
            status += String.format(",ad=%s", count);
        }

        //
        // number of LDAP entries of type 4
        //
        try (Database db = DbManager.getInstance().getConfigSession()) {
            int count = db.queryInt("select count(*) from ldap where ldap_type = 4");
            status += String.format(",az=%s", count);
        }

        return status;
    }

    private ClientReport buildReport()
    {
        ClientReport report = new ClientReport(this);

        ReportStats reportStats = ReportStats.getInstance();

        report.userId = config.userId;
        report.timestamp = DateUtil.format("yyyyMMddHHmmss");
        report.clientType = config.clientType;
        report.version = "4.6.9.3";
        report.uptime = reportStats.getUptime();
        // The status string travels inside the report as its extraInfo field.
        report.extraInfo = buildStatusString();
        report.parameter = "";

        report.type = 1;
        report.sessionId = license.getLicenseCode();
        report.dnsHostCount = reportStats.getOtherCount();
        report.dnsHostSummary = config.dnsHostSummary;

        // This runs last, so its counts overwrite the zeros set by the constructor.
        fillTrafficStats(report);

        return report;
    }

    private void sendReport()
    {
        ClientReport report = buildReport();

        String url = Constants.reportRptUrl + "?" + report.toQueryString();

        String reply = LibNet.fetchUrl(url, 10);

        // A missing or non-"/OK" reply is only logged; the license report below is sent either way
        // and its reply is ignored.
        if (reply == null || !reply.equals("/OK")) {
            log.debug("RMsCR, Client report failed!");
        }

        LibNet.fetchUrl(Constants.licenseReportUrl + "?" + report.toQueryString(), 10);

        log.debug("RMsCR, Client report done, {}", StringUtil.toDisplay(reply));
    }

    @Override
    public void run()
    {
        boolean flag = false;

        while (true) {
            // sleep for 5 seconds
            StringUtil.sleep(5000);

            // HHmm starting with "111" or "151" matches 11:10 to 11:19 and 15:10 to 15:19. flag
            // allows one send per window: it is set after sending and reset on the first poll
            // outside the window. The random pause before sending is 0 to 119 seconds.
            if (DateUtil.format("HHmm").startsWith("111") || DateUtil.format("HHmm").startsWith("151")) {
                if (!flag) {
                    int rand = new Random().nextInt(120);
                    StringUtil.sleep(rand * 1000);

                    sendReport();
                    flag = true;
                }
            }
            else flag = false;
        }
    }
}
