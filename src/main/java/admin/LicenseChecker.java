/*
 * Runs as a background thread that checks the license in rounds. Each round it compares the end
 * date with a time-server date, asks a remote validation URL about the license code and counts
 * rounds in which both of those checks fail. It then reconciles the day's request count and looks
 * for a kill-switch signal. Blocking goes through the shared License singleton via markBlocked or
 * markOverLimit. The failure count and the kill flag are stored in the config database, so they
 * survive restarts. The loop waits 20 seconds between the two remote checks and an hour between
 * rounds.
 */
package admin;

import alert.AlertConfig;
import alert.AlertManager;
import alert.PostBox;
import app.file.Database;
import app.file.DateUtil;
import app.file.LibNet;
import app.file.StringUtil;
import nxd.listener.UdpEncoder;
import dns.resolver.MessageUtil;
import dns.resolver.ResolverFactory;
import app.maintenance.SystemUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.DohResolver;
import org.xbill.DNS.Message;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.Type;

/*
 * Checks the license every hour and blocks it when a check fails,
 * when the connection error count gets too high or when the request
 * count goes over the licensed limit.
 */
class LicenseChecker extends Thread {
  private Logger logger = null;
  private AppConfig config = null;
  private License license = null;
  private UdpEncoder codec = null;

  /**
   * The first limit applies to the in-memory count, and the license is blocked once it exceeds 3,
   * on the fourth failed round. The second limit applies to the stored conn_err_cnt column, and
   * blocking happens once that exceeds 24.
   */
  private final int maxConnErrCount = 3;
  private final int maxDbConnErrCount = 24;
  /**
   * Daily requests allowed per licensed user; reconcileLicenseCount multiplies this by
   * getMaxUsers, so 50 users give a cap of 200,000.
   */
  private final int requestsPerUser = 4000;
  private int connErrCount = 0;

  public LicenseChecker() {
    setName("LicenseChecker");
    logger = LoggerFactory.getLogger(getClass());
    config = AppConfig.getInstance();
    license = License.getInstance();
    codec = new UdpEncoder();

    // Load connErrCnt from db.
    try (Database db = DbManager.getInstance().getConfigSession()) {
      // Seeds the in-memory counter from the stored value, so failures recorded before a restart
      // still count toward the block threshold.
      connErrCount = db.queryInt("select conn_err_cnt from license");
    }

    if (connErrCount > 0) {
      logger.info("LCLC, We already have connErrCnt = {}", connErrCount);
    }
  }

  /**
   * Returns false only when no server date could be fetched, which the run loop counts as a failed
   * check; an expired license still returns true because a date was obtained.
   */
  private boolean checkNtpDate() {
    // Compare the license end date with the date from the time server.
    String ntpDate = SystemUtils.fetchServerDate();

    if (StringUtil.isEmpty(ntpDate)) {
      logger.error("LCcN, ntpdate failed!");
      return false;
    }

    // The comparison below is a plain string comparison, so it orders days correctly only when the
    // expiry date and these 8 characters use the same fixed-width format.
    String today = StringUtil.left(ntpDate, 8);

    // Blocks only when the expiry date is strictly earlier than today, so the license stays valid
    // through its end date itself.
    if (license.getExpiryDate().compareTo(today) < 0) {
      license.markBlocked("endDate");
      logger.info("LCcN, License blocked by endDate!");
    }

    return true;
  }


  /**
   * Returns false when neither URL answers, or when the decoded reply is a timestamp more than
   * seven days from local time. A /BLOCK reply blocks the license but still returns true, as does
   * any other non-numeric reply.
   */
  public boolean checkLicenseVerify() {
    String licConfirm = codec.encode(license.getLicenseCode());
    // The license code is sent encoded by the shared UdpEncoder, and the reply is decoded by the
    // same instance.
    String url = String.format("%s?a=%s&b=%s&c=%s", Constants.licenseValidateUrl, licConfirm, config.systemId, config.userId);

    // Try https first and then try http if it fails.
    String ret = LibNet.fetchUrl(url, 10);
    if (StringUtil.isEmpty(ret)) {
      // Only a leading "https" is rewritten, so a URL that already uses http is fetched a second
      // time unchanged.
      ret = LibNet.fetchUrl(url.replaceFirst("^https", "http"), 10);
    }

    if (StringUtil.isEmpty(ret)) {
      logger.debug("LCcLV, Couldn't check V0001!");
      return false;
    }

    String retDecoded = codec.decode(ret);
    if (retDecoded.equals("/BLOCK")) {
      license.markBlocked("V0001");
      logger.info("LCcLV, License blocked by V0001!");
    }

    // Check the returned timestamp.
    if (StringUtil.isNumeric(retDecoded)) {
      int sec = StringUtil.toInt(retDecoded);

      // 86400*7 is 604,800 seconds, so the reply must fall within that window on either side of
      // now; a value 8 days ahead returns false.
      int now = DateUtil.currentTimeSeconds() + 86400*7; // allow a week future.
      int oldS = DateUtil.currentTimeSeconds() - 86400*7; // allow a week past.

      if (sec > now) {
        logger.debug("LCcLV, Couldn't check V0003!");
        return false;
      }
      if (sec < oldS) {
        logger.debug("LCcLV, Couldn't check V0004!");
        return false;
      }
    }

    return true;
  }


