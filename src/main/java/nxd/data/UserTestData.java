package nxd.data;

/**
 * Result of a user test, parsed from the LocalListener reply to "/T name".
 */
public class UserTestData extends FirstData {
    public String name = "";
    public String groupName = "";
    public String policyName = "";
    public String appliedPolicyName = "";
    /**
     * The consumed and limit pairs are longs. All start at 0 until the reply is parsed into them.
     */
    public long quotaConsumed = 0;
    public long quotaLimit = 0;
    public long bandwidthConsumed = 0;
    public long bandwidthLimit = 0;
    public boolean isFreeTime = false;
    public long loginSessionTtl = 0;
    public int loginSessionCount = 0;
}
