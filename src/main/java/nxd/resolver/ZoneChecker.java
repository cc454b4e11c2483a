package nxd.resolver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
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
     * otherwise the error message.
     */
    public static String check(String domain, String zoneText) {
        try {
            parse(domain, zoneText);
        }
        catch (Exception ex) {
            // A failure with no message still returns the exception's class name, so a failed
            // check is not reported as the empty success value.
            return ex.getMessage() == null ? ex.toString() : ex.getMessage();
        }
        return "";
    }

    /**
     * The zone of the domain from its master-file text. $INCLUDE is not allowed.
     */
    public static Zone parse(String domain, String zoneText) throws IOException {
        // Relative names in the zone text are completed with this origin, which is made absolute
        // under the root.
        Name origin = Name.fromString(domain, Name.root);
        List<Record> records = new ArrayList<>();
        try (Master master = new Master(new ByteArrayInputStream(zoneText.getBytes(StandardCharsets.UTF_8)), origin)) {
            // An $INCLUDE line then makes nextRecord throw instead of reading another file.
            master.disableIncludes();
            Record r;
            while ((r = master.nextRecord()) != null) {
                records.add(r);
            }
        }
        // The Zone constructor throws when the apex has no SOA or NS, and check reports that
        // message.
        return new Zone(origin, records.toArray(new Record[0]));
    }
}
