package nxd.adap;

import java.util.ArrayList;
import java.util.List;

import nxd.data.AdapData;
import nxd.data.LdapData;
import app.file.StringUtil;

/**
 * Connection and filter settings of one ldap row.
 */
public class LdapSettings {

    public int id                       = 0;
    public String host                  = "";
    public int port                     = 0;
    public String bindUser              = "";
    public String password              = "";
    public String baseDn                = "";
    public String userFilter            = "";
    public String groupFilter           = "";
    // space separated; a name containing one of them is not imported
    public String excludeKeywords       = "";
    public boolean enabled              = false;
    /**
     * The ldap_id stamped on the imported user and grp rows: the id of the ldap row.
     */
    public int ldapId                   = 0;
    // import only groups that carry a member attribute (exclude_empty_group)
    public boolean useGrpList           = false;
    public boolean useSsl               = false;
    public boolean followReferral       = false;
    public String sslCertificateCn      = "";
    public int period                   = 0;

    private List<String> keywordList    = new ArrayList<>();

    public LdapSettings(int id) {
        this.id = id;
    }

    public LdapSettings(LdapData data) {
        this(data.id);
        host = data.host;
        port = data.port;
        bindUser = data.admin;
        password = data.passwd;
        baseDn = data.basedn;
        excludeKeywords = data.excludeKeyword;
        useGrpList = data.excludeEmptyGroup;
        useSsl = data.useSsl;
        followReferral = data.followReferral;
        sslCertificateCn = data.sslCertificateCn;
        period = data.period;
        enabled = true;
        ldapId = data.id;

        // Only AdapData carries filters; other rows get the defaults in init.
        if (data instanceof AdapData) {
            userFilter = ((AdapData) data).userFilter;
            groupFilter = ((AdapData) data).grpFilter;
        }
        init();
    }

    /**
     * Fills defaults and prepares the keyword list. Call after changing the fields.
     */
    public void init() {
        if (StringUtil.isEmpty(userFilter)) userFilter = AdapData.DEFAULT_USER_FILTER;
        if (StringUtil.isEmpty(groupFilter)) groupFilter = AdapData.DEFAULT_GRP_FILTER;
        // Unset or negative port becomes 636 with SSL, else 389.
        if (port <= 0) port = useSsl ? 636 : 389;

        // Rebuilt on each call, so init can run again after excludeKeywords changes.
        keywordList = new ArrayList<>();
        // Keywords split on runs of whitespace: " vpn  test " gives [vpn, test]; a blank value
        // gives none.
        for (String kw : StringUtil.nullToEmpty(excludeKeywords).trim().split("\\s+")) {
            if (!kw.isEmpty()) keywordList.add(kw.toLowerCase());
        }
    }

    public boolean isExcluded(String name) {
        // Case-insensitive substring match: keyword "test" excludes "Contest01". name must not be
        // null.
        String s = name.toLowerCase();
        for (String kw : keywordList) {
            if (s.contains(kw)) return true;
        }
        return false;
    }

    public String getUrl() {
        return (useSsl ? "ldaps://" : "ldap://") + host + ":" + port;
    }
}