  /**
   * Returns false only when the block URL gives no reply; any reply other than exactly "/BLOCK"
   * counts as a passed check.
   */
  public boolean checkBlockedByServer() {
    String url = String.format("%s?serial=%s&systemId=%s&uid=%s", Constants.licenseBlockUrl, license.getLicenseCode(), config.systemId, config.userId);
    String ret = LibNet.fetchUrl(url, 20);
    if (StringUtil.isEmpty(ret)) {
      logger.debug("LCcBU, Couldn't check B0001!");
      return false;
    }

    if (ret.equals("/BLOCK")) {
      license.markBlocked("B0001");
      logger.info("LCcBU, License blocked by B0001!");
    }

    return true;
  }

  /**
   * Stores the flag so that checkKillSwitch blocks the license from it at the start of its next
   * call, and on later calls while the column stays set.
   */
  public void setKillFlag() {
    try (Database db = DbManager.getInstance().getConfigSession()) {
      db.update("update config set kill_flag = 'TRUE'");
    }
  }

  public boolean isKillFlagSet() {
    try (Database db = DbManager.getInstance().getConfigSession()) {
      return StringUtil.isTrue((Object) db.queryString("select kill_flag from config"));
    }
  }

  /**
   * A stored flag blocks at once and skips DNS. Otherwise the A record of the kill-switch domain
   * is resolved with the configured resolver, and over DNS-over-HTTPS if that gives no match. A
   * match on the fixed address only stores the flag, so the block itself takes effect on the next
   * call.
   */
  public void checkKillSwitch() {
    if (isKillFlagSet()) {
      license.markBlocked("K0001");
      logger.info("LCcKS, License blocked by K0001!");
      return;
    }

    boolean blockedFlag = false;

    try {
      Message query = MessageUtil.newQuery(config.getKillSwitchDomain(), Type.A);
      Resolver resolver = ResolverFactory.getInstance().createResolver(6);
      Message ret = resolver.send(query);
      String ndIp = MessageUtil.getAnswerIp(ret);

      if (ndIp.equals("203.248.252.2")) {
        blockedFlag = true;
      }
    } catch (Exception e) {
      // Any failure, including a reply with no usable answer, counts as no match, so the DoH
      // lookup still runs.
      blockedFlag = false;
    }

    if (!blockedFlag) {
      try {
        Message query = MessageUtil.newQuery(config.getKillSwitchDomain(), Type.A);
        DohResolver resolver = new DohResolver(config.killSwitchDohUrl);
        // The DoH query is sent by POST with a 6-second timeout, the same value passed to
        // createResolver above.
        resolver.setUsePost(true);
        resolver.setTimeout(6);
        Message ret = resolver.send(query);
        String ndIp = MessageUtil.getAnswerIp(ret);

        if (ndIp.equals("203.248.252.2")) {
          blockedFlag = true;
        }
      } catch (Exception e) {
        blockedFlag = false;
      }
    }

    if (blockedFlag) {
      setKillFlag();
    }
  }

  /**
   * Reads today's request total from the traffic database; the database itself forms the yyyyMMdd
   * day key.
   */
  private long queryRequestCount() {
    long ret = 0;
    try (Database db = DbManager.getInstance().getTrafficSession()) {
      String q = "select req_cnt from request_count_1d where ctime = formatdatetime(now(), 'yyyyMMdd')";
      ret = db.queryLong(q);
    }
    return ret;
  }

  private void saveRequestHistory(Database db, long cnt) {
    // merge with key(ctime) inserts today's row or overwrites its req_cnt, so repeated saves
    // within a day keep a single row.
    String q = "merge into license_history(ctime, req_cnt) key(ctime) values(formatdatetime(now(), 'yyyyMMdd'), ?)";
    db.update(q, cnt);
  }

