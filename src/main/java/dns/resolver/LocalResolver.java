/*
 * Builds one resolver for the configured local domains from DnsSetup and hands it out only for
 * names inside those domains. createLocalResolver reads the server list, timeout and domain list.
 * It runs from the constructor and can be called again after DnsSetup changes.
 */
package dns.resolver;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Resolver;

public class LocalResolver {

    private static LocalResolver localResolver = null;
    private Logger logger = null;

    private DnsSetup dnsSetup = null;
    private ExtendedResolver gResolver = null;
    private String[] localDomains = null;

    private LocalResolver() {
        logger = LoggerFactory.getLogger(this.getClass());
        dnsSetup = DnsSetup.getInstance();

        if (dnsSetup.useLocalDns) {
            createLocalResolver();
        }
    }

    public static LocalResolver getInstance() {
        if (localResolver == null) {
            localResolver = new LocalResolver();
        }
        return localResolver;
    }

    public final synchronized void createLocalResolver() {

        // Does nothing while local DNS is off, leaving any earlier resolver and domain list in
        // place.
        if (!dnsSetup.useLocalDns) {
            return;
        }

        try {

            String dnsStr = dnsSetup.localDns;
            String[] gDnsArr = dnsStr.split(",");

            // Servers are trimmed, but the domain list below is split without trimming.
            for (int i = 0; i < gDnsArr.length; i++) {
                gDnsArr[i] = gDnsArr[i].trim();
            }

            gResolver = new ExtendedResolver(gDnsArr);
            gResolver.setTimeout(dnsSetup.localTimeout);
            localDomains = dnsSetup.localDomain.split(",");

            logger.info("LRsR, Created a resolver with {}", Arrays.toString(gDnsArr));
            logger.info("LRsR, Local domain = {}", Arrays.toString(localDomains));

        } catch (Exception ex) {
            // If ExtendedResolver rejects a server, neither field is reassigned, so both keep
            // their previous values.
            logger.error("LRsR, {}", ex.toString());
        }
    }

    public boolean isLocalDomain(String domain) {

        // Returns false until createLocalResolver has set localDomains once, or whenever local DNS
        // is off.
        if (!dnsSetup.useLocalDns || (localDomains == null)) {
            return false;
        }

        boolean isFound = false;
        for (String s : localDomains) {
            // The domain itself or a name under it, so "corp" does not match "examplecorp".
            if (domain.equals(s) || domain.endsWith("." + s)) {
                isFound = true;
                break;
            }
        }

        return isFound;
    }

    public synchronized Resolver getResolver(String domain) {

        // Non-local names get null.
        if (isLocalDomain(domain)) {
            return gResolver;
        }

        return null;
    }

}
