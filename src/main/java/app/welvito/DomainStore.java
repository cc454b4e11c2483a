package app.welvito;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import admin.DbManager;
import app.file.Database;
import app.file.DateUtil;
import app.file.DbQuery;
import app.file.LibNet;
import app.file.StringUtil;
import app.maintenance.TokenUtils;
import app.policy.Group;
import app.policy.GroupResolver;
import app.policy.Policy;
import app.policy.UserRecord;
import nxd.data.WhitelistData;
import nxd.listener.UdpTalkie;

/**
 * Users by name, token and IP with their policies, loaded from the config DB, and the login
 * sessions (IP to user) kept in UniqIpDic, and the whitelist entries of each policy.
 */
public class DomainStore
{
    private static DomainStore instance = null;

    private Logger logger = null;

    /**
     * load() replaces each of these maps whole, so a reader never sees a half-built one.
     */
    private volatile Map<String, UserRecord> usersByName = new HashMap<>();
    private volatile Map<String, UserRecord> usersByToken = new HashMap<>();
    private volatile Map<String, UserRecord> usersByMd5 = new HashMap<>();
    private volatile Map<Integer, Policy> policies = new HashMap<>();
    private volatile Map<Integer, Integer> policyPoints = new HashMap<>();
    // static IP entries: {startIp, endIp} as longs, and the user name
    private volatile List<long[]> ipRanges = new ArrayList<>();
    private volatile List<String> ipRangeUsers = new ArrayList<>();
    private volatile List<String[]> dynamicDomains = new ArrayList<>();
    private volatile List<String[]> freeTimes = new ArrayList<>();
    /**
     * Not rebuilt by load(): mappings added by addIpMapping outlive reloads until overwritten for
     * the same IP.
     */
    private Map<String, String> dynamicIps = new ConcurrentHashMap<>();
    // whitelist domain entries, then keyword entries, by the id of each policy they are applied to
    private volatile Map<Integer, List<WhitelistData>> whitelists = new HashMap<>();
    /**
     * A single instance returned for every miss, so callers must treat it as read-only.
     */
    private static final WhitelistData NO_WHITELIST = new WhitelistData();

    private UniqIpDic sessions = null;

    private DomainStore()
    {
        logger = LoggerFactory.getLogger(getClass());
        sessions = new UniqIpDic();
        // Loads synchronously, so the first getInstance blocks on the config DB.
        load();
    }

    public static synchronized DomainStore getInstance()
    {
        if (instance == null) {
            instance = new DomainStore();
        }
        return instance;
    }

    /**
     * Called with the name of every table noted in update_time; reloads when it is one of ours.
     */
    public void reload(String tname)
    {
        switch (tname) {
            // Any other table name is ignored. A null name throws NullPointerException from the
            // string switch.
            case "user": case "grp": case "user_grp": case "user_ip": case "policy": case "free_time": case "config":
            case "whitelist": case "whitelist_kw":
                load();
                break;
            default:
                break;
        }
    }

    private Policy mapPolicy(DbQuery rs)
    {
        Policy p = new Policy();
        p.policyId = rs.getInt("id");
        p.policyName = rs.getString("name");
        p.enableFilter = rs.getFlag("enable_filter");
        p.blockAll = rs.getFlag("block_all");
        p.blockUnclassified = rs.getFlag("block_unclass");
        p.logOnly = rs.getFlag("log_only");
        p.blockCategories = StringUtil.toBitSet(rs.getString("block_category"));
        p.quota = rs.getInt("quota");
        p.quotaAll = rs.getFlag("quota_all");
        p.quotaCategories = StringUtil.toBitSet(rs.getString("quota_category"));
        p.maxDomainLength = rs.getInt("max_domain_len");
        p.blockCovertChannel = rs.getFlag("block_covert_chan");
        p.blockMailerWorm = rs.getFlag("block_mailer_worm");
        p.blockDnsRebinding = rs.getFlag("block_dns_rebinding");
        p.blockCNameCloaking = rs.getFlag("block_cname_cloaking");
        p.aRecordOnly = rs.getFlag("a_record_only");
        p.bandwidthLimit = rs.getLong("bwdt_limit");
        p.adRemove = rs.getFlag("ad_remove");
        p.disableApplicationControl = rs.getFlag("disable_application_control");
        p.disableProxy = rs.getFlag("disable_proxy");
        p.safeMode = rs.getInt("safe_mode");
        p.strictMode = rs.getFlag("safe_mode_without_youtube");
        p.btStartTime = rs.getString("bt_stime");
        p.btEndTime = rs.getString("bt_etime");
        return p;
    }

