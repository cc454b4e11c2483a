package app.welvito;

import org.apache.commons.codec.digest.DigestUtils;

import app.file.StringUtil;
import app.policy.Policy;

/**
 * Policies by user key (PolicyAgent) and the log token of a login event (LoginListener "/AL").
 */
public class TokenGenerator
{
    private static TokenGenerator instance = null;

    private DomainStore userStore = null;

    private TokenGenerator()
    {
        userStore = DomainStore.getInstance();
    }

    public static synchronized TokenGenerator getInstance()
    {
        if (instance == null) {
            instance = new TokenGenerator();
        }
        return instance;
    }

    /**
     * The applied policy of the user the key (UserRecord.resolveKey) names; never null: an
     * unknown user gets the default policy (id 1).
     */
    public Policy getPolicy(String key)
    {
        Policy policy = userStore.getPolicy(key);
        if (policy == null) {
            policy = new Policy();
            policy.policyId = 1;
        }
        return policy;
    }

    /**
     * An 8-character upper-case token: the value itself when it already is one, else the start
     * of its MD5 hex; "" for an empty value.
     */
    public String generate(String value)
    {
        if (StringUtil.isEmpty(value)) return "";
        // A value of exactly 8 characters is taken as a token already and only upper-cased, so
        // "abcd1234" gives "ABCD1234" without hashing.
        if (value.length() == 8) return value.toUpperCase();
        // md5Hex gives 32 lower-case hex digits; the first 8 are kept and upper-cased, so the same
        // value always gives the same token.
        return DigestUtils.md5Hex(value).substring(0, 8).toUpperCase();
    }
}
