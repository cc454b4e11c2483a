/*
 * Receives RADIUS accounting packets and turns them into user sessions in the shared DomainStore.
 * The user name is normalised first: the attribute prefix, everything up to the last backslash
 * and, optionally, an @ suffix are removed, and the name is lower-cased. The user is then added
 * when configured, logged out on stop packets when configured, or has its session refreshed. Every
 * packet gets an accounting response, even when attributes are missing or processing throws.
 */
package admin;

import java.net.InetSocketAddress;

import app.welvito.DomainStore;
import app.file.StringUtil;

import org.tinyradius.attribute.RadiusAttribute;
import org.tinyradius.packet.AccountingRequest;
import org.tinyradius.packet.RadiusPacket;
import org.tinyradius.util.RadiusServer;

class RadiusAuthHandler extends RadiusServer {
  private final DomainStore domainStore = DomainStore.getInstance();
  final Main app;

  RadiusAuthHandler(Main app) {
    this.app = app;
  }

  /**
   * Every client gets the same secret from app.config.
   */
  public String getSharedSecret(InetSocketAddress client) {
    // Return shared secret for client
    return app.config.radiusSecret;
  }

  public String getUserPassword(String userName) {
    return "RADIUS_PASSWORD_PLACEHOLDER";
  }

  private String stripDomain(String uname) {
    if (uname.contains("@")) {
      if (app.config.radiusDomains.length == 0) { // No domain list, strip any domain.
        uname = uname.replaceFirst("@.*$", "");
      } else {
        for (String domain : app.config.radiusDomains) {
          if (uname.endsWith("@" + domain)) { // Got a match.
            uname = uname.replaceFirst("@.*$", "");
            break;
          }
        }
      }
    }

    return uname;
  }

  public RadiusPacket accountingRequestReceived(AccountingRequest request, InetSocketAddress clientAddress) {
    // accounting packets are replied with an acknowledging response
    RadiusPacket answer = new RadiusPacket(RadiusPacket.ACCOUNTING_RESPONSE, request.getPacketIdentifier());

    try {
      RadiusAttribute nameAttr = request.getAttribute("User-Name");
      RadiusAttribute ipAttr = request.getAttribute("Framed-IP-Address");
      RadiusAttribute statusAttr = request.getAttribute("Acct-Status-Type");

      String uname = "";
      String ip = "";
      String statusType = "";

      if (nameAttr == null) {
        app.logger.debug("Main.recvRadius, xuname is null.");
        app.logger.debug("Main.recvRadius, " + request.toString());
      } else {
        // Cleanup user name before we do something.
        uname = nameAttr.toString().replaceFirst(".*:\\s", "").trim();
        // Removes everything up to the last backslash, so "EXAMPLE\Bob" becomes "bob".
        uname = uname.replaceFirst("^.*\\\\", "").trim().toLowerCase();
        uname = stripDomain(uname);
      }

      if (ipAttr == null) {
        app.logger.debug("Main.recvRadius, xip is null.");
        app.logger.debug("Main.recvRadius, " + request.toString());
      } else {
        ip = request.getAttribute("Framed-IP-Address").toString().replaceFirst(".*:\\s", "").trim();
      }

      if (statusAttr != null) {
        statusType = request.getAttribute("Acct-Status-Type").toString().replaceFirst(".*:\\s", "").trim().toLowerCase();
      }

      // The store is changed only when both a name and an IP were found.
      if (StringUtil.isNotEmpty(uname) && StringUtil.isNotEmpty(ip)) {
        if (app.config.radiusAddUser) {
          // Always add or refresh the user session.
          String defaultGroup = app.config.defaultGroup;
          domainStore.addUser(uname, ip, defaultGroup);
        }

        // Matches any lower-cased status whose text ends in "stop".
        if (statusType.endsWith("stop")) {
          if (app.config.radiusLogout) { // Log out on stop packets when enabled.
            domainStore.logout(ip);
            app.logger.info("Main.recvRadius, User logout by radius, uname = {}, ip = {}, statusType = {}.", uname, ip, statusType);
          }
        } else {
          // Refresh user session.
          boolean newSession = domainStore.refreshSession(ip, uname);
          // Looked up after the refresh; a null result is only logged, and the packet is still
          // acknowledged.
          Object ret = domainStore.findUser(ip, uname);

          if (ret == null) {
              app.logger.info("Main.recvRadius, Couldn't find the user, uname = {}, ip = {}, statusType = {}.", uname, ip, statusType);
          } else {
            if (newSession) {
              app.logger.info("Main.recvRadius, User login by radius, uname = {}, ip = {}, statusType = {}.", uname, ip, statusType);
            } else {
              app.logger.info("Main.recvRadius, Login session refreshed by radius, uname = {}, ip = {}, statusType = {}.", uname, ip, statusType);
            }
          }
        }
      }
    } catch (Exception e) {
      // Only the exception's text is logged, not its stack trace.
      app.logger.error("Main.recvRadius, " + e.toString());
    }

    return answer;
  }
}
