/*
 * Manages rows of the policy table: paged and full listing, keyword search, lookup by id or name,
 * insert with optional copying of another policy's settings, update and delete. Listing and
 * counting share the where clause built from searchOption, so a page and its total agree. Each
 * successful write ends with a refresh of the policy cache, and each failure is logged and
 * reported as false. Deleting moves dependent users and groups to policy 1 and clears whitelist
 * links, while rows flagged as system policies are refused.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;

import nxd.data.PolicyData;
import app.file.Database;
import app.file.StringUtil;
import app.file.DbQuery;

public class PolicyDao extends FirstDao {
    /**
     * Sets the keyword search only once. If the search option already holds conditions, the call
     * is ignored. Name and description both get the same keyword as a LIKE match.
     */
    public void addKw(String kw) {
        // Any existing condition, keyword or otherwise, blocks the call, so a second call with a
        // different keyword keeps the first keyword.
        if (searchOption.size() > 0) return;

        searchOption.addKw("name", kw, SearchOption.LIKE);
        searchOption.addKw("description", kw, SearchOption.LIKE);
    }

    private String buildWhereClause() {
        // The conditions are joined with OR, so with the two keyword conditions a row matches when
        // either its name or its description is LIKE the keyword.
        String conds = searchOption.toSql(SearchOption.OR);
        // No conditions yield an empty suffix, so the query covers the whole table.
        if (StringUtil.isEmpty(conds)) return "";
        return " where " + conds;
    }

    private boolean isSystemPolicy(int id) {
        Database db = DaoUtil.getDbConfig();
        // system_flag is stored as the text 'TRUE' or 'FALSE', so the check compares strings, and
        // an unknown id counts 0 and is treated as not a system policy.
        int ret = db.queryInt("select count(*) from policy where id = ? and system_flag = 'TRUE'", id);
        db.close();
        return ret > 0;
    }

    public int selectCount() {
        Database db = DaoUtil.getDbConfig();
        // Uses the same where clause as selectList, so the total matches the filtered list being
        // paged.
        String sql = "select count(*) from policy" + buildWhereClause();

        int ret = db.queryInt(sql);
        db.close();

        return ret;
    }

    /**
     * Maps the row that q is currently positioned on. Flags come from getFlag, while
     * system_flag is converted from its string with StringUtil.toBoolean.
     */
    private PolicyData mapRow(DbQuery q) {
        PolicyData data = new PolicyData();

        data.id = q.getInt("id");
        data.name = q.getString("name");
        data.points = q.getInt("points");
        data.description = q.getString("description");
        data.enableFilter = q.getFlag("enable_filter");
        data.blockAll = q.getFlag("block_all");
        data.blockUnclass = q.getFlag("block_unclass");
        data.logOnly = q.getFlag("log_only");
        data.quota = q.getInt("quota");
        data.quotaAll = q.getFlag("quota_all");
        data.maxDomainLen = q.getInt("max_domain_len");
        data.blockCovertChan = q.getFlag("block_covert_chan");
        data.blockMailerWorm = q.getFlag("block_mailer_worm");
        data.blockDnsRebinding = q.getFlag("block_dns_rebinding");
        data.blockCNameCloaking = q.getFlag("block_cname_cloaking");
        data.aRecordOnly = q.getFlag("a_record_only");
        data.bwdtLimit = q.getLong("bwdt_limit");
        data.adRemove = q.getFlag("ad_remove");
        data.systemFlag = StringUtil.toBoolean(q.getString("system_flag"));
        data.disableApplicationControl = q.getFlag("disable_application_control");
        data.disableProxy = q.getFlag("disable_proxy");
        data.safeMode = q.getInt("safe_mode");
        data.safeModeWithoutYoutube = q.getFlag("safe_mode_without_youtube");
        data.btStime = q.getString("bt_stime");
        data.btEtime = q.getString("bt_etime");
        data.blockCategory = q.getString("block_category");
        data.quotaCategory = q.getString("quota_category");

        return data;
    }

    public List<PolicyData> selectList() {
        String where = buildWhereClause();
        // The offset is derived from the limit and page values held for this DAO.
        int offset = StringUtil.getOffset(limit, page);
        List<PolicyData> ret = new ArrayList<>();

        String sql = "select * from policy" + where
            + String.format(" order by system_flag desc, lower(name) limit %s, %s", offset, limit);

        // try-with-resources closes the query and then the database even if mapping a row throws.
        try (Database db = DaoUtil.getDbConfig(); DbQuery q = db.query(sql)) {
            while (q.next()) {
                ret.add(mapRow(q));
            }
        }

        return ret;
    }

    public List<PolicyData> selectListAll() {
        List<PolicyData> ret = new ArrayList<>();

        // Same order as selectList, but with no search filter and no paging.
        String sql = "select * from policy order by system_flag desc, lower(name)";

        try (Database db = DaoUtil.getDbConfig(); DbQuery q = db.query(sql)) {
            while (q.next()) {
                ret.add(mapRow(q));
            }
        }

        return ret;
    }

    public boolean delete(int id) {
        // The system check comes first, so a system policy is never reassigned, unlinked or logged
        // as deleted.
        if (isSystemPolicy(id)) {
            logger.error("PDd, You can't delete a system policy!");
            return false;
        }

        // The row is loaded only to log its name; an unknown id returns false before anything is
        // changed.
        PolicyData policy = selectOne(id);
        if (policy == null) return false;
        logger.info("PDd, Deleting policy, {}", policy.name);

        Database db = DaoUtil.getDbConfig();

        // Users and groups move to policy 1 before the policy row goes, so none point at the
        // deleted id, and the delete itself repeats the system_flag = 'FALSE' guard. Every
        // updateOrFail is inside the try, so any failure jumps to the catch, which logs and
        // returns false without refreshing the cache.
        try {
            String sql;

            // Move users of this policy to policy 1
            db.updateOrFail("update user set policy_id = ? where policy_id = ?", 1, id);

            // Same for groups
            db.updateOrFail("update grp set policy_id = ? where policy_id = ?", 1, id);

            // Delete the policy itself
            db.updateOrFail("delete from policy where id = ? and system_flag = 'FALSE'", id);

            // Check some whitelist flags
            sql = "select wh_id from wh_policy where policy_id = ?";
            // The whitelist links are read before the wh_policy rows are deleted, because the
            // per-domain count below must still include this policy's own link.
            DbQuery whq = db.query(sql, id);

            while (whq.next()) {
                int wh_id = whq.getInt("wh_id");
                int count = db.queryInt("select count(*) from wh_policy where wh_id = ?", wh_id);

                // A count of 1 means only this policy links the domain. For example, a domain
                // linked to policies 4 and 7 has count 2 when deleting 4 and keeps its flags,
                // while one linked only to 4 gets all four flags reset to 'FALSE'.
                if (count == 1) {
                    // The to-be-deleted policy is the only that includes this whitelist domain
                    sql = "update whitelist set bypass_auth = 'FALSE', bypass_filter = 'FALSE'"
                        + ", bypass_log = 'FALSE', admin_block = 'FALSE' where id = ?";
                    db.updateOrFail(sql, wh_id);
                }
            }
            whq.close();

            // Delete from wh_policy table
            db.updateOrFail("delete from wh_policy where policy_id = ?", id);

            // Check some whitelist keyword flags
            sql = "select whkw_id from whkw_policy where policy_id = ?";
            // Same pass for whitelist keywords: links are counted per keyword before the
            // whkw_policy rows go, and keywords used only by this policy get their four flags
            // reset.
            DbQuery whkwq = db.query(sql, id);

            while (whkwq.next()) {
                int whkw_id = whkwq.getInt("whkw_id");

                int count = db.queryInt("select count(*) from whkw_policy where whkw_id = ?", whkw_id);
                if (count == 1) {
                    // The to-be-deleted policy is the only that includes this whitelist keyword
                    sql = "update whitelist_kw set bypass_auth = 'FALSE', bypass_filter = 'FALSE'"
                        + ", bypass_log = 'FALSE', admin_block = 'FALSE' where id = ?";
                    db.updateOrFail(sql, whkw_id);
                }
            }
            whkwq.close();

            // Delete from whkw_policy table
            db.updateOrFail("delete from whkw_policy where policy_id = ?", id);
        } catch (Exception e) {
            logger.error("DB error!");
            return false;
        } finally {
            db.close();
        }

        cacheRefresher.refresh("policy");
        return true;
    }

    private boolean validate(PolicyData policy) {
        // Checks run in order: length, allowed characters, then duplicate name. The first failure
        // is logged and ends validation.
        if (!ParamChecker.isValidNameLen(policy.name)) {
            logger.error("PDcP, {}", ParamChecker.ERR_NAME_LEN);
            return false;
        }

        if (!ParamChecker.isValidNameChar(policy.name)) {
            logger.error("PDcP, {}", "Only alphabet, number, [-_] allowed in name.");
            return false;
        }

        if (ParamChecker.isDupPolicy(policy.name)) {
            logger.error("PDcP, Policy already exists!");
            return false;
        }

        return true;
    }

    public boolean insert(PolicyData in) {
        PolicyData data = in;
        // data aliases in, so sanitize changes the caller's object, and validation then sees the
        // sanitized name.
        data.sanitize();

        if (!validate(data)) return false;

        // With copyId set, every setting comes from the source policy and only name and
        // description come from the input, so the validation above still applied to the new name.
        if (data.copyId > 0) {
            PolicyData tp = selectOne(data.copyId);
            // A copyId with no matching row, e.g. a policy just deleted, inserts nothing.
            if (tp == null) return false;
            tp.name = data.name;
            tp.description = data.description;

            data = tp;
        }

        String sql;
        Database db = DaoUtil.getDbConfig();

        // There are 25 columns and 25 placeholders, and the argument list below must keep the same
        // order. system_flag is not set, so it takes the column's default.
        sql = "insert into policy(";
            sql += "name, description, points, enable_filter, block_all";
            sql += ", block_unclass, ad_remove, max_domain_len, block_covert_chan";
            sql += ", block_mailer_worm, block_dns_rebinding, block_cname_cloaking, a_record_only";
            sql += ", quota_all, quota, bwdt_limit, log_only";
            sql += ", block_category, quota_category, disable_application_control, disable_proxy";
            sql += ", safe_mode, safe_mode_without_youtube, bt_stime, bt_etime";
        sql += ")";
        sql += " values(";
            sql += "?, ?, ?, ?, ?";
            sql += ", ?, ?, ?, ?";
            sql += ", ?, ?, ?, ?";
            sql += ", ?, ?, ?, ?";
            sql += ", ?, ?, ?, ?";
            sql += ", ?, ?, ?, ?";
        sql += ")";

        // Most boolean fields pass through boolToStr before binding. The category columns are
        // bound as their stored strings, unlike update, which rebuilds them from the arrays.
        boolean affected = db.updateAndClose(sql,
            data.name, data.description, data.points, StringUtil.boolToStr(data.enableFilter), StringUtil.boolToStr(data.blockAll),
            StringUtil.boolToStr(data.blockUnclass), StringUtil.boolToStr(data.adRemove), data.maxDomainLen, StringUtil.boolToStr(data.blockCovertChan),
            StringUtil.boolToStr(data.blockMailerWorm), StringUtil.boolToStr(data.blockDnsRebinding), StringUtil.boolToStr(data.blockCNameCloaking), StringUtil.boolToStr(data.aRecordOnly),
            StringUtil.boolToStr(data.quotaAll), data.quota, data.bwdtLimit, StringUtil.boolToStr(data.logOnly),
            data.blockCategory, data.quotaCategory, StringUtil.boolToStr(data.disableApplicationControl), StringUtil.boolToStr(data.disableProxy),
            data.safeMode, data.safeModeWithoutYoutube, data.btStime, data.btEtime
        );

        if (!affected) {
            logger.error("DB error!");
            return false;
        }

        cacheRefresher.refresh("policy");
        return true;
    }

    /**
     * Returns null when openQuery yields no query, closing the connection first. Otherwise it maps
     * the positioned row and closes the query, then the connection.
     */
    private PolicyData selectOneByQuery(String sql, Object... args) {
        Database db = DaoUtil.getDbConfig();

        DbQuery q = db.openQuery(sql, args);
        if (q == null) {
            db.close();
            return null;
        }

        PolicyData data = mapRow(q);

        q.close();
        db.close();
        return data;
    }

    public PolicyData selectOne(int id) {
        return selectOneByQuery("select * from policy where id = ?", id);
    }

    public PolicyData selectOneByName(String name) {
        return selectOneByQuery("select * from policy where name = ?", name);
    }

    public boolean update(PolicyData data) {
        data.sanitize();

        String sql;

        // The name column is not in the set list, so a policy's name cannot change after insert,
        // and system_flag is never touched here. The 24 set columns plus the id make 25 arguments
        // in this order.
        sql = "update policy set points = ?, description = ?, enable_filter = ?, block_all = ?, block_unclass = ?, ad_remove = ?, max_domain_len = ?";
        sql += ", block_covert_chan = ?, block_mailer_worm = ?, block_dns_rebinding = ?, block_cname_cloaking = ?, a_record_only = ?, quota = ?";
        sql += ", quota_all = ?, bwdt_limit = ?, log_only = ?, disable_application_control = ?, disable_proxy = ?, safe_mode = ?";
        sql += ", safe_mode_without_youtube = ?, block_category = ?, quota_category = ?, bt_stime = ?, bt_etime = ?";
        sql += " where id = ?";

        // A null array stores an empty string, which clears the categories; otherwise the entries
        // are joined with commas, e.g. 2 and 5 become "2,5".
        String blockCategoryArr = "";
        if (data.blockCategoryArr != null) {
            blockCategoryArr = StringUtil.join(data.blockCategoryArr, ",");
        }

        String quotaCategoryArr = "";
        if (data.quotaCategoryArr != null) {
            quotaCategoryArr = StringUtil.join(data.quotaCategoryArr, ",");
        }

        Database db = DaoUtil.getDbConfig();

        boolean affected = db.updateAndClose(sql,
            data.points, data.description, StringUtil.boolToStr(data.enableFilter), StringUtil.boolToStr(data.blockAll), StringUtil.boolToStr(data.blockUnclass), StringUtil.boolToStr(data.adRemove), data.maxDomainLen,
            StringUtil.boolToStr(data.blockCovertChan), StringUtil.boolToStr(data.blockMailerWorm), StringUtil.boolToStr(data.blockDnsRebinding), StringUtil.boolToStr(data.blockCNameCloaking), StringUtil.boolToStr(data.aRecordOnly), data.quota,
            StringUtil.boolToStr(data.quotaAll), data.bwdtLimit, StringUtil.boolToStr(data.logOnly), StringUtil.boolToStr(data.disableApplicationControl), StringUtil.boolToStr(data.disableProxy), data.safeMode,
            data.safeModeWithoutYoutube, blockCategoryArr, quotaCategoryArr, data.btStime, data.btEtime,
            data.id
        );

        if (!affected) {
            logger.error("DB error!");
            return false;
        }

        cacheRefresher.refresh("policy");
        return true;
    }
}
