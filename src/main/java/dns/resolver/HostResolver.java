package dns.resolver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import admin.DbManager;
import app.file.Database;
import app.file.DbQuery;
import app.file.StringUtil;
import nxd.resolver.ZoneChecker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Zone;
import org.xbill.DNS.ZoneTransferException;
import org.xbill.DNS.ZoneTransferIn;

/**
 * Host name -> IP map from zone transfers of the zones in table zone_transfer, so that a login
 * agent may name its host instead of its IP (LoginListener /LHU); and the zones of table zone_file,
 * which RequestWorker answers from.
 */
public class HostResolver extends Thread {

    private static HostResolver instance = null;

    private Logger logger = null;
    private Map<String, String> hosts = new HashMap<>();
    private List<Zone> zones = new ArrayList<>();

    private HostResolver() {
        setName("HostResolver");
        setDaemon(true);
        logger = LoggerFactory.getLogger(getClass());
    }

    public static synchronized HostResolver getInstance() {
        if (instance == null) {
            instance = new HostResolver();
        }
        return instance;
    }

    /**
     * AXFR of the domain from the DNS server at dnsIp ("ip" or "ip:port", as the upstream DNS
     * settings take it); returns host name (without the trailing
     * dot, lower case) -> IP of its A records.
     */
    public static Map<String, String> transfer(String domain, String dnsIp) throws IOException, ZoneTransferException {
        String[] hostPort = dnsIp.split(":");
        // Name needs an absolute name, so a dot is added: "corp.local" becomes "corp.local.".
        ZoneTransferIn xfr = ZoneTransferIn.newAXFR(new Name(domain.endsWith(".") ? domain : domain + "."), hostPort[0],
                hostPort.length > 1 ? StringUtil.toInt(hostPort[1]) : 53, null);
        xfr.run();

        Map<String, String> map = new HashMap<>();
        for (Record r : xfr.getAXFR()) {
            if (r instanceof ARecord) {
                // toString(true) leaves out the trailing dot; with several A records for one name,
                // the last one read wins.
                map.put(r.getName().toString(true).toLowerCase(), ((ARecord) r).getAddress().getHostAddress());
            }
        }
        return map;
    }

    /**
     * The IP of a host, by its full name or its first label; "" when unknown.
     */
    public synchronized String resolve(String host) {
        // Keys are stored lower case, so the lookup is case-insensitive.
        String ip = hosts.get(host.toLowerCase());
        return ip == null ? "" : ip;
    }

    /**
     * The loaded zone the name falls in, the deepest one; null when none.
     */
    public synchronized Zone findZone(Name name) {
        Zone found = null;
        for (Zone zone : zones) {
            if (name.subdomain(zone.getOrigin()) && (found == null || zone.getOrigin().labels() > found.getOrigin().labels())) {
                found = zone;
            }
        }
        return found;
    }

    /**
     * Parses the zones of table zone_file; one that doesn't parse is left out.
     */
    public void loadZones() {
        List<Zone> list = new ArrayList<>();
        try (Database db = DbManager.getInstance().getConfigDb(); DbQuery rs = db.query("select domain, zone from zone_file")) {
            while (rs.next()) {
                String domain = rs.getString("domain");
                try {
                    // A zone that fails to parse is logged and left out; the other zones still
                    // load.
                    list.add(ZoneChecker.parse(domain, rs.getString("zone")));
                } catch (Exception ex) {
                    logger.error("HostResolver.loadZones, {}, {}", domain, ex.toString());
                }
            }
        }
        // The new list is swapped in whole, so findZone sees either the old set or the new one.
        synchronized (this) {
            zones = list;
        }
        logger.debug("HostResolver.loadZones, {} zones.", list.size());
    }

    public void reload() {
        Map<String, String> map = new HashMap<>();
        try (Database db = DbManager.getInstance().getConfigDb(); DbQuery rs = db.query("select domain, ip from zone_transfer")) {
            while (rs.next()) {
                String domain = rs.getString("domain");
                try {
                    for (Map.Entry<String, String> e : transfer(domain, rs.getString("ip")).entrySet()) {
                        map.put(e.getKey(), e.getValue());
                        // The first label is also a key: "pc1.corp.local" gives "pc1". putIfAbsent
                        // keeps the first zone's IP when zones share a short name; a full name
                        // always overwrites.
                        map.putIfAbsent(e.getKey().replaceFirst("\\..*$", ""), e.getValue());
                    }
                } catch (Exception ex) {
                    // A zone whose transfer fails is missing from the new map, so its hosts
                    // resolve to "" until a later reload succeeds.
                    logger.error("HostResolver.reload, {}, {}", domain, ex.toString());
                }
            }
        }
        synchronized (this) {
            hosts = map;
        }
        logger.debug("HostResolver.reload, {} hosts.", map.size());
    }

    @Override
    public void run() {
        while (true) {
            try {
                // Runs at start, then every 10 minutes; only host names are reloaded here, not
                // zones.
                reload();
            } catch (Exception ex) {
                logger.error("HostResolver.run, {}", ex.toString());
            }
            try {
                Thread.sleep(10 * 60 * 1000L);
            } catch (InterruptedException ex) {
                return;
            }
        }
    }
}
