/*
 * Builds the space-separated argument string for a client. It starts with a header from the
 * application and DNS settings; when a user is known, it adds flags from that user's policy and a
 * mode-dependent tail from GroupFormatter or ScanOptions. getPolicyArgsByToken finds the user by
 * IPv4 address or by token and hands off to buildPolicyArgs.
 */
package app.policy;

import admin.AppConfig;
import app.welvito.DomainStore;
import app.welvito.TokenGenerator;
import app.file.LibNet;
import app.file.StringUtil;
import dns.resolver.DnsSetup;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PolicyAgent
{
    private static PolicyAgent instance = null;

    private Logger log = null;

    private AppConfig config = null;
    private TokenGenerator policyStore = null;
    private GroupFormatter groupFormatter = null;
    private ScanOptions argBuilder = null;
    private DomainStore userStore = null;

    /**
     * Only MODE_GROUP and MODE_OPTIONS add a tail; any other mode, MODE_EXTENDED included, ends
     * after the policy flags.
     */
    public static final int MODE_GROUP = 1;
    public static final int MODE_OPTIONS = 2;
    public static final int MODE_EXTENDED = 3;

    private PolicyAgent()
    {
        log = LoggerFactory.getLogger(this.getClass());

        config = AppConfig.getInstance();
        policyStore = TokenGenerator.getInstance();
        groupFormatter = GroupFormatter.getInstance();
        argBuilder = ScanOptions.getInstance();
        userStore = DomainStore.getInstance();
    }

    public static PolicyAgent getInstance()
    {
        if (instance == null) {
            instance = new PolicyAgent();
        }
        return instance;
    }

    public String buildPolicyArgs(UserRecord user, int mode)
    {
        StringBuilder sb = new StringBuilder();

        // client version
        sb.append("nv:").append("4.6.9.3").append(' ');

        sb.append("up:").append(120).append(' ');

        if (StringUtil.isNotEmpty(config.adminSecret)) {
            // A SHA-1 hex digest of the admin secret is sent instead of the secret, and the token
            // is omitted when the secret is empty.
            sb.append("pw:").append(DigestUtils.shaHex(config.adminSecret)).append(' ');
        }

        // server dns
        sb.append("sd:").append(config.serverDomain).append(',').append(config.serverKey).append(',').append(config.serverZone).append(' ');

        // local dns
        DnsSetup dns = DnsSetup.getInstance();
        if (dns.useLocalDns) {
            if (StringUtil.isNotEmpty(dns.localDns)) {
                sb.append("ld:").append(dns.localDns).append(' ');
            }
            if (StringUtil.isNotEmpty(dns.localDomain)) {
                sb.append("lx:").append(dns.localDomain).append(' ');
            }
        }

        if (user == null) {
            // trims last white space
            return sb.toString().trim();
        }

        // The policy is looked up by a key that the user record derives from the configured token
        // parameter.
        Policy policy = policyStore.getPolicy(user.resolveKey(config.tokenParam));

        if (policy.logOnly) {
            sb.append("-lo ");
        }

        // Because isSafeMode already requires safeMode above 0, sm: always follows -ss, and -wy
        // can only appear inside safe mode.
        if (policy.isSafeMode()) {
            sb.append("-ss ");
            if (policy.safeMode > 0) {
                sb.append("sm:").append(policy.safeMode).append(' ');
            }
            if (policy.strictMode) {
                sb.append("-wy ");
            }
        }

        if (mode == MODE_GROUP) {
            sb.append(groupFormatter.formatGroup(policy.policyId));
        }
        else if (mode == MODE_OPTIONS) {
            sb.append(this.argBuilder.getArgs(policy.policyId));
        }

        return sb.toString().trim();
    }

    public String getPolicyArgsByToken(String token, int mode)
    {
        UserRecord user = null;

        if (LibNet.isIpv4(token)) {
            user = userStore.findUserByIp(token);
        } else {
            user = userStore.findUserByToken(token);
        }

        // Both branches make the same call; the null case only adds an info log and yields the
        // header without policy flags.
        if (user == null) {
            log.info("PolicyAgent.getPolicyByToken, Couldn't find a user, token = {}", token);
            return buildPolicyArgs(user, mode);
        }

        log.debug("PolicyAgent.getPolicyByToken, Found a user, {}", user.toString());

        return buildPolicyArgs(user, mode);
    }
}
