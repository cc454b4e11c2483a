package nxd.filter;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.BitSet;

import app.file.StringUtil;
import app.policy.Policy;
import app.policy.UserRecord;
import dns.resolver.DnsSetup;
import dns.resolver.MessageUtil;
import dns.resolver.AnswerCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.Message;
import org.xbill.DNS.OPTRecord;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.ResolverListener;

/**
 * One DNS request on its way through the server: where it came from, what was asked, who asked,
 * what was decided. It is also the listener for the upstream answer.
 */
public class Session implements ResolverListener, Cloneable {

    private static final Logger logger = LoggerFactory.getLogger(Session.class);

    // Transport: a UDP datagram or a TLS connection
    public DatagramSocket udpSocket = null;
    public Socket tcpSocket = null;
    public InetSocketAddress remoteAddress = null;
    public byte[] requestBytes = null;

    // The question
    public Message request = null;
    public String domain = "";
    public int queryType = 0;

    // The client
    public String cltIp = "";
    public String token = "";
    public String uname = "";
    public UserRecord user = null;
    public Policy policy = null;
    public int policyId = 0;
    public String agentName = "";
    public String serverName = "";
    public boolean active = false;

    // The decision
    public boolean blockFlag = false;
    public int reasonId = 0;
    public String reasonText = "";
    public BitSet blockTypes = new BitSet();
    public String catnameLine = "";
    public String catidLine = "";
    public String detail = "";

    // Reply forms
    public boolean directAnswer = false;
    public boolean dropped = false;
    public boolean localResponse = false;
    public boolean authoritativeOverride = false;

    // ResponseFilter
    public boolean noReport = false;
    public boolean noResend = false;
    public boolean resent = false;

    public String getUname() {
        // The name the client gave wins. The stored username is used only when the client gave
        // none.
        if (StringUtil.isEmpty(uname) && user != null) return user.username;
        return uname;
    }

    public String getGrpLine() {
        return user == null ? "" : user.getGroupLine();
    }

    public int getMaxTtl() {
        return DnsSetup.getInstance().maxRespTtl;
    }

    /**
     * The line a slave sends to the master for this request, as LogData reads it back.
     */
    public String getKey() {
        // The field order must match LogData's reading. Null policy names and null detail become
        // "".
        return String.join("|", String.valueOf(blockFlag), domain, cltIp, getUname(),
                policy == null ? "" : StringUtil.nullToEmpty(policy.policyName), catnameLine, getGrpLine(),
                String.valueOf(reasonId), String.valueOf(queryType), catidLine, StringUtil.nullToEmpty(detail));
    }

    /**
     * An OPT record with a payload size under 512 (e.g. "udp: 0") would leave the UDP resolver
     * no room for the answer, so it is dropped before a plain UDP send.
     */
    public void prepareForUdp() {
        OPTRecord opt = request.getOPT();
        if (opt != null && opt.getPayloadSize() < 512) {
            request.removeRecord(opt, org.xbill.DNS.Section.ADDITIONAL);
        }
    }

    public Session copy() throws CloneNotSupportedException {
        // Object.clone is shallow: the request, policy, user, sockets and BitSet are shared with
        // the copy.
        return (Session) clone();
    }

    @Override
    public void receiveMessage(Object id, Message m) {
        // The upstream answer may carry another ID; the client's ID is restored so the client can
        // match the answer.
        m.getHeader().setID(request.getHeader().getID());
        // The answer is cached before filtering, so the cache holds the unfiltered answer and a
        // cache hit is filtered again.
        AnswerCache.getInstance().put(this, m);
        ResponseFilter.getInstance().filterResponse(this, m);
        RequestWorker.log(this);
    }

    @Override
    public void handleException(Object id, Exception e) {
        logger.debug("Session.handleException, {}, {}", domain, e.toString());
        // An upstream failure gets SERVFAIL and is not logged.
        MessageUtil.send(this, MessageUtil.buildWireResponse(request.getHeader(), Rcode.SERVFAIL, request.getQuestion()));
    }

    @Override
    public String toString() {
        return "Session{domain=" + domain + ", type=" + queryType + ", cltIp=" + cltIp + ", uname=" + getUname()
                + ", blockFlag=" + blockFlag + ", reasonId=" + reasonId + ", reasonText=" + reasonText + '}';
    }
}
