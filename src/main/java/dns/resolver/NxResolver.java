/*
 * Sends a client's query upstream either over DNS-over-HTTPS or over plain UDP, and hands the
 * reply to the session. Each instance builds its own DoH resolver from the settings and takes a
 * UDP resolver from ResolverFactory. When DoH fails and fallback is enabled, the query is resent
 * over UDP.
 */
package dns.resolver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.DohResolver;
import org.xbill.DNS.Resolver;

import nxd.filter.Session;
import app.file.StringUtil;

public class NxResolver {

    private Logger logger = null;
    private DnsSetup settings = null;
    private Resolver resolver = null;
    private DohResolver dohResolver = null;
    private final String CLOUDFLARE_DOH_URL = "https://cloudflare-dns.com/dns-query";
    private final String GOOGLE_DOH_URL = "https://dns.google/dns-query";

    public NxResolver() {

        this.logger = LoggerFactory.getLogger(this.getClass());
        this.resolver = ResolverFactory.getInstance().getResolver();
        this.settings = DnsSetup.getInstance();

        // The custom URL is used only for type three with a non-empty URL. Every other case,
        // including type three with an empty URL, falls back to the default endpoint.
        if (settings.httpsDnsType == DnsSetup.TYPE_TWO)
            dohResolver = new DohResolver(GOOGLE_DOH_URL);
        else if (settings.httpsDnsType == DnsSetup.TYPE_THREE
                && StringUtil.isNotEmpty(settings.httpsDnsUrl))
            dohResolver = new DohResolver(settings.httpsDnsUrl);
        else
            dohResolver = new DohResolver(CLOUDFLARE_DOH_URL);

        dohResolver.setTimeout(settings.httpsDnsTimeout);
        dohResolver.setUsePost(true);

        logger.info("NxResolver.NxResolver, DoH URI template = " + dohResolver.getUriTemplate());
    }

    /**
     * Sends the query over DoH; falls back to UDP/53 on failure if enabled.
     * @param session Client's request.
     */

    private void sendViaDoh(final Session session) {
        try {
            // The DoH reply's ID is overwritten with the client's request ID so the client can
            // match the answer. The get() call makes this thread wait for the exchange. A failed
            // exchange makes get() throw, which leads to the catch block and its optional UDP
            // fallback.
            dohResolver.sendAsync(session.request).whenComplete((m, e) -> {
                if (e == null) {
                    m.getHeader().setID(session.request.getHeader().getID());
                    session.receiveMessage(null, m);
                }
            }).toCompletableFuture().get();
        } catch (Exception e) {
            logger.error("NxResolver.dohSendAsync, " + e.toString());
            if (settings.failsafeWithUdp53 && resolver != null) {
                logger.info("NxResolver.run, We try UDP/53.");
                session.prepareForUdp();
                // For UDP the session itself is passed as the listener that receives the reply.
                resolver.sendAsync(session.request, session);
            }
        }
    }

    /**
     * Sends a DNS query to the server asynchronously.
     *
     */
    public void sendAsync(final Session session) {
        // DoH takes priority whenever it is enabled, even if a UDP resolver exists. Plain UDP is
        // used only when DoH is off.
        if (settings.useHttpsDns) {
            logger.debug("NxResolver.sendAsync, We do DoH query for {}.", session.domain);
            sendViaDoh(session);

        } else if (resolver != null) {
            logger.debug("NxResolver.sendAsync, We do UDP query for {}.", session.domain);
            session.prepareForUdp();
            resolver.sendAsync(session.request, session);

        } else {
            logger.error("NxResolver.sendAsync, Couldn't send a query for {}.", session.domain);
        }
    }
}
