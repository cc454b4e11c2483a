package app.welvito;

import org.json.simple.JSONArray;
import org.xbill.DNS.Type;

import dns.resolver.AnswerCache;

/**
 * Domain facts for agents and the attack check: the agents' summary ("tb"), the per-policy "fd"
 * argument and whether the answer cache holds a domain.
 */
public class DomainInfoCache
{
    private static DomainInfoCache instance = null;

    public static class Entry
    {
        /**
         * Set once in the constructor. An Entry never changes.
         */
        private final boolean cached;

        Entry(boolean cached)
        {
            this.cached = cached;
        }

        public boolean isCached()
        {
            return cached;
        }
    }

    private DomainInfoCache()
    {
    }

    public static synchronized DomainInfoCache getInstance()
    {
        if (instance == null) {
            instance = new DomainInfoCache();
        }
        return instance;
    }

    /**
     * The answer cache has an A answer for the domain.
     */
    public Entry lookup(String domain)
    {
        String line = AnswerCache.getInstance().showCache(domain, Type.A);
        // A null result, or a line starting with "/", counts as not cached.
        return new Entry(line != null && !line.startsWith("/"));
    }

    /**
     * No per-policy domain list is kept for agents: always empty.
     */
    public String formatFd(int policyId)
    {
        return "";
    }

    @SuppressWarnings("unchecked")
    public JSONArray getSummary()
    {
        // A new empty array on each call, so callers may add to it.
        return new JSONArray();
    }
}