  /**
   * Brings the license's in-memory count and today's history row into line, using the traffic
   * count as an upper bound. It marks the license over limit when the result exceeds maxUsers
   * times requestsPerUser.
   */
  private void reconcileLicenseCount() {
    // The cast to long happens before the multiply, so a large user count cannot overflow int.
    long maxCnt = (long) license.getMaxUsers() * requestsPerUser;
    long licCnt = license.getRequestCount();
    long trafficCnt = queryRequestCount();
    long historyCnt = 0;

    Database db = DbManager.getInstance().getConfigSession();
    String q = "select req_cnt from license_history where ctime = formatdatetime(now(), 'yyyyMMdd')";

    historyCnt = db.queryLong(q);

    logger.info("LCcRC, licCnt = {}, historyCnt = {}, trafficCnt = {}, maxCnt = {}.", licCnt, historyCnt, trafficCnt, maxCnt);

    // If there is a mistake, we should follow the traffic count.
    if (licCnt > trafficCnt) {
      logger.info("LCcRC, licCnt bigger than trafficCnt.");
      licCnt = trafficCnt;
      license.setRequestCount(licCnt);
      historyCnt = licCnt;
      saveRequestHistory(db, licCnt);
    }


    /*
    We need to reconcile the count information.
    1. If history and current count deviates, we set the current to higher one of them.
    2. Save the current one to history
    */
    if (historyCnt < licCnt) {
      saveRequestHistory(db, licCnt);
    } else if (historyCnt > licCnt) {
      logger.info("LCcRC, historyCnt bigger than licCnt.");
      license.setRequestCount(historyCnt);
      licCnt = historyCnt;
    }

    // Closed only after both possible history writes, which reuse this session.
    db.close();

    // With 10 users maxCnt is 40,000, so 40,001 requests mark the license over limit. When alerts
    // are configured, an e-mail is queued with the admin address passed twice.
    if (licCnt > maxCnt) {
      license.markOverLimit();
      logger.info("LCcRC, License blocked! - licCnt = {}, maxCnt = {}", licCnt, maxCnt);
      logger.info("LCcRC, You might have too many users for your license.");
      AlertConfig alertConfig = AlertConfig.getInstance();
      if (alertConfig.hasAlertSetup()) {
        String msg = "Too many requests or users for your license!";
        String htmlText = AlertManager.renderAlertEmail(msg);
        PostBox.getInstance().queueEmail("Too many requests for your license!", htmlText, alertConfig.adminEmail, alertConfig.adminEmail, "");
      }
    }
  }

  /**
   * The field and the stored column are raised separately; the column is incremented in SQL rather
   * than set from the field.
   */
  private void increaseConnErrCount() {
    connErrCount++;

    try (Database db = DbManager.getInstance().getConfigSession()) {
      db.update("update license set conn_err_cnt = conn_err_cnt + 1");
    }
  }
  /**
   * Called after a round in which at least one check passed. It zeroes the stored count before
   * clearBlock is called on the License.
   */
  private void resetConnErrCount() {
    connErrCount = 0;

    try (Database db = DbManager.getInstance().getConfigSession()) {
      db.update("update license set conn_err_cnt = 0");
    }

    logger.info("LCrCEC, Reset blockFlag as the connection restored.");
    license.clearBlock();
  }

  // Block the license when the connection error count gets too high.
  private void checkConnErrCount() {
    // When the in-memory count trips this limit, the stored count is not read.
    if (connErrCount > maxConnErrCount) {
      license.markBlocked("connErrCnt");
      logger.info("LCcCEC, License blocked by connErrCnt!");
      return;
    }

    // Read the count stored in the database.
    int dbConnErrCount = 0;

    Database db = DbManager.getInstance().getConfigSession();
    dbConnErrCount = db.queryInt("select conn_err_cnt from license");
    db.close();

    if (dbConnErrCount > 0) {
      logger.debug("LCcCEC, dbCnt = " + dbConnErrCount);
    }

    // Reached only when the in-memory count is within its limit.
    if (dbConnErrCount > maxDbConnErrCount) {
      license.markBlocked("connErrCntDb");
      logger.info("LCcCEC, License blocked by connErrCnt from DB!");
    }
  }

  @Override
  public void run() {
    for (;;) {
      // Stays true only when both checkNtpDate and checkLicenseVerify return false.
      boolean needHelp = true;

      // Count a connection error only if both checks fail.
      if (checkNtpDate()) {
        needHelp = false;
      }

      StringUtil.sleep(20*1000);

      if (checkLicenseVerify()) {
        needHelp = false;
      }

      if (needHelp) {
        // Increase the connErrCount
        increaseConnErrCount();
      } else { // At least one check succeeded.
        // Reset connErrCount if it was raised before.
        if (connErrCount > 0) {
          resetConnErrCount();
        }
      }

      // Check connErrCnt whether it reached to a level to block.
      checkConnErrCount();

      // Request counting is skipped for unlimited licenses or when skipRequestCount is set in the
      // config.
      if (!license.isUnlimited() && !config.skipRequestCount) {
        reconcileLicenseCount();
      }

      // Runs every round after the count checks, so a flag stored here blocks the license during
      // the next round, an hour later.
      checkKillSwitch();

      // Sleep for an hour for the next check.
      StringUtil.sleep(60*60*1000);
    }
  }
}
