package nxd.filter;

import app.file.StringUtil;

/**
 * Why a client's request for a domain was blocked: what the block page shows. Nodes pass it on
 * as one line (serialize / parse).
 */
public class ErrorRecord {

    public int timestamp = 0;
    public String cltIp = "";
    public String domain = "";
    public String reason = "";
    public String user = "";
    public String policy = "";
    public String group = "";
    public String category = "";

    public String serialize() {
        // The field order here is the order parse() reads. timestamp is an int and cannot hold
        // '|'.
        return String.join("|", String.valueOf(timestamp), clean(cltIp), clean(domain), clean(reason),
                clean(user), clean(policy), clean(group), clean(category));
    }

    private static String clean(String s) {
        // A '|' inside a field would shift every later field when parsed, so it becomes '_'.
        return StringUtil.nullToEmpty(s).replace('|', '_');
    }

    /**
     * Null when the line is not a serialized record.
     */
    public static ErrorRecord parse(String line) {
        if (line == null) return null;
        // Limit -1 keeps trailing empty fields, so a record with an empty category still splits
        // into 8 parts.
        String[] parts = line.trim().split("\\|", -1);
        // Parts after the eighth are ignored.
        if (parts.length < 8) return null;

        ErrorRecord r = new ErrorRecord();
        r.timestamp = StringUtil.toInt(parts[0]);
        r.cltIp = parts[1];
        r.domain = parts[2];
        r.reason = parts[3];
        r.user = parts[4];
        r.policy = parts[5];
        r.group = parts[6];
        r.category = parts[7];
        return r;
    }

    @Override
    public String toString() {
        return serialize();
    }
}
