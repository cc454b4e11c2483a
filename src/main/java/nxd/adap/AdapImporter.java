/*
 * Reads users, groups and group memberships from an LDAP directory through one connection's
 * context, then hands them to AdapSyncer to compare with the database and save. Three paged
 * subtree searches run in a fixed order: users, then groups, then the group filter again for
 * member values. The first two searches fill objectsByDn, which the third needs to turn member DNs
 * into names. Results pile up in the public sets and in stats, and nothing here clears them, so a
 * second run on the same instance adds to the first. Errors are recorded on the connection, and
 * getLastError reads them back from there.
 */
package nxd.adap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.PartialResultException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import admin.AppConfig;
import admin.DbManager;
import app.file.Database;
import app.file.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdapImporter {

    private Logger logger                   = null;
    private AppConfig config                = null;
    /**
     * Shared by all three searches. Each fetch replaces its request controls before searching, so
     * the paging state of one search does not carry into the next.
     */
    private LdapContext ldapContext         = null;
    private LdapSettings ldapSettings       = null;
    private LdapConnection connection       = null;

    /**
     * Maps each kept user or group DN to its object. fetchUsers and fetchGroups fill it and
     * fetchMembers reads it. If a DN turns up again, the later object replaces the earlier one.
     */
    private Map<String, AdapObject> objectsByDn = null;
    
    /**
     * Holds one object per name, because AdapObject.equals compares names. An entry whose
     * truncated name is already present is not added, though its DN still goes into objectsByDn.
     */
    public Set<AdapObject> users            = null;
    public Set<AdapObject> groups           = null;
    public Set<AdapRelation> userGroupRelations    = null;
    public Set<AdapRelation> groupGroupRelations    = null;
    /**
     * Holds groups that have at least one member value, whether or not any member resolves.
     * doImport syncs these instead of groups when useGrpList is set.
     */
    public Set<AdapObject> grpListGroups    = null;
    
    public SyncDiff stats                   = null;

    /**
     * Leaves connection, settings and context null. The fetch methods, doImport and getLastError
     * all dereference them, so they need the connection constructor.
     */
    public AdapImporter() {
        logger = LoggerFactory.getLogger(getClass());
        config = AppConfig.getInstance();

        objectsByDn = new HashMap<>();

        users = new HashSet<>();
        groups = new HashSet<>();
        userGroupRelations = new HashSet<>();
        groupGroupRelations = new HashSet<>();
        grpListGroups = new HashSet<>();
        stats = new SyncDiff();
    }
    
    /**
     * Caches the connection's settings and context once. main calls connect() before building the
     * importer, and every search uses this cached context.
     */
    public AdapImporter(LdapConnection connection) {
        this();
        this.connection = connection;
        ldapSettings = this.connection.getSettings();
        ldapContext = this.connection.getContext();
    }
    
    /**
     * Stores the message and exception on the connection, where getLastError reads them back.
     */
    private void logError(String message, Exception ex) {
        this.connection.setLastError(message, ex);
    }
    
    public String getLastError() {
        return connection.getLastError();
    }

    /**
     * Pages through every entry that matches userFilter under baseDn, asking only for
     * sAMAccountName and distinguishedName. Each kept entry goes into users and objectsByDn.
     * Returns false on any search error except PartialResultException, or when no user was kept,
     * and records the reason on the connection.
     */
    private boolean fetchUsers() {
        NamingEnumeration results = null;
        Attributes attrs;
        String objName, dn;
        byte[] pCookie = null;
        Control[] ctrls;
        AdapObject adObj;

        try {
            // The first page request carries no cookie. The control is critical, so a server that
            // cannot page fails the search instead of ignoring the paging request.
            ldapContext.setRequestControls(new Control[]{new PagedResultsControl(config.ldapPageSize, true)});
            SearchControls searchCtrls = new SearchControls();
            searchCtrls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            searchCtrls.setReturningAttributes(new String[] {"sAMAccountName", "distinguishedName"});

            do {
                // Each pass reissues the same search. Only the cookie set in the request controls
                // at the end of the previous pass moves it on to the next page.
                results = ldapContext.search(ldapSettings.baseDn, ldapSettings.userFilter, searchCtrls);
                attrs = null;

                while (results != null && results.hasMore()) {
                    SearchResult result = (SearchResult) results.next();
                    attrs = result.getAttributes();

                    if (attrs != null) {
                        logger.debug("AdapImport.fetchUsers, " + attrs.toString());

                        try {
                            // Attributes.get returns null when the entry lacks the attribute. The
                            // resulting exception is caught below, so only that entry is skipped.
                            objName = attrs.get("sAMAccountName").get().toString();
                            
                            // Skip accounts ending with $.
                            if (StringUtil.isEmpty(objName) || objName.endsWith("$")) {
                                // Each continue here moves to the next result of the current page
                                // and leaves paging unaffected.
                                continue;
                            }
                            
                            // Names are truncated before the exclusion check and the set insert.
                            // Two names sharing their first 64 characters therefore count as one
                            // user: the set keeps the first, and objectsByDn holds both DNs.
                            objName = StringUtil.truncate(objName, 64);
                            
                            if (ldapSettings.isExcluded(objName)) {
                                logger.debug("AdapImport.fetchGroups, {} has an excluded keyword.", objName);
                                continue;
                            }
                            
                            dn = attrs.get("distinguishedName").get().toString();
                            
                            if (StringUtil.isEmpty(dn)) {
                                continue;
                            }
                            
                            adObj = new AdapObject(objName, dn);
                            // fetchMembers reads this type to decide which relation set a member
                            // goes into.
                            adObj.objectType = AdapObject.USER_TYPE;
                            users.add(adObj);
                            objectsByDn.put(dn, adObj);
                        }
                        catch (Exception ex) {
                            logger.debug("AdapImport.fetchUsers, {}", ex.toString());
                        }
                    }
                }

                // Read only after the page is drained, because the paged-results response control
                // comes with the end of the page's results.
                ctrls = ldapContext.getResponseControls();

                if (ctrls != null) {
                    for (Control ctrl : ctrls) {
                        if (ctrl instanceof PagedResultsResponseControl) {
                            // getCookie returns null once the server has no more entries, and a
                            // null cookie ends the do-while.
                            pCookie = ((PagedResultsResponseControl) ctrl).getCookie();
                        }
                    }
                }
                else {
                    // No controls found. Stop searching.
                    break;
                }

                // Sets the cookie for the next pass. After the last page this installs a
                // null-cookie control, which the next fetch overwrites when it starts.
                ldapContext.setRequestControls(new Control[]{new PagedResultsControl(config.ldapPageSize, pCookie, Control.CRITICAL)});
            } while (pCookie != null);
        }
        catch (PartialResultException ex) {
            logger.debug("AdapImport.fetchUsers, {}", ex.toString());
        }
        catch (Exception ex) {
            // Any other failure ends the fetch with false. Entries added before the failure stay
            // in users and objectsByDn.
            logError("AdapImport.fetchUsers", ex);
            logger.error("AdapImport.fetchUsers, {}", ex.toString());
            return false;
        }
        finally {
            // Closes the enumeration from the last search issued and ignores any error while
            // closing.
            try {
                if (results != null) {
                    results.close();
                }
            }
            catch (Exception ex) {
            }
        }
        
        // If user list is empty, stop proceeding. Something's wrong.
        if (users.isEmpty()) {
            logError("AdapImport.fetchUsers", new Exception("Empty result set!"));
            return false;
        }

        return true;
    }

    /**
     * Runs the same paging loop as fetchUsers, but with groupFilter and GROUP_TYPE, filling groups
     * and objectsByDn. Returns false only when the search throws something other than
     * PartialResultException.
     */
    private boolean fetchGroups() {
        NamingEnumeration results = null;
        Attributes attrs;
        String objName, dn;
        byte[] pCookie = null;
        Control[] ctrls;
        AdapObject adObj;

        try {
            ldapContext.setRequestControls(new Control[]{new PagedResultsControl(config.ldapPageSize, true)});
            SearchControls searchCtrls = new SearchControls();
            searchCtrls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            searchCtrls.setReturningAttributes(new String[] {"sAMAccountName", "distinguishedName"});

            do {
                results = ldapContext.search(ldapSettings.baseDn, ldapSettings.groupFilter, searchCtrls);
                attrs = null;

                while (results != null && results.hasMore()) {
                    SearchResult result = (SearchResult) results.next();
                    attrs = result.getAttributes();

                    if (attrs != null) {
                        logger.debug("AdapImport.fetchGroups, " + attrs.toString());

                        try {
                            objName = attrs.get("sAMAccountName").get().toString();
                            
                            // Skip accounts ending with $.
                            if (StringUtil.isEmpty(objName) || objName.endsWith("$")) {
                                continue;
                            }
                            
                            objName = StringUtil.truncate(objName, 64);
                            
                            if (ldapSettings.isExcluded(objName)) {
                                logger.debug("AdapImport.fetchGroups, {} has an excluded keyword.", objName);
                                continue;
                            }
                            
                            dn = attrs.get("distinguishedName").get().toString();
                            
                            if (StringUtil.isEmpty(dn)) {
                                continue;
                            }
                            
                            adObj = new AdapObject(objName, dn);
                            adObj.objectType = AdapObject.GROUP_TYPE;
                            // Users and groups are separate sets, so a user and a group with the
                            // same name are both kept.
                            groups.add(adObj);
                            objectsByDn.put(dn, adObj);
                        }
                        catch (Exception ex) {
                            logger.debug("AdapImport.fetchGroups, {}", ex.toString());
                        }
                    }
                }

                ctrls = ldapContext.getResponseControls();

                if (ctrls != null) {
                    for (Control ctrl : ctrls) {
                        if (ctrl instanceof PagedResultsResponseControl) {
                            pCookie = ((PagedResultsResponseControl) ctrl).getCookie();
                        }
                    }
                }
                else {
                    // No controls found. Stop searching.
                    break;
                }

                ldapContext.setRequestControls(new Control[]{new PagedResultsControl(config.ldapPageSize, pCookie, Control.CRITICAL)});
            } while(pCookie != null);
        }
        catch (PartialResultException ex) {
            logger.debug("AdapImport.fetchGroups, {}", ex.toString());
        }
        catch (Exception ex) {
            logError("AdapImport.fetchGroups", ex);
            logger.error("AdapImport.fetchGroups, {}", ex.toString());
            return false;
        }
        finally {
            try {
                if (results != null) {
                    results.close();
                }
            }
            catch (Exception ex) {
            }
        }

        return true;
    }
    
    /**
     * Searches the group filter a third time, now for distinguishedName and member, and turns
     * member DNs into relations. It must run after fetchUsers and fetchGroups, because a group or
     * member is used only if its DN is already in objectsByDn. DNs that were filtered out,
     * excluded or lie outside baseDn are logged and skipped.
     */
    private boolean fetchMembers() {
        NamingEnumeration results = null;
        Attributes attrs;
        byte[] pCookie = null;
        Control[] ctrls;
        AdapObject adObj, xdObj;
        AdapRelation rel;

        try {
            ldapContext.setRequestControls(new Control[]{new PagedResultsControl(config.ldapPageSize, true)});
            SearchControls searchCtrls = new SearchControls();
            searchCtrls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            searchCtrls.setReturningAttributes(new String[] {"distinguishedName", "member"});

            do {
                results = ldapContext.search(ldapSettings.baseDn, ldapSettings.groupFilter, searchCtrls);
                attrs = null;

                while (results != null && results.hasMore()) {
                    SearchResult result = (SearchResult) results.next();
                    attrs = result.getAttributes();

                    if (attrs != null) {
                        logger.debug("AdapImport.fetchMembers, " + attrs.toString());

                        try {
                            
                            String dn = attrs.get("distinguishedName").get().toString();

                            if (StringUtil.isEmpty(dn)) {
                                continue;
                            }
                            
                            // A group that fetchGroups did not keep has no object here, for
                            // example because it was excluded, had an empty name or a name ending
                            // in $. Such a group is skipped together with all its members.
                            adObj = objectsByDn.get(dn);
                            
                            if (adObj == null) {
                                logger.info("AdapImport.fetchGroups, adObj is null for {}.", dn);
                                continue;
                            }

                            // Groups without any member value are left out of grpListGroups.
                            if (attrs.get("member") == null) {
                                logger.debug("AdapImport.fetchMembers, No member for {}.", dn);
                                continue;
                            }
                            
                            // The group is added before its members are resolved, so it counts
                            // here even if none of its members are known.
                            grpListGroups.add(adObj);

                            // member is multi-valued, and each value is one member DN.
                            for (int idx = 0; idx < attrs.get("member").size(); idx++) {
                                dn = attrs.get("member").get(idx).toString();
                                xdObj = objectsByDn.get(dn);
                                if (xdObj == null) {
                                    logger.info("AdapImport.fetchMembers, xdObj is null for {}.", dn);
                                    continue;
                                }
                                // memberList can get the same name twice if two member DNs map to
                                // objects with the same name. The relation sets drop such repeats
                                // by relationKey.
                                adObj.addMember(xdObj.name);
                                // Child is the member and parent is the group. For example, user
                                // u1 in group g1 gives the key u1->g1.
                                rel = new AdapRelation(xdObj.name, adObj.name);
                                // AdapRelation's constants hold the same values, 1 and 2, as
                                // AdapObject's, so the objectType set by the fetches matches them.
                                if (xdObj.objectType == AdapRelation.USER_TYPE) {
                                    userGroupRelations.add(rel);
                                }
                                else if (xdObj.objectType == AdapRelation.GROUP_TYPE) {
                                    groupGroupRelations.add(rel);
                                }
                            }
                        }
                        catch (Exception ex) {
                            logger.debug("AdapImport.fetchMembers, {}", ex.toString());
                        }
                    }
                }

                ctrls = ldapContext.getResponseControls();

                if (ctrls != null) {
                    for (Control ctrl : ctrls) {
                        if (ctrl instanceof PagedResultsResponseControl) {
                            pCookie = ((PagedResultsResponseControl) ctrl).getCookie();
                        }
                    }
                }
                else {
                    // No controls found. Stop searching.
                    break;
                }

                ldapContext.setRequestControls(new Control[]{new PagedResultsControl(config.ldapPageSize, pCookie, Control.CRITICAL)});
            } while (pCookie != null);
        }
        catch (PartialResultException ex) {
            logger.debug("AdapImport.fetchMembers, {}", ex.toString());
        }
        catch (Exception ex) {
            logError("AdapImport.fetchMembers", ex);
            logger.error("AdapImport.fetchMembers, {}", ex.toString());
            return false;
        }
        finally {
            try {
                if (results != null) {
                    results.close();
                }
            }
            catch (Exception ex) {
            }
        }

        return true;
    }
    
    /**
     * Runs the three fetches in order and stops at the first failure, since && short-circuits.
     * Only when all three succeed is a config session opened and the syncer loaded, compared and
     * saved. If a fetch fails, the last error is logged and false is returned. Exceptions from the
     * syncer propagate after the session is closed.
     */
    public boolean doImport() {
        Database db = null;

        logger.info("AzureImport.doImport, host = {}", ldapSettings.host);

        if (fetchUsers() && fetchGroups() && fetchMembers()) {
            try {
                db = DbManager.getInstance().getConfigSession();
                AdapSyncer syncer = null;
                
                // This is to build groups only from grpList group attribute.
                if (ldapSettings.useGrpList) {
                    // Both branches pass the same relation sets; only the group collection
                    // differs.
                    syncer = new AdapSyncer(ldapSettings.ldapId, users, grpListGroups, userGroupRelations, groupGroupRelations, stats);
                }
                else {
                    syncer = new AdapSyncer(ldapSettings.ldapId, users, groups, userGroupRelations, groupGroupRelations, stats);
                }

                // Runs in the same load, compare, save order as printState, which reads
                // syncer.dbGroups after load and the new and del lists after compare.
                syncer.load(db);
                syncer.compare();
                // The label joins host and baseDn; for example, host h and baseDn dc=a give "h,
                // dc=a".
                syncer.save(db, ldapSettings.host + ", " + ldapSettings.baseDn);
            }
            finally {
                if (db != null) {
                    db.close();
                }
            }
        }
        else {
            logger.error("AdapImport.doImport, lastErr = " + getLastError());
            return false;
        }

        return true;
    }
    
    /**
     * Diagnostic dump. When a fetch fails it stops after the dump; otherwise the comparison is saved
     * to the session opened here, not the config session used by doImport.
     */
    public void printState() {
        Database db = null;
        
        System.out.println("Users,");
        // Uses &= rather than && so every fetch still runs and prints after an earlier one failed.
        // fetchMembers then resolves only the DNs that did get into objectsByDn.
        boolean fetched = fetchUsers();
        
        for (AdapObject user : users) {
            System.out.println(user);
        }
        
        System.out.println("\n\nGroups,");
        fetched &= fetchGroups();
        
        for (AdapObject group : groups) {
            System.out.println(group);
        }
        
        System.out.println("\n\nGroups from grpList,");
        fetched &= fetchMembers();
        System.out.println("User -> group relations,");
        for (AdapRelation rel : userGroupRelations) {
            System.out.println(rel);
        }

        System.out.println("\n\nGroup -> group relations,");
        for (AdapRelation rel : groupGroupRelations) {
            System.out.println(rel);
        }
        
        // fetched is false if any of the three fetches returned false. getLastError then shows
        // whichever error was recorded last.
        if (!fetched) {
            System.out.println("\n\nFetch error! " + getLastError());
            return;
        }
        
        db = DbManager.openUrlSession("jdbc:h2:tcp://192.168.0.101:19003/config", "sa", "<db-password>");
        
        try {
            // Always syncs groups, never grpListGroups, whatever useGrpList says.
            AdapSyncer syncer = new AdapSyncer(ldapSettings.ldapId, users, groups, userGroupRelations, groupGroupRelations, stats);
            syncer.load(db);
            System.out.println("\n\nFrom DB, Groups,");
            
            for (AdapObject group : syncer.dbGroups) {
                System.out.println(group);
            }
            
            System.out.println("\n\nFrom DB, user -> group relations,");
            for (AdapRelation rel : syncer.dbUserGroupRelations) {
                System.out.println(rel);
            }
            
            syncer.compare();
            System.out.println("\n\nNew users,");
            System.out.println(syncer.newUsers);
            System.out.println("\n\nDel users,");
            System.out.println(syncer.delUsers);
            System.out.println("\n\nNew groups,");
            System.out.println(syncer.newGroups);
            System.out.println("\n\nDel groups,");
            System.out.println(syncer.delGroups);
            System.out.println("\n\nNew user->grp,");
            System.out.println(syncer.newUserGroupRelations);
            System.out.println("\n\nDel user->grp,");
            System.out.println(syncer.delUserGroupRelations);
            System.out.println("\n\nNew grp->grp,");
            System.out.println(syncer.newGroupGroupRelations);
            System.out.println("\n\nDel grp->grp,");
            System.out.println(syncer.delGroupGroupRelations);
            syncer.save(db, "Adap test..");
            System.out.println(syncer.result.summary());
        }
        finally {
            if (db != null) {
                db.close();
            }
        }
    }
    
    /**
     * Runs printState against one directory, which also saves the result when every fetch worked.
     */
    public static void main(String [] args) {
        LdapSettings settings = new LdapSettings(841);
        settings.host = "192.168.0.55";
        settings.port = 389;
        settings.bindUser = "administrator@corp.example";
        settings.password = "<password>";
        settings.baseDn = "cn=users,dc=corp,dc=example";
        
        settings.userFilter = "(&(objectCategory=person)(objectClass=user)(whenCreated>=20161231000000.0Z))";
        settings.groupFilter = "(&(objectClass=group)(groupType:1.2.840.113556.1.4.803:=2147483650)(whenCreated>=20161231000000.0Z))";
        settings.excludeKeywords = "Controllers Owners Proxy Cisco Computers";
        settings.enabled = true;

        
        settings.ldapId = 841;
        settings.init();
        LdapConnection conn = new LdapConnection(settings);
        // disconnect is called only after a successful connect.
        if (conn.connect()) {
            AdapImporter importer = new AdapImporter(conn);
            importer.printState();
            conn.disconnect();
        }
        else {
            System.out.println("Conn error!");
        }        
    }
}