    /**
     * Reads policies, groups, users, their groups and IP entries, free times, whitelists and the session TTL.
     */
    private synchronized void load()
    {
        Map<Integer, Policy> newPolicies = new HashMap<>();
        Map<Integer, Integer> points = new HashMap<>();
        Map<Integer, Group> groups = new HashMap<>();
        Map<Integer, UserRecord> usersById = new HashMap<>();
        Map<String, UserRecord> byName = new HashMap<>();
        Map<String, UserRecord> byToken = new HashMap<>();
        Map<String, UserRecord> byMd5 = new HashMap<>();
        List<long[]> ranges = new ArrayList<>();
        List<String> rangeUsers = new ArrayList<>();
        List<String[]> dynDomains = new ArrayList<>();
        List<String[]> ftimes = new ArrayList<>();
        Map<Integer, List<WhitelistData>> wlists = new HashMap<>();

        try (Database db = DbManager.getInstance().getConfigSession()) {
            // The session window comes from config. If this query fails, nothing below runs and
            // only empty maps are published.
            sessions.setWindowMinutes(db.queryInt("select login_session_ttl from config"));

            DbQuery rs = db.query("select * from policy");
            while (rs.next()) {
                Policy p = mapPolicy(rs);
                newPolicies.put(p.policyId, p);
                points.put(p.policyId, rs.getInt("points"));
            }
            rs.close();

            // Groups are read after policies because they copy policy points. Users come next
            // because they take u.policy from newPolicies.
            rs = db.query("select * from grp");
            while (rs.next()) {
                Group g = new Group();
                g.id = rs.getInt("id");
                g.name = rs.getString("name");
                g.policyId = rs.getInt("policy_id");
                g.ftPolicyId = rs.getInt("ft_policy_id");
                g.ftStime = rs.getString("ft_stime");
                g.ftEtime = rs.getString("ft_etime");
                // A group whose policy has no row gets 0 points.
                g.policyPoints = StringUtil.intOrZero(points.get(g.policyId));
                g.ftPolicyPoints = StringUtil.intOrZero(points.get(g.ftPolicyId));
                groups.put(g.id, g);
            }
            rs.close();

            rs = db.query("select * from user");
            while (rs.next()) {
                UserRecord u = new UserRecord();
                // Every column is kept, so UserRecord.resolveKey can use any column as the key.
                for (int i = 1; i <= rs.resultSet.getMetaData().getColumnCount(); i++) {
                    u.setAttribute(rs.resultSet.getMetaData().getColumnName(i), rs.getString(i));
                }
                u.id = rs.getInt("id");
                u.username = rs.getString("name");
                // Tokens are stored uppercase, and the lookups uppercase the key, so token
                // matching ignores case. A null token becomes "".
                u.token = StringUtil.null2str(rs.getString("token")).toUpperCase();
                u.policyId = rs.getInt("policy_id");
                u.ftPolicyId = rs.getInt("ft_policy_id");
                u.policy = newPolicies.get(u.policyId);
                usersById.put(u.id, u);
                // With a duplicate name, the last row wins in byName and byMd5, while usersById
                // keeps both.
                byName.put(u.username, u);
                // md5Hex gives lowercase hex, and findUserByKey lowercases the key to match.
                byMd5.put(DigestUtils.md5Hex(u.username), u);
                // Users with an empty token cannot be found by token.
                if (StringUtil.isNotEmpty(u.token)) byToken.put(u.token, u);
            }
            rs.close();

            rs = db.query("select parent_id, child_id from grp_grp");
            while (rs.next()) {
                Group parent = groups.get(rs.getInt("parent_id"));
                Group child = groups.get(rs.getInt("child_id"));
                // Links to unknown group ids are dropped.
                if (parent != null && child != null) parent.addChild(child);
            }
            rs.close();

            // Holds direct memberships only. Nesting is applied from them below.
            Map<Group, List<UserRecord>> members = new HashMap<>();
            rs = db.query("select user_id, grp_id from user_grp");
            while (rs.next()) {
                UserRecord u = usersById.get(rs.getInt("user_id"));
                Group g = groups.get(rs.getInt("grp_id"));
                if (u != null && g != null) {
                    u.groups.add(g);
                    members.computeIfAbsent(g, k -> new ArrayList<>()).add(u);
                }
            }
            rs.close();

            // the members of a group's nested groups belong to the group too
            for (Group g : groups.values()) {
                for (Group nested : new GroupResolver().resolve(g)) {
                    for (UserRecord u : members.getOrDefault(nested, new ArrayList<>())) {
                        // The contains check keeps a group from being listed twice when it is
                        // reached both directly and through nesting.
                        if (!u.groups.contains(g)) u.groups.add(g);
                    }
                }
            }

            rs = db.query("select user_id, start_ip, end_ip from user_ip");
            while (rs.next()) {
                UserRecord u = usersById.get(rs.getInt("user_id"));
                String start = StringUtil.null2str(rs.getString("start_ip")).trim();
                String end = StringUtil.null2str(rs.getString("end_ip")).trim();
                // Rows with an unknown user or an empty start address are skipped.
                if (u == null || start.isEmpty()) continue;
                if (LibNet.isIpv4(start)) {
                    ranges.add(new long[] { LibNet.ipToLong(start), LibNet.ipToLong(LibNet.isIpv4(end) ? end : start) });
                    // Added in step with ranges, so index i of both lists describes the same
                    // entry.
                    rangeUsers.add(u.username);
                } else {
                    // a host name: DynDomainMapper resolves it and calls addIpMapping
                    dynDomains.add(new String[] { start, u.username });
                }
            }
            rs.close();

            rs = db.query("select stime, etime, wday from free_time");
            while (rs.next()) {
                // A null wday becomes "", which contains no weekday digit, so that row never
                // matches in isFreeTime.
                ftimes.add(new String[] { rs.getString("stime"), rs.getString("etime"), StringUtil.null2str(rs.getString("wday")) });
            }
            rs.close();

            // Each query adds the column the other table has as '', so every row has both domain
            // and keyword. Domain entries are read first, and findWhitelist returns the first
            // match.
            for (String sql : new String[] { "select w.*, '' as keyword, p.policy_id from whitelist w, wh_policy p where w.id = p.wh_id",
                    "select w.*, '' as domain, p.policy_id from whitelist_kw w, whkw_policy p where w.id = p.whkw_id" }) {
                rs = db.query(sql);
                while (rs.next()) {
                    WhitelistData d = new WhitelistData();
                    d.id = rs.getInt("id");
                    d.domain = StringUtil.null2str(rs.getString("domain"));
                    d.keyword = StringUtil.null2str(rs.getString("keyword"));
                    d.bypassAuth = rs.getFlag("bypass_auth");
                    d.bypassFilter = rs.getFlag("bypass_filter");
                    d.bypassLog = rs.getFlag("bypass_log");
                    d.adminBlock = rs.getFlag("admin_block");
                    d.dropPacket = rs.getFlag("drop_packet");
                    // An entry applied to several policies is stored once per policy, as separate
                    // objects.
                    wlists.computeIfAbsent(rs.getInt("policy_id"), k -> new ArrayList<>()).add(d);
                }
                rs.close();
            }
        }
        catch (Exception ex) {
            // After a failure, whatever was read before it is still published below.
            logger.error("DomainStore.load, {}", ex.toString());
        }

        // Each field is replaced separately. A reader sees the old or the new map of each field.
        policies = newPolicies;
        policyPoints = points;
        usersByName = byName;
        usersByToken = byToken;
        usersByMd5 = byMd5;
        ipRanges = ranges;
        ipRangeUsers = rangeUsers;
        dynamicDomains = dynDomains;
        freeTimes = ftimes;
        whitelists = wlists;
        logger.info("DomainStore.load, {} users, {} policies, {} groups loaded.", byName.size(), newPolicies.size(), groups.size());
    }

