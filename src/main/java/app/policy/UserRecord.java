package app.policy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.welvito.DomainStore;
import app.welvito.NodeInfo;
import app.welvito.NodeStore;

/**
 * One user row with its groups and policies, as DomainStore loads it from the config DB.
 */
public class UserRecord
{
    public int id = 0;
    public String username = null;
    public String token = "";
    /**
     * 1 is also the policy DomainStore.getPolicyById falls back to for unknown ids.
     */
    public int policyId = 1;
    public int ftPolicyId = 0;

    // Own policy (policy_id) and the applied one (see DomainStore.applyPolicy).
    public Policy policy = null;
    public Policy appliedPolicy = null;
    public List<Group> groups = new ArrayList<>();

    // Free time is active now (set by LocalListener before describe()).
    public boolean flagged = false;

    // Every column of the user row, by column name.
    private Map<String, String> attributes = new HashMap<>();

    public void setAttribute(String column, String value)
    {
        // Keys are lowercased so that getAttribute matches column names case-insensitively. A null
        // column throws here.
        attributes.put(column.toLowerCase(), value);
    }

    public String getAttribute(String column)
    {
        // Never returns null: a null column, an unknown column or a null value all give "".
        if (column == null) return "";
        String value = attributes.get(column.toLowerCase());
        return value == null ? "" : value;
    }

    /**
     * The key TokenGenerator.getPolicy finds this user's applied policy by: the value of the
     * column tokenParam names (e.g. "token"), or the user name when it names none.
     */
    public String resolveKey(String tokenParam)
    {
        String key = getAttribute(tokenParam);
        // The user name is used when the column is absent or its value is empty.
        return key.isEmpty() ? username : key;
    }

    public String getGroupLine()
    {
        StringBuilder sb = new StringBuilder();
        for (Group g : groups) {
            // Names are joined with a bare comma, in the order of groups.
            if (sb.length() > 0) sb.append(',');
            sb.append(g.name);
        }
        return sb.toString();
    }

    /**
     * "key : value" pairs separated by ", ", the form UserTestDao parses.
     */
    public String describe()
    {
        // Falls back to the own policy when applyPolicy has not run on this record.
        Policy applied = appliedPolicy == null ? policy : appliedPolicy;
        StringBuilder sb = new StringBuilder();
        sb.append("grp : ").append(getGroupLine());
        sb.append(", pname : ").append(policy == null ? "" : policy.policyName);
        sb.append(", appPname : ").append(applied == null ? "" : applied.policyName);
        sb.append(", quota : ").append(applied == null ? 0 : applied.quota);
        // The quota counter, bandwidth and session TTL are all keyed by username, so a null name
        // is passed through as is.
        sb.append(", quotaCnt : ").append(NodeStore.getInstance().getCount(username));
        sb.append(", bwdtLimit : ").append(applied == null ? 0 : applied.bandwidthLimit);
        sb.append(", bwdtConsumed : ").append(NodeInfo.getInstance().getBandwidthConsumed(username));
        sb.append(", isFreeTime : ").append(flagged ? "1" : "0");
        sb.append(", loginSessionTtl : ").append(DomainStore.getInstance().getSessionTtl(username));
        return sb.toString();
    }

    @Override
    public String toString()
    {
        return "UserRecord{" +
                "id=" + id +
                ", name=" + username +
                ", policyId=" + policyId +
                ", ftPolicyId=" + ftPolicyId +
                ", groups=" + getGroupLine() +
                ", appPolicy=" + (appliedPolicy == null ? "" : appliedPolicy.policyName) +
                '}';
    }
}
