package nxd.filter;

import java.util.ArrayList;

import admin.AppConfig;
import alert.AlertConfig;
import alert.AlertManager;
import alert.PostBox;
import app.welvito.DomainInfoCache;
import app.welvito.WellKnownDomains;
import app.maintenance.CountMap;
import dns.resolver.DnsSetup;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Counts accesses by domain and by client IP and marks suspected attackers.
 */
public class ServerProtection {

    private Logger logger                   = null;
    private AppConfig config                    = null;

    private CountMap domainCounter          = null;
    private CountMap ipCounter              = null;

    private ArrayList<String> suspectDomains  = null;
    private ArrayList<String> suspectIps      = null;

    /**
     * Counts are compared with ==, so each domain or IP raises a suspect and an alert at most once
     * per counting window.
     */
    private final int DOMAIN_THRESHOLD      = 200;
    private final int IP_THRESHOLD          = 400;
    private int addCount                    = 0;
    /**
     * The call that finds addCount at 4000 clears everything before counting itself, so a window
     * spans 4001 recordings.
     */
    private final int MAX_ADD_COUNT         = 4000;

    /**
     * Stays true until reset(), even after the counts that set it are gone.
     */
    public boolean attackDetected           = false;

    // For checking well-known domain & overriding import
    private DomainInfoCache domainInfoCache     = null;
    private DnsSetup protectionSettings             = null;
    private WellKnownDomains wellKnownDomains   = null;

    /**
     * Not a singleton: each instance keeps its own counters and suspect lists.
     */
    public ServerProtection() {
        logger = LoggerFactory.getLogger(getClass());
        config = AppConfig.getInstance();
        domainCounter = new CountMap();
        ipCounter = new CountMap();
        suspectDomains  = new ArrayList<>();
        suspectIps      = new ArrayList<>();

        domainInfoCache = DomainInfoCache.getInstance();
        protectionSettings = DnsSetup.getInstance();
        wellKnownDomains = WellKnownDomains.getInstance();
    }

    public void reset() {
        domainCounter.clear();
        ipCounter.clear();
        suspectDomains.clear();
        suspectIps.clear();
        addCount = 0;
        attackDetected = false;
    }

    /**
     * Add count & determine if current domain or ip has attack patten or not.
     * Sends an alert mail when a suspect is found and alerts are enabled.
     *
     * @param domain
     * @param clientIp
     */
    public void recordAccess(String domain, String clientIp) {
        int domainCount, ipCount;
        AlertConfig alertConf;
        String subject, message, body;

        // After MAX_ADD_COUNT additions, counters will be reset.
        if (addCount++ >= MAX_ADD_COUNT) {
            logger.info("SeverProtection.addCnt, Reset by MAX_ADD_CNT.");
            reset();
        }

        // Check for domain & ip counts, black list them in if over THRESHOLD.
        domainCount = domainCounter.addToCount(domain, 1);

        // Returning early for a well-known domain also skips the IP count for this call.
        if (domainCount == DOMAIN_THRESHOLD) {
            // If this domain is not a well-known domain & not already in cache -> Suspect.

            // 1. Check well known domain.
            if (wellKnownDomains.isTopRanked(domain, 10000)) {
                logger.info("SeverProtection.addCnt, It's a wellknown domain. We reset cnt for {}.", domain);
                return;
            }

            // 2. Check domain info cache
            if (!domainInfoCache.lookup(domain).isCached()) {
                // Only a domain missing from the domain info cache becomes a suspect. A cached
                // domain is counted but never listed.
                suspectDomains.add(domain);
                attackDetected = true;
                logger.warn("SeverProtection.addCnt, Attacker suspect found by domain count! domain = {}, ip = {}.",
                        domain, clientIp);

                // Alerts are only queued, and only when alert mail is enabled. The message text
                // depends on dropAttackRequestByDomain, but this class does not block anything itself.
                alertConf = AlertConfig.getInstance();

                if (alertConf.hasAlertSetup()) {
                    subject = String.format("Attacker suspect found by domain count on %s!", config.serverName);
                    message = "";

                    if (protectionSettings.dropAttackRequestByDomain) {
                        message = String.format("We will block attack target domain for less than 1 minute. Blocked domain = %s.", domain);
                    }
                    else {
                        message = String.format("This is a warning message. There's no actual block yet. Suspected target domain = %s.", domain);
                    }

                    body = AlertManager.renderAlertEmail(message);
                    PostBox.getInstance().queueEmail(subject, body, alertConf.adminEmail,
                            alertConf.adminEmail, "");
                }

            }
        }

        ipCount = ipCounter.addToCount(clientIp, 1);

        // Unlike domains, IPs have no well-known or cache exemption.
        if (ipCount == IP_THRESHOLD) {
            suspectIps.add(clientIp);
            attackDetected = true;
            logger.warn("SeverProtection.addCnt, Attacker suspect found by IP count! domain = {}, ip = {}.",
                    domain, clientIp);

            alertConf = AlertConfig.getInstance();

            if (alertConf.hasAlertSetup()) {
                subject = String.format("Attacker suspect found by IP count on %s!", config.serverName);
                message = "";

                if (protectionSettings.dropAttackRequestByIp) {
                    message = String.format("We will block attack source IP for less than 1 minute. Blocked IP = %s.", clientIp);
                }
                else {
                    message = String.format("This is a warning message. There's no actual block yet. Suspected attacker IP = %s.", clientIp);
                }

                body = AlertManager.renderAlertEmail(message);
                PostBox.getInstance().queueEmail(subject, body, alertConf.adminEmail,
                        alertConf.adminEmail, "");
            }
        }
    }

    /**
     * Linear scan. A domain enters the list at most once per window, because its count equals the
     * threshold only once.
     */
    public boolean isSuspectDomain(String domain) {
        for (String blocked : suspectDomains) {
            if (blocked.equals(domain)) {
                return true;
            }
        }
        return false;
    }

    public boolean isSuspectIp(String clientIp) {
        for (String blocked : suspectIps) {
            if (blocked.equals(clientIp)) {
                return true;
            }
        }
        return false;
    }
}
