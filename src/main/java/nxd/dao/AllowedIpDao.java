/*
 * Keeps the space-separated IP lists for DNS allow/block, login, GUI and bypass in the allowed_ip
 * row, and checks GUI access against them. selectOne turns stored commas into spaces, update
 * writes the lists back and refreshes the "allowed_ip" cache, and isAllowedIpGui reads the GUI
 * list through selectOne and matches the client address by prefix.
 */
package nxd.dao;

import nxd.data.AllowedIpData;
import app.file.Database;
import app.file.DbQuery;
import app.file.LibNet;
import app.file.StringUtil;

public class AllowedIpDao extends FirstDao
{
  public AllowedIpData selectOne()
  {
    String sql="select * from allowed_ip";

    AllowedIpData d=new AllowedIpData();

    // try-with-resources closes both the query and the connection; any exception, including a
    // NullPointerException from replaceAll on a null column, is logged and makes this method
    // return null.
    try (
      Database dbConfig=DaoUtil.getDbConfig();
      DbQuery rs=dbConfig.selectRow(sql))
    {
      d.dnsAllowed=rs.getString("dns_allowed").replaceAll(",", " ");
      d.dnsBlocked=rs.getString("dns_blocked").replaceAll(",", " ");
      d.loginAllowed=rs.getString("login_allowed").replaceAll(",", " ");
      d.guiAllowed=rs.getString("gui_allowed").replaceAll(",", " ");
      d.bypassAll=rs.getString("bypass_all").replaceAll(",", " ");
    }
    catch (Exception e) {
      logger.error("DB error! - "+e.toString());
      return null;
    }

    // If reading fails, null comes back.
    return d;
  }

  public boolean update(AllowedIpData allowedIpData)
  {
    allowedIpData.sanitize();

    Database dbConfig=DaoUtil.getDbConfig();

    String sql="update allowed_ip set dns_allowed = ?, dns_blocked = ?, login_allowed = ?, gui_allowed = ?, bypass_all = ?";

    Object[] bindArgs={
      allowedIpData.dnsAllowed,
      allowedIpData.dnsBlocked,
      allowedIpData.loginAllowed,
      allowedIpData.guiAllowed,
      allowedIpData.bypassAll
    };

    if (dbConfig.executeAndClose(sql, bindArgs)==false) {
      logger.error("DB error!");
      return false;
    }

    cacheRefresher.refresh("allowed_ip");

    return true;
  }

  public boolean isAllowedIpGui(String remoteAddr)
  {
    // Local addresses, and an empty GUI list, always allow access; an unreadable list allows none.
    if (LibNet.isLocalAddr(remoteAddr)) {
      return true;
    }

    AllowedIpData allowedIpData=selectOne();
    if (allowedIpData==null) {
      return false;
    }
    if (StringUtil.isEmpty(allowedIpData.guiAllowed)) {
      return true;
    }

    // trailing dot lets entries match either a full IP or a dotted prefix
    remoteAddr+=".";

    // Entries are split on whitespace or commas, so either separator works; the empty token left
    // by leading whitespace is skipped.
    for (String ip : allowedIpData.guiAllowed.split("\\s+|,")) {
      if (ip.isEmpty()) {
        continue;
      }
      if (!ip.endsWith(".")&&!ip.endsWith(":")) {
        ip+=".";
      }
      if (remoteAddr.startsWith(ip)) {
        return true;
      }
    }

    return false;
  }
}
