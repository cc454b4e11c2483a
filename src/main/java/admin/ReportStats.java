package admin;

import java.util.HashSet;
import java.util.Set;

import app.file.DateUtil;
import app.file.StringUtil;
import nxd.filter.Session;

/*
 * The day's request statistics of this node: requests, blocks, distinct domains, users, client
 * IPs and tokens, and the NxRelay IPs slaves report. Read by ReportMan, RecatMan, the cluster
 * HELLO and the server info page. The counts start again each day.
 */
public class ReportStats {
  /**
   * Created on the first getInstance, under its lock; startTime is taken then.
   */
  private static ReportStats instance = null;

  private final int startTime;
  private String day = "";
  private int requestCount = 0;
  private int blockCount = 0;
  private int domainTestCount = 0;
  private Set<String> domains = new HashSet<>();
  private Set<String> users = new HashSet<>();
  private Set<String> cltIps = new HashSet<>();
  private Set<String> tokens = new HashSet<>();
  private Set<String> relayIps = new HashSet<>();

  // Requests in the current and in the last whole minute.
  private int minute = 0;
  private int minuteCount = 0;
  private int lastMinuteCount = 0;

  private ReportStats() {
    startTime = DateUtil.nowSeconds();
    day = DateUtil.formatNow("yyyyMMdd");
  }

  public static synchronized ReportStats getInstance() {
    if (instance == null) {
      instance = new ReportStats();
    }
    return instance;
  }

  /**
   * The caller holds this object's lock. A new local day clears every daily count and set. The
   * minute counters move on separately.
   */
  private void rollOver() {
    String today = DateUtil.formatNow("yyyyMMdd");
    if (!today.equals(day)) {
      day = today;
      requestCount = 0;
      blockCount = 0;
      domainTestCount = 0;
      domains.clear();
      users.clear();
      cltIps.clear();
      tokens.clear();
      relayIps.clear();
    }

    int now = DateUtil.currentMinute();
    if (now != minute) {
      // The count is kept only when exactly one minute passed. With 7 requests in minute 100, the
      // first call in 101 gives 7, but a call in 103 gives 0, as 102 had none.
      lastMinuteCount = now == minute + 1 ? minuteCount : 0;
      minute = now;
      minuteCount = 0;
    }
  }

  // Counts one logged request; also the license's daily request count.
  public synchronized void add(Session session) {
    rollOver();
    requestCount++;
    minuteCount++;
    if (session.blockFlag) {
      blockCount++;
    }
    // A null domain or IP is stored as "", so it adds one distinct entry.
    domains.add(StringUtil.nullToEmpty(session.domain));
    cltIps.add(StringUtil.nullToEmpty(session.cltIp));
    if (StringUtil.isNotEmpty(session.getUname())) {
      users.add(session.getUname());
    }
    if (StringUtil.isNotEmpty(session.token)) {
      tokens.add(session.token);
    }

    // The license count is raised while this lock is held.
    License license = License.getInstance();
    license.setRequestCount(license.getRequestCount() + 1);
  }

  // NxRelay IP reported by a slave.
  public synchronized void recordIp(String ip) {
    rollOver();
    relayIps.add(ip);
  }

  public synchronized int getRequestCount() {
    return requestCount;
  }

  public synchronized int getBlockCount() {
    return blockCount;
  }

  public synchronized int getDomainCount() {
    return domains.size();
  }

  public synchronized int getUserCount() {
    return users.size();
  }

  public synchronized int getCltIpCount() {
    return cltIps.size();
  }

  public int getClientIpCount() {
    return getCltIpCount();
  }

  public synchronized int getTokenNameCount() {
    return tokens.size();
  }

  // NxRelay IPs (nxr in the report).
  public synchronized int getRelayIpCount() {
    return relayIps.size();
  }

  // Other DNS hosts of this cluster.
  public int getOtherCount() {
    return AppConfig.getInstance().slaveIps.length;
  }

  public int getStartTime() {
    return startTime;
  }

  public int getUptime() {
    // Seconds since this object was created.
    return DateUtil.nowSeconds() - startTime;
  }

  // Requests in the last whole minute.
  public synchronized int getLastMinuteCount() {
    rollOver();
    return lastMinuteCount;
  }

  public synchronized int getDomainTestCount() {
    rollOver();
    return domainTestCount;
  }

  public synchronized void incrementDomainTestCount() {
    rollOver();
    domainTestCount++;
  }
}
