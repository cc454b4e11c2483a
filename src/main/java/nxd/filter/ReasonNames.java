package nxd.filter;

import java.util.HashMap;
import java.util.Map;

/**
 * Reason id -> reason text, for the traffic log, the block page and the alert mails.
 * Ids of 100 and more are events, not requests (LogData.responseFlag).
 */
public class ReasonNames {

    /**
     * Filled once in the static block and only read afterwards.
     */
    private static final Map<Integer, String> names = new HashMap<>();

    static {
        names.put(1, "Blocked by admin");
        names.put(3, "Blocked by category");
        names.put(4, "Unclassified");
        names.put(8, "Screen time");
        // Same text as 1. RequestWorker uses 15 when a whitelist entry with a keyword blocks, and
        // 1 when an entry without a keyword blocks.
        names.put(15, "Blocked by admin");
        names.put(16, "Data cap");
        names.put(23, "Block time");
        names.put(24, "System block");
        names.put(25, "CNAME cloaking");
        names.put(121, "Azure login");
    }

    /**
     * Unknown ids give "".
     */
    public static String getName(int reasonId) {
        String name = names.get(reasonId);
        return name == null ? "" : name;
    }
}