    public Policy getPolicyById(int id)
    {
        Policy p = policies.get(id);
        // Unknown ids fall back to policy 1. The result is null only when policy 1 is missing too.
        return p != null ? p : policies.get(1);
    }

    private int pointsOf(int policyId)
    {
        return StringUtil.intOrZero(policyPoints.get(policyId));
    }

    /**
     * Sets the user's applied policy for the current time: the own policy (its free-time policy
     * while a free time is on), or a group's policy (a group's free-time policy within its ft
     * window) with more points. A group's policy also wins over the default policy 1 on equal points.
     */
    private UserRecord applyPolicy(UserRecord u)
    {
        if (u == null) return null;
        // Times are compared as "HHmm" strings, so the stored stime and etime must be zero-padded,
        // for example "0930".
        String hhmm = DateUtil.formatNow("HHmm");
        // Free time comes from the shared free_time table, so it is the same for every user.
        u.flagged = isFreeTime(hhmm);
        // An ftPolicyId of 0 means no free-time policy.
        int best = (u.flagged && u.ftPolicyId > 0) ? u.ftPolicyId : u.policyId;
        int bestPoints = pointsOf(best);
        for (Group g : u.groups) {
            g.updateFreeTimeFlag(hhmm);
            int id = (g.freeTimeFlag && g.ftPolicyId > 0) ? g.ftPolicyId : g.policyId;
            // Points must be strictly higher, except against policy 1. Example: own policy 2 with
            // 10 points and a group's policy 3 with 10 points keeps 2; a group's policy 4 with 20
            // points takes over. Own policy 1 with 0 points loses to a group's policy of 0 points.
            if (pointsOf(id) > bestPoints || (pointsOf(id) == bestPoints && best == 1)) {
                best = id;
                bestPoints = pointsOf(id);
            }
        }
        // getPolicyById also falls back to policy 1 when the winning id has no row.
        Policy p = getPolicyById(best);
        if (p != null) p.updateFreeTimeFlag(hhmm);
        // This writes into the shared UserRecord held in the maps, not into a copy.
        u.appliedPolicy = p;
        return u;
    }

