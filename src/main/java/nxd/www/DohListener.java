/*
 * Serves DNS over HTTPS in front of the local DNS server. GET and POST pass the same gates in
 * order: user authentication must be enabled, the client IP must pass the block and allow lists,
 * and the URI must end in an 8-character token. Any failed gate closes the output stream with no
 * body. GET takes the wire query from the base64url "dns" parameter and POST takes it from the
 * request body; relayQuery then adds a KX TXT record with the client IP, user name and token,
 * forwards the query, and writes the binary answer. The first non-empty server name seen is stored
 * once in the shared config.
 */
package nxd.www;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import admin.AppConfig;
import admin.Paths;
import app.config.EventLogger;
import app.welvito.AccessControl;
import dns.resolver.ConnectionCounter;
import dns.resolver.DnsSetup;
import app.file.FileUtil;
import app.file.StringUtil;

import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.Section;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TXTRecord;

public class DohListener extends HttpServlet {
    private static final long serialVersionUID = 452326577227217078L;

    private Logger logger = null;
    private EventLogger eventLog = null;
    private AppConfig config = null;
    /**
     * A shared counter; each refusal in isAllowedIp increments it.
     */
    private ConnectionCounter connCounter = null;
    private Resolver resolver = null;
    /**
     * Supplies the upstream timeout that the constructor applies to the resolver.
     */
    private DnsSetup resolverSettings = null;
    private AccessControl ipChecker = null;

    public DohListener() {
        Properties props = FileUtil.loadProperties(Paths.log4jFile);
        props.setProperty("log4j.appender.rollingfile.File", Paths.nxLogFile);
        props.setProperty("log4j.appender.stdout.Target", "System.out");
        PropertyConfigurator.configure(props);

        logger = LoggerFactory.getLogger(getClass());
        eventLog = EventLogger.getInstance();
        config = AppConfig.getInstance();
        connCounter = ConnectionCounter.getInstance();
        resolverSettings = DnsSetup.getInstance();
        ipChecker = AccessControl.getInstance();
        try {
            resolver = new SimpleResolver(config.getLocalDnsHost());
            resolver.setPort(config.dnsPort);
            // Unlike DnsListener, the timeout comes from DnsSetup, not a constant; on failure the
            // resolver stays null, and relayQuery logs the resulting exception.
            resolver.setTimeout(resolverSettings.upstreamTimeout);
        }
        catch (Exception ex) {
            logger.error("DnsListener.DnsListener, Couldn't create my resolver! - " + ex.toString());
        }
    }
    
    /**
     * Prints every header and parameter to stdout, one line each, in the order the container lists
     * them.
     */
    private void dumpRequest(final HttpServletRequest req) {
        Enumeration<String> list = req.getHeaderNames();
        while (list.hasMoreElements()) {
            String name = list.nextElement();
            String value = req.getHeader(name);
            System.out.println("Header Name - " + name + ", Value - " + value);
        }
        list = req.getParameterNames();
        while (list.hasMoreElements()) {
            String name = list.nextElement();
            String value = req.getParameter(name);
            System.out.println("Parameter Name - " + name + ", Value - " + value);
        }
    }
    
    private void relayQuery(final HttpServletResponse resp, final byte[] urlData
                          , final String cltIp, final String token, final String uname) {
        try {
            // Parses the raw wire bytes; a malformed message throws and is logged by the outer
            // catch, with nothing written.
            Message q = new Message(urlData);
            // If the message's text form contains "udp: 0", the query is rebuilt from the first
            // question's name, type and class alone, which drops every other record and the
            // original header settings.
            if (q.toString().contains("udp: 0")) {
                q = Message.newQuery(Record.newRecord(q.getQuestion().getName(),
                      q.getQuestion().getType(), q.getQuestion().getDClass()));
            }
            // Both callers return early on an empty token, so in the shown flow every relayed
            // query gets the KX record.
            if (StringUtil.isNotEmpty(token)) {
                q.addRecord(new TXTRecord(new Name("."), DClass.IN, 0,
                            "KX," + cltIp + "," + uname + "," + token), Section.ADDITIONAL);
            }
            // Waits for the upstream answer and writes it back as a DNS wire message.
            resolver.sendAsync(q).whenComplete((Message m, Throwable ex) -> {
                // On an upstream error nothing is written, and the client receives an empty
                // response.
                if (ex == null) {
                    try (OutputStream out = resp.getOutputStream()) {
                        byte[] b = m.toWire();
                        resp.setContentType("application/dns-message");
                        resp.setContentLength(b.length);
                        out.write(b);
                    }
                    catch (Exception ex2) {
                        logger.error("DohListener.tTUS, ex2 = " + ex2.toString());
                    }
                }
            }).toCompletableFuture().get();
        }
        catch (Exception e) {
            logger.error("DohListener.tTUS, e = " + e.toString());
        }
    }

