/*
 * Holds a user group: its name, its policy and free-time policy, an optional LDAP link, member
 * users, nested groups and a free-time window. sanitize bounds the text, normalises the HHmm times
 * and ensures a nonzero policy. The getters build display strings from the member lists and the
 * LDAP id.
 */
package nxd.data;

import java.util.ArrayList;
import java.util.List;

import app.file.StringUtil;
import app.maintenance.DateFormats;

public class GroupData extends FirstData {

    public int id = 0;
    public String name = "";
    public String description = "";
    public int policyId = 1;
    public int ftPolicyId = 0;
    public String policyName = "";
    public String ftPolicyName = "";
    public int ldapId = 0;
    public List<UserData> userList = new ArrayList<>();
    public List<GroupUserRelationData> groupUserRelationList = new ArrayList<>();
    public String ftStime = "";
    public String ftEtime = "";
    public List<GroupData> groupList = new ArrayList<>();
    public String ctime = "";

    @Override
    public void sanitize() {
        name = StringUtil.truncate(name, 64);
        description = StringUtil.truncate(description, 100);

        // Any value that toInt reads as 0 becomes "0000"; other values are kept as typed and are
        // only capped below.
        if (StringUtil.toInt(ftStime) == 0) {
            ftStime = "0000";
        }

        if (StringUtil.toInt(ftEtime) == 0) {
            ftEtime = "0000";
        }

        // This is a plain string comparison, which follows numeric order only for four-digit
        // values; "2430" is capped to "2400".
        if (ftStime.compareTo("2400") > 0) {
            ftStime = "2400";
        }

        if (ftEtime.compareTo("2400") > 0) {
            ftEtime = "2400";
        }

        // A policy id of 0 is never stored; it falls back to 1, the same value as the field
        // default.
        if (policyId == 0) {
            policyId = 1;
        }
    }

    public String getLdapYn() {
        if (ldapId > 0) {
            return "Y";
        } else {
            return "N";
        }
    }

    public String getUserLine() {
        StringBuilder buf = new StringBuilder();
        int i = 0;

        for (UserData u : userList) {
            if (i++ > 0) {
                buf.append(", ");
            }

            buf.append(u.name);
        }

        return buf.toString();
    }

    /**
     * Users are listed first, then nested groups prefixed with "*". The shared counter i makes the
     * separator work across both loops; for example, users ann and bob plus group ops give "ann,
     * bob, *ops".
     */
    public String getMemberLine() {
        StringBuilder buf = new StringBuilder();
        int i = 0;

        for (UserData u : userList) {
            if (i++ > 0) {
                buf.append(", ");
            }

            buf.append(u.name);
        }

        for (GroupData g : this.groupList) {
            if (i++ > 0) {
                buf.append(", ");
            }

            buf.append("*");
            buf.append(g.name);
        }

        return buf.toString();
    }

    /**
     * This uses the same test as getLdapYn, so a group is LDAP-backed exactly when ldapId is
     * positive.
     */
    public boolean isLdapGroup() {
        return (ldapId > 0) ? true : false;
    }

    public String getCtime() {
        return DateFormats.toMinuteString(ctime);
    }

}
