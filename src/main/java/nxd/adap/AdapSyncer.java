/*
 * Synchronises one directory's users, groups and memberships into the config database through
 * three calls that must run in order. load reads the rows already stamped with this ldapId into
 * the db* sets. compare sets the new* and del* sets by checking the fetched sets against them, and
 * save writes those differences and counts them in the SyncDiff it was given. Set membership, and
 * so what counts as the same user, group or relation, is decided by the TreeSet ordering of
 * AdapObject and AdapRelation. Stored rows carry their database ids, which the deletes need; new
 * rows get ids only after insertion.
 */
package nxd.adap;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import app.file.Database;
import app.file.DbQuery;
import app.file.StringUtil;
import app.maintenance.TokenUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Brings the users, groups and memberships of one directory (rows with ldap_id = type) in the
 * config database in step with what the importer fetched: load, compare, save.
 */
public class AdapSyncer {

    private Logger logger                                   = null;
    private int ldapId                                      = 0;

    /**
     * The fetched sets come from the caller and are only read here.
     */
    private Set<AdapObject> users                           = null;
    private Set<AdapObject> groups                          = null;
    private Set<AdapRelation> userGroupRelations            = null;
    private Set<AdapRelation> groupGroupRelations           = null;

    /**
     * Filled by load; stored relations carry both names and both ids.
     */
    public Set<AdapObject> dbUsers                          = new TreeSet<>();
    public Set<AdapObject> dbGroups                         = new TreeSet<>();
    public Set<AdapRelation> dbUserGroupRelations           = new TreeSet<>();
    public Set<AdapRelation> dbGroupGroupRelations          = new TreeSet<>();

    /**
     * Set by compare and read by save.
     */
    public Set<AdapObject> newUsers                         = new TreeSet<>();
    public Set<AdapObject> delUsers                         = new TreeSet<>();
    public Set<AdapObject> newGroups                        = new TreeSet<>();
    public Set<AdapObject> delGroups                        = new TreeSet<>();
    public Set<AdapRelation> newUserGroupRelations          = new TreeSet<>();
    public Set<AdapRelation> delUserGroupRelations          = new TreeSet<>();
    public Set<AdapRelation> newGroupGroupRelations         = new TreeSet<>();
    public Set<AdapRelation> delGroupGroupRelations         = new TreeSet<>();

    public SyncDiff result                                  = null;

    /**
     * ldapId is the ldap row id the rows are stamped with (user.ldap_id, grp.ldap_id).
     */
    public AdapSyncer(int ldapId, Set<AdapObject> users, Set<AdapObject> groups, Set<AdapRelation> userGroup,
            Set<AdapRelation> groupGroup, SyncDiff stats) {
        logger = LoggerFactory.getLogger(getClass());
        this.ldapId = ldapId;
        this.users = users;
        this.groups = groups;
        this.userGroupRelations = userGroup;
        this.groupGroupRelations = groupGroup;
        this.result = stats;
    }

    public void load(Database db) {
        loadObjects(db, "select id, name from user where ldap_id = ?", dbUsers);
        loadObjects(db, "select id, name from grp where ldap_id = ?", dbGroups);
        // Both ends must belong to this directory, so memberships linking to users or groups of
        // another directory are never loaded and so never deleted as relations here.
        loadRelations(db, "select a.id child_id, a.name child_name, b.id parent_id, b.name parent_name"
                + " from user a, user_grp r, grp b where r.user_id = a.id and r.grp_id = b.id"
                + " and a.ldap_id = ? and b.ldap_id = ?", dbUserGroupRelations);
        loadRelations(db, "select a.id child_id, a.name child_name, b.id parent_id, b.name parent_name"
                + " from grp a, grp_grp r, grp b where r.child_id = a.id and r.parent_id = b.id"
                + " and a.ldap_id = ? and b.ldap_id = ?", dbGroupGroupRelations);
    }

    private void loadObjects(Database db, String sql, Set<AdapObject> set) {
        // The ldapId fills the single placeholder; loadRelations binds it twice, once for each end
        // of the relation.
        try (DbQuery q = db.query(sql, ldapId)) {
            while (q.next()) {
                AdapObject o = new AdapObject(q.getString("name"));
                o.objectId = q.getInt("id");
                set.add(o);
            }
        }
    }

    private void loadRelations(Database db, String sql, Set<AdapRelation> set) {
        try (DbQuery q = db.query(sql, ldapId, ldapId)) {
            while (q.next()) {
                AdapRelation r = new AdapRelation(q.getString("child_name"), q.getString("parent_name"));
                r.childId = q.getInt("child_id");
                r.parentId = q.getInt("parent_id");
                set.add(r);
            }
        }
    }