    /**
     * The block list is checked before the allow list, so an address on both is refused as
     * blocked. Each refusal is logged through warnReduced, keyed by category, type and IP, and
     * counted.
     */
    private boolean isAllowedIp(final String cltIp) {
        if (ipChecker.isDnsBlocked(cltIp)) {
            String category = "doh";
            String type = "block";
            String typeId = cltIp;
            String msg = String.format("DohListener.doPost, Connection refused, blocked IP, %s.", cltIp);
            eventLog.warnReduced(new String[] {category,type,typeId}, msg);
            connCounter.increaseRefused();
            return false;
        }
        if (!ipChecker.isDnsAllowed(cltIp)) {
            String category = "doh";
            String type = "not-allowed";
            String typeId = cltIp;
            String msg = String.format("DohListener.doPost, Connection refused, not allowed IP, %s.", cltIp);
            eventLog.warnReduced(new String[] {category,type,typeId}, msg);
            connCounter.increaseRefused();
            return false;
        }
        return true;
    }

    // The login token is the last path segment of the URI and must have 8 characters.
    private String extractToken(final String uri) {
        // Example: "/dns-query/abcd1234" yields "ABCD1234". A last segment of any other length,
        // such as "abc", yields the empty string, which callers treat as a missing token.
        String[] parts = uri.split("/");
        String token = parts[parts.length-1].toUpperCase();
        if (token.length() != 8)
            return "";
        return token;
    }

    private void updateDohServerName(final String svrName) {
        // Only the first non-empty server name is kept; later requests never overwrite a value
        // that is already set.
        if (StringUtil.isNotEmpty(svrName) && StringUtil.isEmpty(config.dohServerName)) {
            config.dohServerName = svrName;
            logger.info("DohListener.setDohServerName, cfg.dohServerName = {}", config.dohServerName);
        }
    }

    public void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
        String cltIp = req.getRemoteAddr();

        // Closing the stream without writing sends the client an empty response.
        if (!config.userAuthEnabled) {
            logger.debug("DohListener.doPost, User authentication is not enabled. - {}", cltIp);
            resp.getOutputStream().close();
            return;
        }

        if (!isAllowedIp(cltIp)) {
            resp.getOutputStream().close();
            return;
        }

        String token = extractToken(req.getRequestURI());
        // Always empty on this path, so the KX record carries an empty user field.
        String uname = "";
        if (StringUtil.isEmpty(token)) {
            logger.debug("DohListener.doPost, Login token not found. - {}", cltIp);
            resp.getOutputStream().close();
            return;
        }

        updateDohServerName(req.getServerName());

        InputStream in = req.getInputStream();
        // The body is read in full and passed unparsed; relayQuery does the parsing.
        byte[] urlData = in.readAllBytes();
        relayQuery(resp, urlData, cltIp, token, uname);
    }

    public void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
        String cltIp = req.getRemoteAddr();

        if (!config.userAuthEnabled) {
            logger.debug("DohListener.doGet, User authentication is not enabled. - {}", cltIp);
            resp.getOutputStream().close();
            return;
        }

        if (!isAllowedIp(cltIp)) {
            resp.getOutputStream().close();
            return;
        }

        String token = extractToken(req.getRequestURI());
        String uname = "";
        if (StringUtil.isEmpty(token)) {
            logger.debug("DohListener.doGet, Login token not found. - {}", cltIp);
            resp.getOutputStream().close();
            return;
        }

        updateDohServerName(req.getServerName());

        // A missing or empty "dns" parameter ends the request with an empty body.
        String query = req.getParameter("dns");
        if (StringUtil.isEmpty(query)) {
            resp.getOutputStream().close();
            return;
        }

        // RFC 8484: base64url, padding optional
        byte[] urlData = java.util.Base64.getUrlDecoder().decode(query);
        
        relayQuery(resp, urlData, cltIp, token, uname);
    }
}
