/*
 * Holds the per-kind counts that one AdapSyncer.save run adds to, with a total and a one-line
 * summary for the log and the result file.
 */
package nxd.adap;

/**
 * Counts of what one LDAP import changed in the config database.
 */
public class SyncDiff {

    public int newUsers                 = 0;
    public int delUsers                 = 0;
    public int newGroups                = 0;
    public int delGroups                = 0;
    public int newUserGroupRelations    = 0;
    public int delUserGroupRelations    = 0;
    public int newGroupGroupRelations   = 0;
    public int delGroupGroupRelations   = 0;
    public int errors                   = 0;

    /**
     * Sum of the eight change counters, with errors left out; LdapImporter notifies the server
     * only when it is above zero.
     */
    public int total() {
        return newUsers + delUsers + newGroups + delGroups + newUserGroupRelations + delUserGroupRelations
                + newGroupGroupRelations + delGroupGroupRelations;
    }

    /**
     * Example: 2 new users and 1 error give "users +2 -0, groups +0 -0, user->group +0 -0,
     * group->group +0 -0, errors 1".
     */
    public String summary() {
        return String.format("users +%d -%d, groups +%d -%d, user->group +%d -%d, group->group +%d -%d, errors %d",
                newUsers, delUsers, newGroups, delGroups, newUserGroupRelations, delUserGroupRelations,
                newGroupGroupRelations, delGroupGroupRelations, errors);
    }

    @Override
    public String toString() {
        return summary();
    }
}
