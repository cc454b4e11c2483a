/*
 * Tracks a set of block-server IPv4 addresses and picks one to hand out, while its own thread
 * probes them for reachability. setDomains replaces the address list and the matching
 * reverse-lookup names. selectDns chooses from configuration, the host's own public IP, or a
 * shuffled reachable entry. run, once started, records the public IP and then every 15 seconds
 * checks port 80 on each address, storing results in domainStatus for selectDns to read.
 */
package dns.resolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import admin.AppConfig;

import app.file.LibNet;
import app.file.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlockDomainResolver extends Thread {

    private static BlockDomainResolver blockDomainResolver = null;
    private Logger logger = null;
    private AppConfig settings = null;

    private List<String> domains = null;
    private List<String> arpaDomains = null;
    private String primaryDns = null;
    private Map<String, Boolean> domainStatus = null;
    private String myIp = "";
    private int updateCount = 0;

    private BlockDomainResolver() {
        setName("BlockDomainResolver");
        logger = LoggerFactory.getLogger(this.getClass());
        settings = AppConfig.getInstance();
        domains = new ArrayList<>();
        arpaDomains = new ArrayList<>();
        domainStatus = new ConcurrentHashMap<>();
    }

    public static BlockDomainResolver getInstance() {
        if (blockDomainResolver == null) {
            blockDomainResolver = new BlockDomainResolver();
        }
        return blockDomainResolver;
    }

    /**
     * Accepts the IP only when it is one of the current addresses, so a public IP outside the list
     * leaves myIp unchanged.
     */
    public void setMyIp(String ip) {
        if (containsDomain(ip)) {
            this.myIp = ip;
            logger.info("BlockDomainResolver.setMyIp, myIp = {}", ip);
        }
    }

    public synchronized boolean containsDomain(String ip) {

        boolean found = false;

        if (domains == null) {
            return found;
        }

        for (String s : domains) {
            if (s.equals(ip)) {
                found = true;
                break;
            }
        }
        return found;
    }

    public synchronized void setDomains(String domains) {

        this.domains.clear();
        arpaDomains.clear();

        // Splits on commas or whitespace runs, and primaryDns is the first token as given, whether
        // or not it passes the IPv4 check below.
        String arr[] = domains.split(",|\\s+");
        this.primaryDns = arr[0];

        for (String s : arr) {
            s = s.trim();
            // Only IPv4 tokens are kept, and each adds one entry to both lists, so the two lists
            // stay the same length and order.
            if (LibNet.isIpv4(s)) {
                this.domains.add(s);
                String arpa = LibNet.reverseIp(s);
                arpa += ".in-addr.arpa";
                arpaDomains.add(arpa);
            }
        }

        // The first call skips the public IP lookup, and later calls recheck it against the new
        // list.
        if (updateCount++ > 0) {
            setMyIp(LibNet.getPublicIp());
        }
    }

    public synchronized boolean isArpaDomain(String str) {
        boolean found = false;
        for (String s : arpaDomains) {
            if (s.equals(str)) {
                found = true;
                break;
            }
        }
        return found;
    }

    private boolean isOnline(String ip) {
        Boolean val = this.domainStatus.get(ip);
        // An address not yet probed counts as online.
        return val == null || val;
    }

    private void setOnline(String ip, boolean isOnline) {
        this.domainStatus.put(ip, isOnline);
    }

    public synchronized String getPrimaryDns() {
        return this.primaryDns;
    }

    public synchronized String selectDns() {

        if (StringUtil.isNotEmpty(this.settings.blockServerIp)) {
            return this.settings.blockServerIp;
        }

        if (StringUtil.isNotEmpty(this.myIp)) {
            return this.myIp;
        }

        if (this.domains.isEmpty()) {
            return "127.0.0.1";
        }

        if (this.domains.size() == 1) {
            return this.domains.get(0);
        }

        // Shuffling reorders domains in place, spreading picks across reachable addresses. If all
        // are marked offline, primaryDns is returned.
        Collections.shuffle(this.domains);
        for (String s : this.domains) {
            if (isOnline(s)) {
                return s;
            }
        }

        return this.primaryDns;
    }

    /**
     * Copies the list under the lock so run can probe slowly without holding it.
     */
    private synchronized String[] getDomainsArray() {
        return this.domains.toArray(new String[0]);
    }

    @Override
    public void run() {

        setMyIp(LibNet.getPublicIp());

        while (true) {

            StringUtil.sleep(1000 * 15);
            String[] arr = getDomainsArray();

            // With a single address selectDns never consults status, so probing is skipped.
            if (arr.length > 1) {
                for (String s : arr) {
                    logger.debug("BlockDomainResolver.run, Checking for {}", s);
                    // Probes port 80 with 100 as the timeout argument, and an unreachable address
                    // stays marked offline until a later probe succeeds.
                    if (LibNet.isPortOpen(s, 80, 100)) {
                        setOnline(s, true);
                    } else {
                        logger.info("BlockDomainResolver.run, {} is off.", s);
                        setOnline(s, false);
                    }
                }
            }
        }
    }

}
