package nxd.dao;

import java.util.HashMap;
import java.util.Map;

import admin.DbManager;
import app.file.Database;
import app.file.DbQuery;

/**
 * Database sessions and small lookups shared by the DAOs. Each getDb* call returns a fresh,
 * connected Database that the caller closes.
 */
class DaoUtil {

    // config DB (the master's on a slave)
    public static Database getDbConfig() {
        return DbManager.getInstance().getConfigSession();
    }

    public static Database getDbTraffic() {
        return DbManager.getInstance().getTrafficSession();
    }

    // this node's own config file (admin login on a slave)
    public static Database getDbLocal() {
        return DbManager.openDb("local");
    }

    public static Database getDbJahaslistMaster() {
        return DbManager.getInstance().getJahaslistSession();
    }

    public static Database getDbJahaslistLocal() {
        return DbManager.getInstance().getJahaslistCopySession();
    }

    /**
     * Jahaslist category id to name, from category_jahas.
     */
    public static Map<Integer, String> getJahasCategoryMap() {
        // Each call builds a fresh map from the database, and nothing is cached.
        Map<Integer, String> map = new HashMap<>();
        try (Database db = getDbConfig(); DbQuery q = db.query("select id, name from category_jahas order by id")) {
            while (q.next()) {
                map.put(q.getInt("id"), q.getString("name"));
            }
        }
        return map;
    }

    /**
     * "" when the id is unknown.
     */
    public static String getJahasCategoryName(int id) {
        // Every lookup runs the full category_jahas query again, so resolving many ids this way
        // costs one query each.
        String name = getJahasCategoryMap().get(id);
        return (name == null) ? "" : name;
    }

    public static Map<Integer, String> getPolicyIdNameMap() {
        Map<Integer, String> map = new HashMap<>();
        try (Database db = getDbConfig(); DbQuery q = db.query("select id, name from policy order by id")) {
            while (q.next()) {
                map.put(q.getInt("id"), q.getString("name"));
            }
        }
        return map;
    }

    /**
     * Policies (id to name) a whitelist domain, or keyword when isKeywordTable, is applied to.
     */
    public static Map<Integer, String> getAppliedPolicyMap(int id, boolean isKeywordTable) {
        String sql = "select b.id, b.name from wh_policy a, policy b where a.policy_id = b.id and a.wh_id = ? order by b.id";
        // Keyword entries use whkw_policy and whkw_id in place of wh_policy and wh_id.
        if (isKeywordTable) {
            sql = "select b.id, b.name from whkw_policy a, policy b where a.policy_id = b.id and a.whkw_id = ? order by b.id";
        }

        // A HashMap does not keep the order by of the query.
        Map<Integer, String> map = new HashMap<>();
        try (Database db = getDbConfig(); DbQuery q = db.query(sql, id)) {
            while (q.next()) {
                map.put(q.getInt("id"), q.getString("name"));
            }
        }
        return map;
    }

    /**
     * Removes relation rows whose user, group, whitelist entry or policy no longer exists.
     */
    public static boolean deleteOrphan() {
        // Each delete only removes relation rows that point to a missing row on either side.
        try (Database db = getDbConfig()) {
            // The first failing delete ends the method with false, and the deletes after it do not
            // run.
            db.updateOrFail("delete from user_grp where user_id not in (select id from user) or grp_id not in (select id from grp)");
            db.updateOrFail("delete from grp_grp where child_id not in (select id from grp) or parent_id not in (select id from grp)");
            db.updateOrFail("delete from wh_policy where wh_id not in (select id from whitelist) or policy_id not in (select id from policy)");
            db.updateOrFail("delete from whkw_policy where whkw_id not in (select id from whitelist_kw) or policy_id not in (select id from policy)");
        }
        catch (Exception e) {
            return false;
        }
        return true;
    }
}
