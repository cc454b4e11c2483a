/*
 * Runs a background thread that wakes each second and, on each new minute value, decides which
 * alert emails are due: node-down notices, license warnings, update notices and a periodic digest
 * of logged access violations. Each writer builds an HTML body from templates in the template
 * directory, using renderAlertEmail for one-line messages. It hands the result to the shared
 * PostBox queue instead of sending it, so SMTP delays do not hold up the schedule. AppConfig and
 * AlertConfig fields are read again on each pass, so a changed setting applies from the next due
 * minute. Announced update versions are remembered in memory to avoid repeats.
 */
package alert;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

import admin.AppConfig;
import admin.DbManager;
import admin.License;
import admin.Paths;
import app.monitor.ClusterState;
import nxd.dao.GlobalDao;
import app.welvito.DnsTypeRegistry;
import app.welvito.NodeStatus;
import app.maintenance.DateFormats;
import nxd.filter.ReasonNames;
import app.file.Database;
import app.file.DateUtil;
import app.file.DbQuery;
import app.file.FileUtil;
import app.file.StringUtil;
import app.config.VersionInfo;
import log.async.DbWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlertManager extends Thread {
    //--------------------------------------------------------------------------------------------------------------------------------------------
    private Logger logger = null;
    private AppConfig settings = null;
    private AlertConfig alertConfig = null;
    private PostBox postBox = null;
    private DnsTypeRegistry categoryLookup = null;
    /**
     * Versions already announced, keyed by version string, with an empty string as each value. The
     * map exists only in this object, so a new AlertManager starts with no versions recorded.
     */
    private Map<String, String> notifiedVersions = null;
    //--------------------------------------------------------------------------------------------------------------------------------------------
    public AlertManager() {
        super();
        // Gives the thread the name AlertMan, which matches the prefix of its log messages.
        this.setName("AlertMan");
        this.logger = LoggerFactory.getLogger(this.getClass());
        this.settings = AppConfig.getInstance();
        this.alertConfig = AlertConfig.getInstance();
        this.postBox = PostBox.getInstance();
        this.categoryLookup = DnsTypeRegistry.getInstance();
        this.notifiedVersions = new HashMap<>();
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    public static String renderAlertEmail(String iMessage) {
        // The message is escaped first, so characters such as < or & show as text instead of
        // markup, and then replaces every ${message} in the template. The template file is read
        // again on every call.
        String message = StringUtil.escapeHtml(iMessage);
        String template = FileUtil.readText(Paths.tplDir + "/alert-email.ftl");
        template = template.replace("${message}", message);
        return template;
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    private String getAccessViolationText(String stime, String etime) {
        String template = FileUtil.readText(Paths.tplDir + "/access-violation-tr.ftl");
        StringBuilder sb = new StringBuilder();
        String sql = DbManager.getViolationSql();
        // Both bounds arrive in yyyyMMddHHmm form from writeAccessViolationEmail; the lower bound
        // is inclusive and the upper exclusive, so back-to-back periods do not overlap.
        sql += String.format(" and ctime >= '%s' and ctime < '%s'", stime, etime);
        // Rows come newest first and are capped at 1000 before any filter below runs, so only the
        // newest 1000 rows of a period are considered.
        sql += " order by id desc limit 1000";
        Database db = DbManager.getInstance().getLogDb();
        DbQuery rs = db.query(sql);
        while (rs.next()) {
            String ctime = rs.getString("ctime");
            int cnt = rs.getInt("cnt");
            int type = rs.getInt("type");
            String domain = rs.getString("domain");
            String cltIp = rs.getString("clt_ip");
            String user = rs.getString("user");
            String policy = rs.getString("policy");
            String category = rs.getString("category");
            int reasonId = rs.getInt("reason_id");
            ctime = DateFormats.toAltMinuteString(ctime);
            String detail = rs.getString("detail");
            // ReasonNames supplies the label for every reason except the one replaced just below.
            String reason = ReasonNames.getName(reasonId);
            // Reason 122 carries its own text in the detail column.
            if (reasonId == 122) {
                reason = detail;
            }
            // /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
            switch (reasonId) {
                case 16:
                    if (!this.alertConfig.recvAlertDataCap) {
                        this.logger.debug("AlertMan.getAccessViolationText, Bypass recvAlertUnclassified. reasonId = {}", reasonId);
                        continue;
                    }
                    break;
                case 4:
                    if (!this.alertConfig.recvAlertUnclassified) {
                        this.logger.debug("AlertMan.getAccessViolationText, Bypass recvAlertUnclassified. reasonId = {}", reasonId);
                        continue;
                    }
                    break;
                case 3:
                    if (!this.alertConfig.recvAlertCategoryBlock) {
                        this.logger.debug("AlertMan.getAccessViolationText, Bypass recvAlertCategoryBlock. reasonId = {}", reasonId);
                        continue;
                    }
                    break;
                case 24:
                    if (!this.alertConfig.recvAlertSystemBlock) {
                        this.logger.debug("AlertMan.getAccessViolationText, Bypass recvAlertSystemBlock. reasonId = {}", reasonId);
                        continue;
                    }
                    break;
                case 1:
                    if (!this.alertConfig.recvAlertAdminBlock) {
                        this.logger.debug("AlertMan.getAccessViolationText, Bypass recvAlertAdminBlock. reasonId = {}", reasonId);
                        continue;
                    }
                    break;
                case 15:
                    if (!this.alertConfig.recvAlertAdminBlock) {
                        this.logger.debug("AlertMan.getAccessViolationText, Bypass recvAlertAdminBlock. reasonId = {}", reasonId);
                        continue;
                    }
                    break;
                case 8:
                    if (!this.alertConfig.recvAlertScreenTime) {
                        this.logger.debug("AlertMan.getAccessViolationText, Bypass recvAlertUnclassified. reasonId = {}", reasonId);
                        continue;
                    }
                    break;
                case 23:
                    if (!this.alertConfig.recvAlertBlockTime) {
                        this.logger.debug("AlertMan.getAccessViolationText, Bypass recvAlertBlockTime. reasonId = {}", reasonId);
                        continue;
                    }
                    break;
                case 25:
                    if (!this.alertConfig.recvAlertCnameCloaking) {
                        this.logger.debug("AlertMan.getAccessViolationText, Bypass recvAlertUnclassified. reasonId = {}", reasonId);
                        continue;
                    }
                    break;                            
                default:
                    if (!this.alertConfig.recvAlertOtherReasons) {
                        this.logger.debug("AlertMan.getAccessViolationText, Bypass recvAlertOtherReasons. reasonId = {}", reasonId);
                        continue;
                    }
                    break;
            }
            // /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
            if (!this.alertConfig.alertCategoryAll && (reasonId == 3)) {
                BitSet categories = this.categoryLookup.toBitSet(category);
                // and() changes categories in place, so it keeps only the bits that are also set
                // in the configured set.
                categories.and(this.alertConfig.alertCategory);
                if (categories.isEmpty()) {
                    this.logger.debug("AlertMan.getAccessViolationText, Test category empty for {}", domain);
                    continue;
                }
            }
            // /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
            String html = template;
            html = html.replace("${ctime}", StringUtil.escapeHtml(ctime));
            html = html.replace("${cnt}", cnt + "");
            html = html.replace("${type}", StringUtil.typeName(type));
            html = html.replace("${domain}", StringUtil.escapeHtml(domain));
            html = html.replace("${clt_ip}", StringUtil.escapeHtml(cltIp));
            html = html.replace("${user}", StringUtil.escapeHtml(user));
            html = html.replace("${policy}", StringUtil.escapeHtml(policy));

            html = html.replace("${category}", StringUtil.escapeHtml(category));
            html = html.replace("${reason}", StringUtil.escapeHtml(reason));
            sb.append(html);
        }
        // The query and database are closed explicitly after the loop, because neither is opened
        // in a try-with-resources block here.
        rs.close();
        db.close();
        // An empty buffer means no row was kept, and the empty string tells
        // writeAccessViolationEmail not to send.
        if (sb.length() == 0) {
            return "";
        }
        // The outer template wraps all row fragments at ${rows}.
        template = FileUtil.readText(Paths.tplDir + "/access-violation.ftl");
        template = template.replace("${rows}", sb.toString());
        return template;
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    private void writeAccessViolationEmail() {
        // The window ends at the current minute and starts period minutes earlier. For period 10,
        // nowPlusSeconds gets 10 * 60 * -1 = -600 seconds, so the window covers the ten minutes
        // before etime.
        String etime = DateUtil.now("yyyyMMddHHmm");
        String stime = DateUtil.nowPlusSeconds("yyyyMMddHHmm", this.alertConfig.period * 60 * -1);
        // The rows of the minute just ended may still wait in DbWriter's batch.
        DbWriter.getInstance().flushEndedMinute();
        String html = this.getAccessViolationText(stime, etime);
        if (StringUtil.isEmpty(html)) {
            this.logger.debug("AlertMan.writeAccessViolationEmail, Nothing to send for access violation email, stime = {}, etime = {}.", stime, etime);
            return;
        }
        this.logger.info("AlertMan.writeAccessViolationEmail, Adding an access violation email, stime = {}, etime = {}.", stime, etime);
        // The admin address is both recipient and sender, with adminCc as the copy list; the other
        // alerts in this class send no copy.
        this.postBox.queueEmail("Access Violation.", html, this.alertConfig.adminEmail, this.alertConfig.adminEmail, this.alertConfig.adminCc);
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    private void writeMasterDownEmail() {
        this.logger.info("AlertMan.writeMasterDownEmail, Adding a master node down alert email.");
        // The time shown is whatever ClusterState recorded; run has already checked the masterDown
        // flag before calling this.
        String html = renderAlertEmail(String.format("Cluster master node down at %s.", ClusterState.getInstance().masterDownTime));
        this.postBox.queueEmail("Master node down!", html, this.alertConfig.adminEmail, this.alertConfig.adminEmail, "");
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    private void writeSlaveDownEmail(String ip, String downTime) {
        this.logger.info("AlertMan.writeSlaveDownEmail, Adding a slave node down alert email, ip = {}, downTime = {}.", ip, downTime);
        String message = String.format("Cluster slave node down, %s.", ip);
        // Without a recorded down time the message names only the address, as in "Cluster slave
        // node down, " followed by the ip.
        if (StringUtil.isNotEmpty(downTime)) {
            message = String.format("Cluster slave node down at %s, %s.", downTime, ip);
        }
        String html = renderAlertEmail(message);
        this.postBox.queueEmail("Slave node down!", html, this.alertConfig.adminEmail, this.alertConfig.adminEmail, "");
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    private void writeLicenseViolationEmail() {
        License license = License.getInstance();
        // Nothing is sent unless the license reports too many users. run calls this every 120
        // minute values, so the warning repeats while the excess lasts.
        if (!license.isUserLimitExceeded()) {
            return;
        }
        String message = renderAlertEmail("License violation, too many users!");
        this.postBox.queueEmail("License violation!", message, this.alertConfig.adminEmail, this.alertConfig.adminEmail, "");
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    private void writeLicenseExpirationEmail() {
        License license = License.getInstance();
        // Free and perpetual licenses have no expiry to warn about.
        if (license.isFree() || license.isPerpetual()) {
            return;
        }
        String displayFormat = "yyyy-MM-dd";
        String storedFormat = "yyyyMMdd";
        // The count comes from the stored yyyyMMdd expiry date and today's date in the same
        // format.
        int daysUntilExpiry = DateUtil.daysBetween(storedFormat, license.getExpiryDate(), DateUtil.now(storedFormat));
        // A warning goes out only when the count is a multiple of 3 and either at most 15 or
        // exactly 30. The values that qualify are 30, 15, 12, 9, 6, 3, 0 and every negative
        // multiple of 3, because Java gives -3 % 3 == 0. For example, 18 or 21 sends nothing.
        if (daysUntilExpiry % 3 == 0) {
            if ((daysUntilExpiry <= 15) || (daysUntilExpiry == 30)) {
                // Trial licenses skip 30 and 15, so their first warning comes at 12.
                if (license.isTrial() && (daysUntilExpiry > 12)) {
                    return;
                }
                // Converts the stored date from yyyyMMdd to yyyy-MM-dd for display.
                String expiryDate = DateUtil.reformat(storedFormat, displayFormat, license.getExpiryDate());
                String message = String.format("Your license expires on %s!", expiryDate);
                if (license.isTrial()) {
                    message = String.format("Trial license expires on %s.", expiryDate);
                    message += " After your trial license expires, it becomes 30 user free user license.";
                }
                message = renderAlertEmail(message);
                this.postBox.queueEmail("License expiration warning!", message, this.alertConfig.adminEmail, this.alertConfig.adminEmail, "");
            }
        }
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    private void writeTrialExpirationEmail() {
        // Always queues the trial wording, whatever the license type, with the expiry date shown
        // as yyyy-MM-dd.
        String displayFormat = "yyyy-MM-dd"; 
        String storedFormat = "yyyyMMdd";
        String expiryDate = DateUtil.reformat(storedFormat, displayFormat, License.getInstance().getExpiryDate());
        String message = String.format("Trial license expires on %s.", expiryDate);
        message += " After your trial license expires, it becomes 30 user free user license.";
        message = renderAlertEmail(message);
        this.postBox.queueEmail("License expiration warning!", message, this.alertConfig.adminEmail, this.alertConfig.adminEmail, "");

    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    private void writeUpdateNotificationEmail() {
        // Four checks run in order: user opt-out, custom app name, no new version, already
        // announced. Any one of them ends the method without queuing.
        if (this.settings.versionCheckDisabled) {
            this.logger.info("AlertMan.writeUpdateNotificationEmail, Version check has been disabled by user.");
            return;
        }
        VersionInfo versionInfo = VersionInfo.getInstance();
        if (versionInfo.hasCustomAppName()) {
            return;
        }
        if (!GlobalDao.hasNewVersion()) {
            return;
        }
        String version = GlobalDao.getNewVersion();
        if (this.notifiedVersions.containsKey(version)) {
            this.logger.info("AlertMan.writeUpdateNotificationEmail, Update notification email already sent for {}.", version);
            return;
        }
        String message = String.format("New version of %s has been released! The newest version is %s.", versionInfo.getAppName(), version);
        message = renderAlertEmail(message);
        this.postBox.queueEmail("New update has been released!", message, this.alertConfig.adminEmail, this.alertConfig.adminEmail, "");
        // The version is recorded only after queuing, so this AlertManager announces each version
        // at most once.
        this.notifiedVersions.put(version, "");
        this.logger.info("AlertMan.writeUpdateNotificationEmail, Update notification email has been sent for {}.", version);
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void run() {
        ClusterState clusterState = ClusterState.getInstance();
        NodeStatus status = NodeStatus.getInstance();
        int lastMinute = 0;
        // Polls every second and runs the checks once per new minute value.
        while (true) try {
            StringUtil.sleep(1000);
            int now = DateUtil.currentMinute();
            // Comparing against lastMinute handles each minute value once, even though the loop
            // wakes about sixty times per minute.
            if (now == lastMinute) {
                continue;
            }
            lastMinute = now;
            // On every fifth minute value, a slave node reports a down master and a master reports
            // each configured slave that NodeStatus shows as off. A node that is neither reports
            // nothing. The notice repeats every five minutes while the node stays down.
            if (now % 5 == 0) {
                if (this.settings.isSlaveNode && clusterState.masterDown) {
                    this.writeMasterDownEmail();
                }
                if (this.settings.isMasterNode) {
                    for (String ip : this.settings.slaveIps) {
                        if (!status.isSlaveOn(ip)) {
                            this.writeSlaveDownEmail(ip, status.getDownTime(ip));
                        }
                    }
                }
            }
            if (now % 120 == 0) {
                this.writeLicenseViolationEmail();
            }
            // The daily license and update checks run only on nodes that are not slaves, so slave
            // nodes never send them.
            if (!this.settings.isSlaveNode) {
                if (now % 1440 == 0) {
                    this.writeLicenseExpirationEmail();
                    this.writeUpdateNotificationEmail();
                }
            }
            if (!this.settings.isSlaveNode) {
                // The period > 0 test both turns the digest off and keeps the modulo below from
                // dividing by zero. For period 15, the digest runs at minute values 0, 15, 30 and
                // so on.
                if (this.alertConfig.period > 0) {
                    if (now % this.alertConfig.period == 0) {
                        this.writeAccessViolationEmail();
                    }
                }
            }
        } catch (Exception e) {
            this.logger.error("AlertMan.run, {}", e.toString());
        }
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------
}
