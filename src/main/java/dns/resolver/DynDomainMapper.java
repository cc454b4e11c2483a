/*
 * Runs a background thread that resolves each dynamic domain from DomainStore and records its IPv4
 * address against a name in that store. The loop ticks about once a second, remapping every 60
 * ticks, or sooner when setForceRemap(true) is called. The resolver comes from ResolverFactory at
 * construction, and setResolver can be called again to pick up a new one.
 */
package dns.resolver;

import app.welvito.DomainStore;

import app.file.LibNet;
import app.file.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.Type;

public class DynDomainMapper extends Thread {

    private static DynDomainMapper dynMapper = null;
    private Logger logger = null;
    private DomainStore dynDomainStore = null;
    private Resolver resolver = null;
    private boolean forceRemap = false;

    private DynDomainMapper() {
        setName("DynDomainMapper");
        logger = LoggerFactory.getLogger(this.getClass());
        dynDomainStore = DomainStore.getInstance();
        setResolver();
    }

    public static DynDomainMapper getInstance() {
        if (dynMapper == null) {
            dynMapper = new DynDomainMapper();
        }
        return dynMapper;
    }

    public final void setResolver() {
        try {
            resolver = ResolverFactory.getInstance().getResolver();
        } catch (Exception ex) {
            // On failure the previous resolver, or null the first time, is kept.
            logger.error("DynDomainMapper.setResolver, {}", ex);
        }
    }

    public synchronized void setForceRemap(boolean forceRemap) {
        this.forceRemap = forceRemap;
    }

    public synchronized boolean isForceRemap() {
        return forceRemap;
    }

    private void mapDomains() {

        // Each entry holds the domain to look up at index 0 and the name to map at index 1.
        for (String[] arr : dynDomainStore.getDynamicDomains()) {

            String domain = arr[0];
            String name = arr[1];

            try {

                // Lookup's default record type is A, and only the first answer is used, and only
                // when it is an A record.
                Lookup lookup = new Lookup(domain);
                lookup.setResolver(resolver);
                lookup.run();

                if (lookup.getResult() == Lookup.SUCCESSFUL) {
                    
                    String ip = "";
                    Record[] records = lookup.getAnswers();
                    
                    if (records != null && records.length > 0 && records[0].getType() == Type.A) {
                        ip = records[0].rdataToString();
                    }

                    if (LibNet.isIpv4(ip)) {
                        logger.debug("DynDomainMapper.mapThem, lookup : {} -> {}, {}", domain, ip, name);
                        dynDomainStore.addIpMapping(ip, name);
                    } else {
                        logger.debug("DynDomainMapper.mapThem, Not a valid IP : {} -> {}, {}", domain, ip, name);
                    }
                }

            } catch (Exception ex) {
                // A failure on one domain is logged and the loop moves on to the next.
                logger.error("DynDomainMapper.mapThem, {}", ex.toString());
            }
        }
    }

    @Override
    public void run() {

        int timeCount = 0;

        while (true) {

            timeCount++;

            // Sixty one-second sleeps give roughly a minute between periodic remaps, plus the time
            // mapping takes.
            if (timeCount >= 60) {
                timeCount = 0;
                mapDomains();
            }

            if (isForceRemap()) {
                // Restarts the periodic count so a forced remap is not followed at once by a
                // scheduled one.
                timeCount = 0;
                // The flag is cleared before mapping, so a request made during mapDomains is kept.
                setForceRemap(false);
                mapDomains();
            }

            StringUtil.sleep(1000);

        }
    }

}
