package admin;

import java.util.LinkedHashSet;
import java.util.Set;

import app.file.DateUtil;
import app.file.FileUtil;
import app.file.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * The license state the server reads. This build holds no key and knows no key format, so it
 * always runs in the free, unlicensed state: no serial, no expiry date, 30 users, no Zvelo
 * license. A key stored in Paths.licenseFile can't be read and changes nothing. LicenseChecker
 * marks the state blocked or over the limit; nothing here clears a block but clearBlock.
 */
public class License {
  private static License instance = null;
  private Logger logger = null;

  // "After your trial license expires, it becomes 30 user free user license." (AlertManager)
  private static final int FREE_USERS = 30;

  private String licenseCode = "";
  private String expiryDate = "";
  private int maxUsers = FREE_USERS;

  // Run-time state set by LicenseChecker.
  private long requestCount = 0;
  private boolean overLimit = false;
  /**
   * Marking the same reason again adds nothing, and the report lists reasons in the order first
   * marked.
   */
  private Set<String> blockReasons = new LinkedHashSet<>();

  private License() {
    logger = LoggerFactory.getLogger(getClass());

    // A null read becomes empty; a non-empty key is only logged, and nothing is set from it.
    String key = StringUtil.nullToEmpty((Object) FileUtil.readText(Paths.licenseFile)).trim();
    if (StringUtil.isNotEmpty(key)) {
      logger.info("LCL, Unreadable license key, running as free license.");
    }
  }

  /**
   * synchronized so two first callers can't both build an instance and read the file twice.
   */
  public static synchronized License getInstance() {
    if (instance == null) {
      instance = new License();
    }
    return instance;
  }

  public String getLicenseCode() {
    return licenseCode;
  }

  // yyyyMMdd, empty when there is none.
  public String getExpiryDate() {
    return expiryDate;
  }

  public int getMaxUsers() {
    return maxUsers;
  }

  public boolean isFree() {
    return true;
  }

  public boolean isTrial() {
    return false;
  }

  public boolean isPerpetual() {
    return false;
  }

  public boolean isUnlimited() {
    return false;
  }

  public synchronized long getRequestCount() {
    return requestCount;
  }

  public synchronized void setRequestCount(long count) {
    requestCount = count;
  }

  public synchronized void markBlocked(String reason) {
    // add is false for a reason already held, so each reason logs once until cleared.
    if (blockReasons.add(reason)) {
      logger.info("LCmB, License blocked, reason = {}.", reason);
    }
  }

  // Clears only the blocks set for connection errors, not those of other checks.
  public synchronized void clearBlock() {
    blockReasons.remove("connErrCnt");
    blockReasons.remove("connErrCntDb");
  }

  public synchronized void markOverLimit() {
    // Nothing here resets this flag once set.
    overLimit = true;
  }

  public synchronized boolean isUserLimitExceeded() {
    return overLimit;
  }

  // Zvelo license: none.
  public String getLicenseId() {
    return "";
  }

  public String getDiaKeyUrl() {
    return "";
  }

  public boolean isValid() {
    return false;
  }

  public synchronized String buildReport() {
    StringBuilder sb = new StringBuilder();
    sb.append("Serial : ").append(licenseCode).append("\n");
    sb.append("Type : ").append("free").append("\n");
    // An empty expiry shows as zeros instead of being reformatted; a set one goes from yyyyMMdd to
    // yyyy-MM-dd.
    sb.append("End date : ").append(StringUtil.isEmpty(expiryDate) ? "0000-00-00" : DateUtil.reformat("yyyyMMdd", "yyyy-MM-dd", expiryDate)).append("\n");
    sb.append("Max users : ").append(maxUsers).append("\n");
    sb.append("Requests today : ").append(requestCount).append("\n");
    sb.append("Over limit : ").append(overLimit).append("\n");
    sb.append("Blocked : ").append(!blockReasons.isEmpty());
    if (!blockReasons.isEmpty()) {
      sb.append(" ").append(String.join(",", blockReasons));
    }
    sb.append("\n");
    return sb.toString();
  }

  // No key format is known to this build, so no key is valid.
  public static boolean isValidLicenseFormat(String key) {
    return false;
  }

  // A key that can't be read has no date that is still valid.
  public static boolean isLicenseExpired(String key) {
    return true;
  }

  // No level can be read from a key; 0 is no category database.
  public static int parseLicenseLevel(String key) {
    return 0;
  }

  public static boolean isStoredLicenseExpired() {
    String key = StringUtil.nullToEmpty((Object) FileUtil.readText(Paths.licenseFile)).trim();
    // An empty file counts as not expired; any stored key counts as expired, since
    // isLicenseExpired always returns true.
    return StringUtil.isNotEmpty(key) && isLicenseExpired(key);
  }
}