    public void compare() {
        diff(users, dbUsers, newUsers, delUsers);
        diff(groups, dbGroups, newGroups, delGroups);

        // Only relations whose both ends are imported are kept.
        Set<AdapRelation> ug = new TreeSet<>();
        for (AdapRelation r : userGroupRelations) {
            if (users.contains(new AdapObject(r.childName)) && groups.contains(new AdapObject(r.parentName))) ug.add(r);
        }
        Set<AdapRelation> gg = new TreeSet<>();
        for (AdapRelation r : groupGroupRelations) {
            if (groups.contains(new AdapObject(r.childName)) && groups.contains(new AdapObject(r.parentName))) gg.add(r);
        }
        diff(ug, dbUserGroupRelations, newUserGroupRelations, delUserGroupRelations);
        diff(gg, dbGroupGroupRelations, newGroupGroupRelations, delGroupGroupRelations);
    }

    /**
     * The outputs are cleared first so compare can be run again. Example: fetched {a, b} and
     * stored {b, c} give added {a} and removed {c}.
     */
    private static <T> void diff(Set<T> fetched, Set<T> stored, Set<T> added, Set<T> removed) {
        added.clear();
        removed.clear();
        for (T o : fetched) {
            if (!stored.contains(o)) added.add(o);
        }
        for (T o : stored) {
            if (!fetched.contains(o)) removed.add(o);
        }
    }

    /**
     * Applies the differences. Failures are logged and counted in result.errors.
     */
    public void save(Database db, String description) {
        description = StringUtil.truncate(description, 100);

        // Deletes run before inserts, and relations go before the users and groups they point at,
        // using the ids read by load.
        for (AdapRelation r : delUserGroupRelations) {
            count(db.update("delete from user_grp where user_id = ? and grp_id = ?", r.childId, r.parentId), "delUserGroup");
            // Counters rise for each attempted row whether or not the update succeeded; a failed
            // update also adds one to errors through count.
            result.delUserGroupRelations++;
        }
        for (AdapRelation r : delGroupGroupRelations) {
            count(db.update("delete from grp_grp where child_id = ? and parent_id = ?", r.childId, r.parentId), "delGroupGroup");
            result.delGroupGroupRelations++;
        }
        for (AdapObject o : delUsers) {
            // A removed user's memberships go first, including ones load did not see because the
            // group belongs to another directory.
            count(db.update("delete from user_grp where user_id = ?", o.objectId), "delUser");
            // The ldap_id condition keeps the delete to rows of this directory.
            count(db.update("delete from user where id = ? and ldap_id = ?", o.objectId, ldapId), "delUser");
            result.delUsers++;
        }
        for (AdapObject o : delGroups) {
            count(db.update("delete from user_grp where grp_id = ?", o.objectId), "delGroup");
            // Both directions are removed, so the group is unlinked both as a child and as a
            // parent.
            count(db.update("delete from grp_grp where child_id = ? or parent_id = ?", o.objectId, o.objectId), "delGroup");
            count(db.update("delete from grp where id = ? and ldap_id = ?", o.objectId, ldapId), "delGroup");
            result.delGroups++;
        }

        for (AdapObject o : newUsers) {
            // Each new user gets a token from TokenUtils.generateUniqueToken, called with 8,
            // before its insert.
            String token = TokenUtils.generateUniqueToken(db, 8);
            count(db.update("insert into user(name, description, token, ldap_id) values(?, ?, ?, ?)", o.name, description, token, ldapId), "newUser");
            result.newUsers++;
        }
        for (AdapObject o : newGroups) {
            count(db.update("insert into grp(name, description, ldap_id) values(?, ?, ?)", o.name, description, ldapId), "newGroup");
            result.newGroups++;
        }

        // Without new relations the two id lookups below are skipped.
        if (newUserGroupRelations.isEmpty() && newGroupGroupRelations.isEmpty()) {
            return;
        }

        // New relations know only names, so the ids of the rows inserted above are read back by
        // name for this directory.
        Map<String, Integer> userIds = idMap(db, "select id, name from user where ldap_id = ?");
        Map<String, Integer> groupIds = idMap(db, "select id, name from grp where ldap_id = ?");
        for (AdapRelation r : newUserGroupRelations) {
            count(db.update("insert into user_grp(user_id, grp_id) values(?, ?)", userIds.get(r.childName), groupIds.get(r.parentName)), "newUserGroup");
            result.newUserGroupRelations++;
        }
        for (AdapRelation r : newGroupGroupRelations) {
            count(db.update("insert into grp_grp(child_id, parent_id) values(?, ?)", groupIds.get(r.childName), groupIds.get(r.parentName)), "newGroupGroup");
            result.newGroupGroupRelations++;
        }
    }

    /**
     * Maps name to id; if two rows share a name, the one read last wins.
     */
    private Map<String, Integer> idMap(Database db, String sql) {
        Map<String, Integer> map = new HashMap<>();
        try (DbQuery q = db.query(sql, ldapId)) {
            while (q.next()) {
                map.put(q.getString("name"), q.getInt("id"));
            }
        }
        return map;
    }

    /**
     * Turns a false update result into a logged error and one more in result.errors; a true result
     * changes nothing.
     */
    private void count(boolean ok, String where) {
        if (!ok) {
            result.errors++;
            logger.error("AdapSyncer.save, {}, DB error!", where);
        }
    }
}
