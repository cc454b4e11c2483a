/*
 * Builds the UDP resolver used for upstream queries, from either a local resolver port or a list
 * of upstream servers. The factory is a single instance created on the first getInstance call and
 * holds the configuration and settings singletons. A local resolver port in the config takes
 * precedence over any upstream list.
 */
package dns.resolver;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import admin.AppConfig;
import app.file.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.SimpleResolver;

public class ResolverFactory {

    private static ResolverFactory instance = null;
    private Logger logger = null;
    private AppConfig config = null;
    private DnsSetup settings = null;

    private ResolverFactory() {
        this.logger = LoggerFactory.getLogger(this.getClass());
        this.config = AppConfig.getInstance();
        this.settings = DnsSetup.getInstance();
    }

    public static ResolverFactory getInstance() {
        if (instance == null)
            instance = new ResolverFactory();
        return instance;
    }


    private SimpleResolver createSimpleResolver(String ipOrDomain) throws UnknownHostException {
        SimpleResolver sr = null;

        if (!ipOrDomain.contains(":"))
             sr = new SimpleResolver(ipOrDomain);

        else {
            String[] sa = ipOrDomain.split(":");
            if (sa.length == 2) {
                sr = new SimpleResolver(sa[0]);
                sr.setPort(StringUtil.toInt(sa[1]));
            }
        }

        return sr;
    }

    /**
     * Returns a newly created resolver.
     * @param timeout query timeout.
     * @return extended resolver.
     */
    public Resolver createResolver(int timeout) {

        ExtendedResolver resolver = null;

        try {

            if (config.localResolverPort > 0) {

                logger.info("RMcR, We have localResolverPort from config file!");
                resolver = new ExtendedResolver(new String[]{"127.0.0.1"});
                resolver.setPort(config.localResolverPort);

            } else {

                List<String> upstreamDnsList = settings.getUpstreamDnsList();
                // A non-empty upstream list in the config file replaces the list from the DNS
                // settings.
                if (!config.upstreamDnsList.isEmpty()) {
                    logger.info("RMcR, We have upstreamDnsList from config file!");
                    upstreamDnsList = config.upstreamDnsList;
                }
                logger.info("RMcR, Resolving DNS server : {}", Arrays.toString(upstreamDnsList.toArray(new String[0])));

                List<Resolver> lr = new ArrayList<>();

                for (String s : upstreamDnsList) {
                    SimpleResolver sr = createSimpleResolver(s);
                    if (sr != null) {
                        logger.info("RMcR, Adding a upstream resolver : {}.", sr.toString());
                        lr.add(sr);
                    }
                }
                resolver = new ExtendedResolver(lr.toArray(new SimpleResolver[0]));
            }

            // Each query gets one retry. If an exception occurs, it is logged and whatever was
            // built so far is returned, which may be null, and callers check for that.
            resolver.setTimeout(timeout);
            resolver.setRetries(1);
        } catch (Exception e) {
            logger.error("RMcR, {}", e.toString());
        }
        return resolver;
    }

    /**
     * Creates a resolver with the configured upstream timeout.
     *
     * @return Resolver
     */
    public Resolver getResolver() {
        return createResolver(settings.upstreamTimeout);
    }
}
