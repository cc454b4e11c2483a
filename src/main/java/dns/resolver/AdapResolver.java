/*
 * Keeps a process-wide list of per-domain DNS resolvers loaded from the config database and picks
 * one for a query name. loadResolvers must run first: it rebuilds the list from ldap rows with
 * ldap_type 1, and findResolver and hasResolver then scan that list in load order. The list is
 * only touched inside synchronized methods, so a reload and a lookup do not overlap.
 */
package dns.resolver;

import java.util.ArrayList;
import java.util.List;

import admin.DbManager;

import app.file.Database;
import app.file.DbQuery;
import app.file.LibNet;
import app.file.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Resolver;

public class AdapResolver {

    private static AdapResolver adapResolver = null;
    private Logger logger = null;
    private List<AdapData> adapLocalResolvers = null;

    private AdapResolver() {
        logger = LoggerFactory.getLogger(this.getClass());
        adapLocalResolvers = new ArrayList<>();
    }

    public static AdapResolver getInstance() {
        if (adapResolver == null) {
            adapResolver = new AdapResolver();
        }
        return adapResolver;
    }

    /**
     * Linear scan with exact string match, called only from loadResolvers while its lock is held.
     */
    private boolean isFoundForDomain(String domain) {
        boolean isFound = false;
        for (AdapData dd : adapLocalResolvers) {
            if (dd.domain.equals(domain)) {
                isFound = true;
                break;
            }
        }
        return isFound;
    }

    public synchronized void loadResolvers() {
        logger.info("DUlR, Loading resolvers.");
        String query = "select domain, host, dns_ip, dns_timeout from ldap where ldap_type = 1";

        try (Database db = DbManager.getInstance().getConfigDb();
                DbQuery rs = db.query(query)) {
            // Cleared only after the database and query have opened, so if either throws, the
            // previous list stays in use.
            adapLocalResolvers.clear();
            while (rs.next()) {
                String domain = rs.getString("domain");
                String host = rs.getString("host");
                String dnsIp = rs.getString("dns_ip");
                int dnsTimeout = rs.getInt("dns_timeout");

                if (StringUtil.isEmpty(domain)) {
                    logger.info("AdapResolver.loadResolver, Blank domain for {}. We don't need to load it.", host);
                    continue;
                }

                // A duplicate domain keeps the first row read, and later rows for it are skipped.
                if (isFoundForDomain(domain)) {
                    logger.info("AdapResolver.loadResolver,  Domain already loaded, {}", domain);
                    continue;
                }

                try {
                    AdapData dd = new AdapData(this);
                    dd.domain = domain;
                    dd.host = host;
                    dd.dnsIp = dnsIp;
                    dd.dnsTimeout = dnsTimeout;

                    // dns_ip may hold several servers separated by commas, and the entries are not
                    // trimmed here.
                    String[] gDnsArr = dd.dnsIp.split(",");
                    ExtendedResolver resolver = new ExtendedResolver(gDnsArr);
                    resolver.setTimeout(dd.dnsTimeout);
                    dd.resolver = resolver;

                    if (LibNet.isIpv4(dd.host)) {
                        if (dd.host.startsWith("10.")) {
                            dd.arpa = ".10.in-addr.arpa";
                        } else if (dd.host.startsWith("172.")) {
                            dd.arpa = ".172.in-addr.arpa";
                        } else {
                            dd.arpa = ".168.192.in-addr.arpa";
                        }
                    }

                    logger.debug("AdapResolver.loadResolver, dd = {}", dd.toString());
                    adapLocalResolvers.add(dd);

                } catch (Exception ex) {
                    // A bad row, such as a server list ExtendedResolver rejects, is logged and
                    // skipped without stopping the load.
                    logger.error("AdapResolver.loadResolver, {}", ex.toString());
                }
            }
        }
    }

    public synchronized Resolver findResolver(String domain) {

        Resolver resolver = null;

        // The first match in load order wins, and for each entry a forward match on the domain
        // suffix is tried before the reverse-zone check.
        for (AdapData dd : adapLocalResolvers) {
            if (domain.endsWith(dd.domain)) {
                resolver = dd.resolver;
                break;
            }

            if (domain.endsWith(dd.arpa)) {
                if (LibNet.isPrivateReverseDns(domain)) {
                    resolver = dd.resolver;
                    break;
                }
            }
        }

        return resolver;
    }

    public synchronized boolean hasResolver(String domain) {
        return (findResolver(domain) != null);
    }

}
