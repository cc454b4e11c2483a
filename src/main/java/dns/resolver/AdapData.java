/*
 * Holds one configured domain's resolver settings, the reverse-lookup suffix derived from its
 * host, and the resolver built from them, as filled in by AdapResolver.loadResolvers.
 */
package dns.resolver;

import org.xbill.DNS.Resolver;

class AdapData {

    final AdapResolver owner;

    public String domain;
    public String arpa;
    public String host;
    public String dnsIp;
    public int dnsTimeout;
    public Resolver resolver;

    AdapData(AdapResolver owner) {
        this.owner = owner;

        domain = "";
        arpa = "";
        host = "";
        dnsIp = "";
        dnsTimeout = 0;
        resolver = null;
    }

    @Override
    public String toString() {
        // Leaves out owner and resolver, logging only the configured values.
        return "AdapData{"
                + "domain=" + domain
                + ", arpa=" + arpa
                + ", host=" + host
                + ", dnsIp=" + dnsIp
                + ", dnsTimeout=" + dnsTimeout
                + '}';
    }

}
