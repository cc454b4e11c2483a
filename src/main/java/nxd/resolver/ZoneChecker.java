package nxd.resolver;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.xbill.DNS.Master;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Zone;

/**
 * Checks the master-file text of a zone file before it is stored.
 */
public class ZoneChecker {

    /**
     * Returns "" when the text parses as a zone of the domain (with SOA and NS at the apex),
     * otherwise the error message. $INCLUDE is not allowed.
     */
    public static String check(String domain, String zoneText) {
        try {
            Name origin = Name.fromString(domain, Name.root);
            List<Record> records = new ArrayList<>();
            try (Master master = new Master(new ByteArrayInputStream(zoneText.getBytes(StandardCharsets.UTF_8)), origin)) {
                master.disableIncludes();
                Record r;
                while ((r = master.nextRecord()) != null) {
                    records.add(r);
                }
            }
            new Zone(origin, records.toArray(new Record[0]));
        }
        catch (Exception ex) {
            return ex.getMessage() == null ? ex.toString() : ex.getMessage();
        }
        return "";
    }
}