    private boolean isFreeTime(String hhmm)
    {
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), and wday is matched by contains, so
        // "246" means Monday, Wednesday and Friday.
        String wday = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
        for (String[] ft : freeTimes) {
            if (!ft[2].contains(wday)) continue;
            // Start is inclusive and end exclusive. A window with stime after etime, such as
            // "2200" to "0600", never matches.
            if (hhmm.compareTo(ft[0]) >= 0 && hhmm.compareTo(ft[1]) < 0) return true;
        }
        return false;
    }

    // ------------------------------------------------------------------ lookups

    /**
     * A name, an 8-character token or the MD5 hex of a name.
     */
    private UserRecord findUserByKey(String key)
    {
        if (StringUtil.isEmpty(key)) return null;
        // Keys are tried as name, then token, then MD5. A name that equals another user's token
        // resolves to the named user.
        UserRecord u = usersByName.get(key);
        if (u == null) u = usersByToken.get(key.toUpperCase());
        if (u == null) u = usersByMd5.get(key.toLowerCase());
        return u;
    }

    public UserRecord findUserByName(String uname)
    {
        return applyPolicy(usersByName.get(uname));
    }

    public UserRecord findUserByToken(String token)
    {
        return StringUtil.isEmpty(token) ? null : applyPolicy(usersByToken.get(token.toUpperCase()));
    }

    /**
     * The user logged in at the IP, else the one whose IP entry (or dynamic domain) covers it.
     */
    public UserRecord findUserByIp(String ip)
    {
        if (StringUtil.isEmpty(ip)) return null;
        String uname = sessions.getUname(ip);
        // A login session takes precedence, then a dynamic domain mapping, then the static ranges.
        if (uname == null) uname = dynamicIps.get(ip);
        // IPv6 addresses are found only through sessions or dynamic mappings.
        if (uname == null && LibNet.isIpv4(ip)) {
            long value = LibNet.ipToLong(ip);
            List<long[]> ranges = ipRanges;
            for (int i = 0; i < ranges.size(); i++) {
                // Ranges are inclusive at both ends. The first matching range, in the order read,
                // wins.
                if (value >= ranges.get(i)[0] && value <= ranges.get(i)[1]) {
                    uname = ipRangeUsers.get(i);
                    break;
                }
            }
        }
        return uname == null ? null : findUserByName(uname);
    }

    public UserRecord findUser(String ip)
    {
        return findUserByIp(ip);
    }

    /**
     * The user of the key (see findUserByKey) when the IP's login session is theirs.
     */
    public UserRecord findUser(String ip, String key)
    {
        UserRecord u = findUserByKey(key);
        // Null unless the IP's current session belongs to the key's user.
        if (u == null || !u.username.equals(sessions.getUnameAndRefresh(ip, false))) return null;
        return applyPolicy(u);
    }

    /**
     * The applied policy of the user of the key (see findUserByKey).
     */
    public Policy getPolicy(String key)
    {
        UserRecord u = applyPolicy(findUserByKey(key));
        return u == null ? null : u.appliedPolicy;
    }

    public boolean isFlagged(String uname)
    {
        // uname does not affect the result, because free time is global.
        return isFreeTime(DateUtil.formatNow("HHmm"));
    }

    /**
     * The policy's first whitelist entry for the domain: a domain entry equal to it ("*.example.com"
     * also covers example.com and every name under it), else a keyword entry contained in it. An
     * entry with no flags set when there is none.
     */
    public WhitelistData findWhitelist(String domain, int policyId)
    {
        for (WhitelistData d : whitelists.getOrDefault(policyId, Collections.emptyList())) {
            // "*.example.com" gives the base "example.com". The dot in the suffix test keeps
            // "badexample.com" from matching.
            String base = d.domain.startsWith("*.") ? d.domain.substring(2) : null;
            if (d.domain.equals(domain) || (base != null && (domain.equals(base) || domain.endsWith("." + base)))
                    || (!d.keyword.isEmpty() && domain.contains(d.keyword))) {
                return d;
            }
        }
        return NO_WHITELIST;
    }

    // ------------------------------------------------------------------ login sessions

    /**
     * Creates or refreshes the IP's login session for the user of the key. True for a new session.
     */
    public boolean login(String ip, String key)
    {
        UserRecord u = findUserByKey(key);
        if (u == null || StringUtil.isEmpty(ip)) return false;
        // Repeating a login for the same IP and user only refreshes the session, which is not NEW.
        return sessions.register(ip, u.username) == UniqIpDic.NEW;
    }

    /**
     * True when the IP has no session of the key's user yet; creates none (the login that checks
     * the key does).
     */
    public boolean loginNeedsRelay(String ip, String key)
    {
        UserRecord u = findUserByKey(key);
        // No session is created or changed here.
        return u != null && StringUtil.isNotEmpty(ip) && !u.username.equals(sessions.getUnameAndRefresh(ip, false));
    }

    public boolean refreshSession(String ip, String uname)
    {
        // The name is passed as the key. This works because findUserByKey tries names first.
        return login(ip, uname);
    }

    public void addLogin(String ip, String uname)
    {
        login(ip, uname);
    }

    public UserRecord loginByToken(String ip, String key)
    {
        login(ip, key);
        // Null for an unknown key, or when the IP's session belongs to someone else after the
        // login.
        return findUser(ip, key);
    }

    /**
     * Ends the IP's login session; returns the user name, or null when there was none.
     */
    public String logout(String ip)
    {
        return sessions.expireIp(ip);
    }

    /**
     * Ends every login session of the user; returns the name, or "" when there was none.
     */
    public String removeLoginSession(String uname)
    {
        return sessions.expireUser(uname);
    }

    public int getLoginSessionCount(String uname)
    {
        return sessions.countActiveIps(uname);
    }

    public int getSessionTtl(String uname)
    {
        return sessions.getRemainingTime(uname);
    }

    /**
     * Expires the sessions whose time has run out (called periodically).
     */
    public void expireSessions()
    {
        sessions.expireStale(this);
    }

    /**
     * A session expired here: the master tells its slaves.
     */
    void removeIp(String ip)
    {
        logger.debug("DomainStore.removeIp, Login session expired, {}", ip);
        UdpTalkie.getInstance().logout(ip);
    }

    // ------------------------------------------------------------------ users and requests

    /**
     * Adds the user (RADIUS accounting) in the default group, given by name or id, when unknown.
     */
    public void addUser(String uname, String ip, String defaultGroup)
    {
        // "Known" means present at the last load().
        if (usersByName.containsKey(uname)) return;
        try (Database db = DbManager.getInstance().getConfigSession()) {
            // Matches the group by its name or by its id as text.
            int grpId = db.queryInt("select id from grp where name = ? or cast(id as varchar) = ?", defaultGroup, defaultGroup);
            // 8 characters, the token form that findUserByKey accepts.
            String token = TokenUtils.generateUniqueToken(db, 8);
            // On a failed insert, no group is linked and nothing is reloaded.
            if (!db.update("insert into user(name, token) values(?, ?)", uname, token)) return;
            // Only a positive id is linked.
            if (grpId > 0) {
                // The new id is looked up by name because the insert does not return it.
                db.update("insert into user_grp(user_id, grp_id) select id, ? from user where name = ?", grpId, uname);
            }
            logger.info("DomainStore.addUser, User added, {}, {}", uname, ip);
        }
        // Reloads after the session is closed, so the new user can be found at once.
        load();
    }

    /**
     * Stores a login request for an unknown user, once per user and IP. True when one was created.
     */
    public boolean createLoginRequest(String uname, String ip, String osname)
    {
        // Only unknown users get a request.
        if (StringUtil.isEmpty(uname) || usersByName.containsKey(uname)) return false;
        try (Database db = DbManager.getInstance().getConfigSession()) {
            // At most one request per pair of uname and IP.
            if (db.queryInt("select count(*) from login_request where uname = ? and clt_ip = ?", uname, ip) > 0) return false;
            return db.update("insert into login_request(uname, clt_ip, osname) values(?, ?, ?)", uname, ip, StringUtil.null2str(osname));
        }
    }

    // ------------------------------------------------------------------ dynamic domains

    public Iterable<String[]> getDynamicDomains()
    {
        // This is the list from the last load(). A later reload replaces the field, not this list.
        return dynamicDomains;
    }

    public void addIpMapping(String ip, String name)
    {
        // A later mapping for the same IP replaces this one. Nothing here removes mappings.
        dynamicIps.put(ip, name);
    }
}
