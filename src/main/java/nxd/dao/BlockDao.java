/*
 * Answers block-page questions for one request. The constructor takes the client address and the
 * lower-cased host of the requested URL, and loads the config through UnivCache. setReason looks
 * up the ErrorRecord that ErrorStore holds for that client and domain; the reason, user, policy,
 * group and category getters read that record, so setReason must run first, or reason is still
 * null. The login checks combine the configured login and logout domains, the record found and
 * UserLoginDao's check for an authenticated IP.
 */
package nxd.dao;

import java.net.IDN;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;

import nxd.data.ConfigData;
import nxd.filter.ErrorRecord;
import nxd.filter.ErrorStore;
import app.file.LibNet;
import app.file.StringUtil;
import app.policy.PolicyAgent;

import org.apache.commons.codec.binary.Base64;

public class BlockDao extends FirstDao
{
  UnivCache cache=null;
  private ConfigData config=null;
  private String domain=null;
  private String remoteAddr=null;

  private ErrorRecord reason=null;
  private ErrorStore reasonProvider=null;
  private PolicyAgent userPolicyLookup=null;

  public BlockDao(HttpServletRequest request)
  {
    cache=UnivCache.getInstance();
    reasonProvider=ErrorStore.getInstance();
    userPolicyLookup=PolicyAgent.getInstance();
    config=cache.selectConfigLocal();

    remoteAddr=request.getRemoteAddr();
    // If the URL cannot be parsed, domain stays empty rather than null, so normalizeDomain and the
    // equals checks still get a string.
    domain="";

    try {
      URL url=new URL(request.getRequestURL().toString());
      domain=url.getHost();
    }
    catch (Exception e) {
      logger.error("BlockDao.BlockDao, "+e.toString());
    }

    domain=normalizeDomain(domain);
  }

  public void setReason(String domain)
  {
    StringUtil.sleep(50);
    // A missing record is replaced with an empty ErrorRecord, so the getters can read fields after
    // setReason without hitting a null reason.
    reason=reasonProvider.find(remoteAddr, domain);
    if (reason==null) {
      reason=new ErrorRecord();
    }
  }

  public void setReason()
  {
    setReason(domain);
  }

  private String normalizeDomain(String domain)
  {
    // Punycode hosts are turned into Unicode and then lower-cased; the domain checks use equals,
    // so configured domains match only when written in the same lower-case Unicode form.
    if (domain.contains("xn--")) {
      domain = IDN.toUnicode(domain);
    }
    return domain.toLowerCase();
  }

  public boolean isBlankBlock()
  {
    return false;
  }

  public boolean isLogoutDomain()
  {
    return domain.equals(config.logoutDomain);
  }

  public boolean isLoginDomain()
  {
    return domain.equals(config.loginDomain);
  }

  /**
   * The checks run in order: the login domain always needs login, disabled redirection never does,
   * a request with a non-empty block reason does not, and otherwise login is needed only when
   * login is enabled and the IP is not yet authenticated.
   */
  public boolean isLoginRequired()
  {
    if (isLoginDomain()) {
      return true;
    }

    if (config.disableLoginRedirection==true) {
      System.out.println("BlockDao.isLoginRequired, Login redirection disabled. No need to login.");
      return false;
    }

    if (reason!=null&&StringUtil.isEmpty(reason.reason)==false) {
      return false;
    }

    return config.enableLogin&&UserLoginDao.isAuthedIp(remoteAddr)==false;
  }

  public boolean isInvalidRequest()
  {
    if (domain.equals("localhost")) {
      return true;
    }

    return false;
  }

  public String getDomain()
  {
    return domain;
  }

  public String getReason()
  {
    return reason.reason;
  }

  public String getUser()
  {
    return reason.user;
  }

  public String getPolicy()
  {
    return reason.policy;
  }

  public String getGroup()
  {
    return reason.group;
  }

  public String getCategory()
  {
    return reason.category;
  }

  public String getLoginDomain()
  {
    return config.loginDomain;
  }

  public String getLogoutDomain()
  {
    return config.logoutDomain;
  }

  public String getRemoteUserPolicy(String remote_addr, boolean decode)
  {
    
    // A blank address falls back to the client address of this request.
    if (LibNet.isBlank(remote_addr)) {
      remote_addr=this.remoteAddr;
    }

    String userPolicy=StringUtil.asString(userPolicyLookup.getPolicyArgsByToken(remote_addr,1));

    // With decode true the policy text is returned as is; otherwise its bytes in the platform
    // default charset are Base64-encoded.
    if (decode) {
      return userPolicy;
    }
    return new String(Base64.encodeBase64(userPolicy.getBytes()));
  }

  public String getCloudflareIp()
  {
    return "104.16.248.249,104.16.249.249";
  }
}
