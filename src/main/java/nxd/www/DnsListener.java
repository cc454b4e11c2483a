/*
 * Turns an HTTP GET carrying a domain name and a numeric record type into a DNS query, forwards it
 * to the local DNS server through a dnsjava SimpleResolver, and writes the answer back as JSON.
 * The constructor configures log4j and builds the resolver once, and doGet reuses that resolver
 * for every request. Along with the query, the client address, the user name and, when replyFlag
 * is set, a token travel in a TXT record, so the local server can tell who asked. A request
 * without a name, or with type 0, is only logged and gets an empty body.
 */
package nxd.www;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import admin.AppConfig;
import admin.Paths;
import dns.resolver.MessageUtil;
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

public class DnsListener extends HttpServlet {
    private static final long serialVersionUID = 452986577227137012L;

    private Logger logger = null;
    private AppConfig config = null;
    /**
     * Stays null if the constructor fails; the send in doGet then throws, and that is caught and
     * logged as a failed query.
     */
    private Resolver resolver = null;

    public DnsListener() {
        // Loads the shared log4j properties and overrides the rolling-file path and the stdout
        // target before configuring, so this servlet logs to Paths.nxLogFile.
        Properties props = FileUtil.loadProperties(Paths.log4jFile);
        props.setProperty("log4j.appender.rollingfile.File", Paths.nxLogFile);
        props.setProperty("log4j.appender.stdout.Target", "System.out");
        PropertyConfigurator.configure(props);

        logger = LoggerFactory.getLogger(getClass());
        config = AppConfig.getInstance();
        try {
            // The resolver targets the local DNS host on config.dnsPort with a fixed 2-second
            // timeout; any failure here is logged and leaves resolver null.
            resolver = new SimpleResolver(config.getLocalDnsHost());
            resolver.setPort(config.dnsPort);
            resolver.setTimeout(2);
        }
        catch (Exception ex) {
            logger.error("DnsListener.DnsListener, Couldn't create my resolver! - " + ex.toString());
        }
    }

    public void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
        PrintWriter out = resp.getWriter();

        String cltIp = req.getRemoteAddr();
        String name = StringUtil.null2str(req.getParameter("name"));
        int type = StringUtil.safeParseInt(req.getParameter("type"));
        // Chooses the TXT payload below: PX with the token when true, DX without it when false.
        boolean replyFlag = StringUtil.toBoolean(req.getParameter("replyFlag"));
        String token = StringUtil.null2str(req.getParameter("token"));
        String uname = StringUtil.null2str(req.getParameter("uname"));

        logger.debug("DnsListener.doGet, Query from {}, name = {}, type = {}, uname = {}.",
                 cltIp, name, type, uname);

        // Both checks are needed: type 0 is never sent upstream, and neither path writes a body
        // for a rejected request.
        if (!StringUtil.isEmpty(name) && type != 0) {
            try {
                // Makes the name absolute for Name, so "example.com" becomes "example.com.".
                if (!name.endsWith("."))
                    name = name + ".";
                Message q = Message.newQuery(Record.newRecord(new Name(name), type, DClass.IN));
                // Client info travels to the local DNS server as a TXT record in the additional section.
                q.addRecord(new TXTRecord(new Name("."), DClass.IN, 0,
                            replyFlag ? "PX," + cltIp + "," + uname + "," + token
                                      : "DX," + cltIp + "," + uname), Section.ADDITIONAL);

                // Blocks until an answer arrives or the 2-second timeout expires; a timeout throws
                // into the catch below, and no JSON is written.
                Message m = resolver.send(q);

                // The content type is set only after an answer exists, so a failed query leaves
                // the response untyped and empty.
                resp.setContentType("application/json; charset=UTF-8");
                String s = MessageUtil.toJson(m).toJSONString();
                out.print(s);
            }
            catch (Exception ex) {
                logger.error("DnsListener.doGet, Couldn't process a query! - " + ex.toString());
                ex.printStackTrace();
            }
        }
        else {
            logger.info("DnsListener.doGet, Invalid query from {}, name = {}, type = {}.",
                         cltIp, name, type);
        }
    }
}
