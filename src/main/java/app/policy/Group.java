/*
 * Node in a tree of groups carrying a normal policy and a free-time policy with their points, a
 * free-time window as start and end strings, and children keyed by name. Implementing GroupSource
 * lets GroupResolver walk the tree, and updateFreeTimeFlag recomputes freeTimeFlag from the window
 * and a given time.
 */
package app.policy;

import java.util.HashMap;
import java.util.Map;

import app.file.StringUtil;

public class Group implements GroupSource
{
    public int id;
    public String name;
    public int policyId;
    public int policyPoints;
    public int ftPolicyId;
    public int ftPolicyPoints;
    public boolean freeTimeFlag;
    public String ftStime;
    public String ftEtime;

    private Map<String, Group> children;

    public Group()
    {
        id = 0;
        name = null;
        policyId = 0;
        policyPoints = 0;
        ftPolicyId = 0;
        ftPolicyPoints = 0;
        freeTimeFlag = false;
        ftStime = null;
        ftEtime = null;

        children = new HashMap<>();
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public synchronized Map<String, Group> getChildren()
    {
        return children;
    }

    /**
     * Children are keyed by name, so adding a second child with the same name replaces the first.
     */
    public void addChild(Group child)
    {
        children.put(child.name, child);
    }

    /**
     * Times are compared as strings, so all must be four-digit HHmm for the order to hold; start
     * is inclusive, end exclusive. With start "2200" and end "0600" the window wraps midnight:
     * "2330" and "0300" give true, "1200" false. With start "0900" and end "1700", "1200" is true
     * and "1700" false. Equal start and end always end as false, and a missing bound gives false.
     */
    public void updateFreeTimeFlag(String currentTime)
    {
        boolean flag = false;

        if (StringUtil.isEmpty(ftStime) || StringUtil.isEmpty(ftEtime)) {
            this.freeTimeFlag = false;
            return;
        }

        if (ftStime.equals(ftEtime)) {
            flag = false;
        }

        if (ftStime.compareTo(ftEtime) > 0) {
            if (currentTime.compareTo(ftStime) >= 0 && currentTime.compareTo("2400") <= 0) {
                flag = true;
            }
            if (currentTime.compareTo("0000") >= 0 && currentTime.compareTo(ftEtime) < 0) {
                flag = true;
            }
        }
        else {
            if (currentTime.compareTo(ftStime) >= 0 && currentTime.compareTo(ftEtime) < 0) {
                flag = true;
            }
        }

        this.freeTimeFlag = flag;
    }

    @Override
    public String toString()
    {
        return "Group{" +
                "id=" + id +
                ", name=" + name +
                ", policyId=" + policyId +
                ", policyPoints=" + policyPoints +
                ", ftPolicyId=" + ftPolicyId +
                ", ftPolicyPoints=" + ftPolicyPoints +
                ", freeTimeFlag=" + freeTimeFlag +
                ", ftStime=" + ftStime +
                ", ftEtime=" + ftEtime +
                '}';
    }
}
