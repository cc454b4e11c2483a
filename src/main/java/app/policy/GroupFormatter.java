package app.policy;

import app.welvito.DomainStore;

/**
 * Formats the per-policy client options of the group mode ("/RUP"): "-dp" when the policy
 * disables the proxy, "-da" when it disables application control.
 */
public class GroupFormatter
{
    private static GroupFormatter instance = null;

    private GroupFormatter()
    {
    }

    public static synchronized GroupFormatter getInstance()
    {
        if (instance == null) {
            instance = new GroupFormatter();
        }
        return instance;
    }

    /**
     * Options are separated by one space, for example "-dp -da" when both flags are set.
     */
    public String formatGroup(int policyId)
    {
        Policy policy = DomainStore.getInstance().getPolicyById(policyId);
        StringBuilder sb = new StringBuilder();
        // getPolicyById already falls back to policy 1, so this is reached only when that policy
        // is missing too.
        if (policy == null) return "";
        if (policy.disableProxy) sb.append("-dp ");
        if (policy.disableApplicationControl) sb.append("-da ");
        // trim drops the trailing space left by the last append.
        return sb.toString().trim();
    }
}
