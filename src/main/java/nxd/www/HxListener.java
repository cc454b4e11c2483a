/*
 * Serves a line-based text protocol chosen by the "action" parameter, which defaults to "HX".
 * Slash-prefixed actions are answered in-process from shared singletons: policy, auto-switch,
 * quota, domain store, error store, block-domain resolver and LocalTalkie. ZX and HX are forwarded
 * over UDP to the local DNS server as one pipe-separated line, and the reply is passed on. When an
 * encoded "dtu" parameter decodes to at least three fields, those fields replace domain, token and
 * uname. Any request without a specific answer falls through to printing the current time.
 */
package nxd.www;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.IDN;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.util.Properties;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import admin.AppConfig;
import admin.Paths;
import app.welvito.DomainStore;
import nxd.filter.ErrorRecord;
import nxd.filter.ErrorStore;
import nxd.listener.LocalTalkie;
import nxd.listener.UdpEncoder;
import app.policy.AutoSwitchConfig;
import app.policy.PolicyAgent;
import app.policy.QuotaStatus;
import app.policy.UserRecord;
import dns.resolver.BlockDomainResolver;
import app.file.DateUtil;
import app.file.FileUtil;
import app.file.LibNet;
import app.file.StringUtil;

import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HxListener extends HttpServlet {
    private static final long serialVersionUID = 452986577333237012L;

    private Logger logger = null;
    private AppConfig config = null;
    private LocalTalkie localTalkie = null;
    /**
     * Used only to decode the "dtu" parameter.
     */
    private UdpEncoder dtuDecoder = null;
    
    public HxListener() {
        Properties props = FileUtil.loadProperties(Paths.log4jFile);
        props.setProperty("log4j.appender.rollingfile.File", Paths.nxLogFile);
        props.setProperty("log4j.appender.stdout.Target", "System.out");
        PropertyConfigurator.configure(props);

        logger = LoggerFactory.getLogger(getClass());
        config = AppConfig.getInstance();
        localTalkie = LocalTalkie.getInstance();
        dtuDecoder = new UdpEncoder();
    }

    // Sends the request line to the local DNS server over UDP and returns its text reply.
    private String hxLookup(final String msg) {
        // An empty message returns null without opening a socket, and the caller treats null as
        // having no reply.
        if (StringUtil.isEmpty(msg))
            return null;
        try (DatagramSocket aSocket = new DatagramSocket()) {
            // After 2000 ms without a reply, receive throws, the error is logged, and null is
            // returned.
            aSocket.setSoTimeout(2000);
            byte[] msgBuf = msg.getBytes();
            DatagramPacket request = new DatagramPacket(msgBuf, msgBuf.length, InetAddress.getByName(config.getLocalDnsHost()), config.dnsPort);
            aSocket.send(request);
            // Replies longer than 512 bytes are cut off. Unfilled trailing bytes are NUL
            // characters, which trim() removes because they are at or below the space character.
            msgBuf = new byte[512];
            request.setData(msgBuf);
            aSocket.receive(request);
            String s = new String(request.getData());
            return s.trim();
        }
        catch (Exception ex) {
            logger.error("HxListener.hxLookup, line = {}, error = {}", msg, ex.toString());
        }
        return null;
    }

    // Keeps at most 30 characters after the first '=' and appends the proxy suffix again.
    private String normalizeProxyHost(final String hostValue) {
        String entry = hostValue.replaceFirst("\\.proxy\\.proxylog.signal.vendor.example$", "");
        int sepPos = entry.indexOf('=');
        // Example: for "k=…", sepPos is 1, so the end index is 32 and up to 30 characters after
        // '=' are kept. Without '=', sepPos is -1 and the end index becomes 30.
        entry = StringUtil.safeSubstring(entry, 0, sepPos + 31);
        String host = entry + '.' + "proxy" + '.' + "proxylog"
                           + '.' + "signal" + '.' + "vendor.example";
        return host;
    }

    public void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
        resp.setContentType("text/html; charset=UTF-8");
        PrintWriter out = resp.getWriter();

        String cltIp = req.getRemoteAddr();
        String action = StringUtil.null2str(req.getParameter("action"));
        String domain = StringUtil.null2str(req.getParameter("domain"));
        String token = StringUtil.null2str(req.getParameter("token"));
        String uname = StringUtil.null2str(req.getParameter("uname"));
        String md5uname = StringUtil.null2str(req.getParameter("md5uname"));
        String osname = StringUtil.null2str(req.getParameter("osname"));
        String dtuString = StringUtil.null2str(req.getParameter("dtu"));
        // A decoded dtu with fewer than three pipe-separated fields is ignored, and the plain
        // parameters stay in effect.
        if (StringUtil.isNotEmpty(dtuString)) {
            dtuString = dtuDecoder.decode(dtuString);
            String[] parts = dtuString.split("\\|");
            if (parts.length >= 3) {
                domain = parts[0];
                token = parts[1];
                uname = parts[2];
            }
        }
        if (StringUtil.isEmpty(action))
            action = "HX";
        logger.debug("HxListener.doGet, cltIp = {}, domain = {}, token = {}, uname = {}, action = {}.",
                     cltIp, domain, token, uname, action);

        if (action.startsWith("/RUP")) {
            // An IPv4 token is replaced with the requester's own address. RUP asks for policy
            // arguments with 1 and CBK with 2.
            if (LibNet.isIpv4(token))
                token = cltIp;
            out.print(StringUtil.null2str(PolicyAgent.getInstance().getPolicyArgsByToken(token, 1)));
            return;
        }
        else if (action.startsWith("/CBK")) {
            if (LibNet.isIpv4(token))
                token = cltIp;
            out.print(StringUtil.null2str(PolicyAgent.getInstance().getPolicyArgsByToken(token, 2)));
            return;
        }
        else if (action.equals("/NXP")) {
            out.print(AutoSwitchConfig.getInstance().getMainPayloadJson());
            return;
        }
        else if (action.equals("/NXPA")) {
            out.print(AutoSwitchConfig.getInstance().getAuxPayloadJson());
            return;
        }
        else if (action.startsWith("/GAD")) {
            AutoSwitchConfig switchCfg = AutoSwitchConfig.getInstance();
            if (switchCfg.userAgentEnabled) {
                out.print(StringUtil.null2str(switchCfg.adDomain));
            }
            else {
                out.println("");
            }
            return;
        }
        else if (action.startsWith("/NXR")) {
            out.print(QuotaStatus.getInstance().getPayloadJson());
            return;
        }
        else if (action.startsWith("/FU")) {
            // The user is looked up by the requesting address, not by any parameter.
            UserRecord userRec = DomainStore.getInstance().findUserByIp(cltIp);
            if (userRec != null)
                out.print(userRec.username);
            else
                out.print("/NOTFOUND");
            return;
        }
        else if (action.startsWith("/IBR")) {
            StringUtil.sleep(50);
            if (domain.equals(config.loginDomain)) {
                out.print("/LOGIN");
            }
            else if (domain.equals(config.logoutDomain)) {
                out.print("/LOGOUT");
            }
            else if (domain.equals(config.adminDomain)) {
                out.print("/ADMIN");
            }
            else {
                // A block for this client and domain within the last 5 seconds counts as blocked.
                ErrorRecord err = ErrorStore.getInstance().find(cltIp, domain);
                // Example: with a block timestamp of 100, the answer is /BLOCK at 104 and /ALLOW
                // at 106.
                if (err == null || DateUtil.nowSeconds() - err.timestamp > 5)
                    out.print("/ALLOW");
                else
                    out.print("/BLOCK");
            }
            return;
        }
        else if (action.startsWith("/GBI")) {
            out.print(BlockDomainResolver.getInstance().selectDns());
            return;
        }
        else if (action.startsWith("/PING")) {
            out.print("/OK");
            return;
        }
        else if (action.startsWith("/CXL")) {
            out.print(StringUtil.null2str(localTalkie.cxLogon(cltIp, md5uname, uname, osname)));
            return;
        }
        else if (action.equals("ZX") || action.equals("HX")) {
            // An empty domain returns with no output at all, not the time.
            if (StringUtil.isEmpty(domain))
                return;
            
            // '|' separates the fields of the UDP line, so each field has its pipes turned into
            // '_'; for example, "a|b" becomes "a_b".
            String act = action.replace('|','_');
            String d = domain.replace('|','_');
            String k = token.replace('|','_');
            String u = uname.replace('|','_');
            String h = cltIp.replace('|','_');

            // Entries containing url_kw= are URL-decoded, trimmed by normalizeProxyHost and
            // converted to ASCII with IDN before sending.
            if (d.contains("url_kw=")) {
                d = URLDecoder.decode(d, "UTF-8");
                d = IDN.toASCII(normalizeProxyHost(d));
            }
            String msg = act + '|' + d + '|' + k + '|' + u + '|' + h;
                        
            String reply = hxLookup(msg);
            if (StringUtil.isNotEmpty(reply)) {
                // Only IPv4 addresses or slash-prefixed replies are passed through; any other
                // non-empty reply is replaced by the current time.
                if (LibNet.isIpv4(reply) || reply.startsWith("/"))
                    out.print(reply);
                else
                    out.print(DateUtil.currentTime());
                return;
            }
        }
        // Reached by unknown actions and by ZX/HX when there is no reply.
        out.print(DateUtil.currentTime());
    }
}
