/*
 * Runs a worker thread that takes queued Sessions and passes each one through a fixed order of
 * checks, any of which may end the request. The order is: parse, client marker, attack counters,
 * type and name rules, agent signals, login names, redirections, whitelist and login, categories,
 * policy check, local zones, the answer cache and, last, a resolver. Blocked requests are recorded
 * in ErrorStore and then logged. Forwarded requests finish in Session.receiveMessage or
 * handleException, because the Session itself is the resolver listener. The protection counters
 * and lastReset are used only from this worker's own run loop.
 */
package nxd.filter;

import java.nio.charset.StandardCharsets;
import java.util.BitSet;

import admin.AppConfig;
import admin.ReportStats;
import app.file.DateUtil;
import app.file.LibNet;
import app.file.StringUtil;
import app.policy.Policy;
import app.policy.UserRecord;
import app.welvito.AccessControl;
import app.welvito.AllowedIpList;
import app.welvito.AttackDomainDetector;
import app.welvito.ClusterSessionCache;
import app.welvito.ConditionalForwarder;
import app.welvito.DictionaryReloader;
import app.welvito.DnsTypeRegistry;
import app.welvito.DomainStore;
import app.welvito.NodeInfo;
import app.welvito.NodeStore;
import app.welvito.RedirectionDic;
import dns.resolver.AdapResolver;
import dns.resolver.BlockDomainResolver;
import dns.resolver.DnsSetup;
import dns.resolver.HostResolver;
import dns.resolver.LocalResolver;
import dns.resolver.MessageUtil;
import dns.resolver.NxResolver;
import dns.resolver.AnswerCache;
import log.async.LogWriter;
import nxd.classifier.PageClassifier;
import nxd.data.WhitelistData;
import nxd.listener.UdpTalkie;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.RRset;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.Section;
import org.xbill.DNS.SetResponse;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.Type;
import org.xbill.DNS.Zone;

/**
 * Takes requests off the PacketDispatcher and answers them: who asks, what their policy says,
 * then the block answer or the upstream answer (through Session as the resolver listener).
 * Each worker has its own upstream resolver and attack counters.
 */
public class RequestWorker extends Thread {

    private static final Logger logger = LoggerFactory.getLogger(RequestWorker.class);

    private PacketDispatcher dispatcher = null;
    private AppConfig config = null;
    private DnsSetup dnsSetup = null;
    private NxResolver nxResolver = null;
    private ServerProtection protection = null;
    /**
     * Volatile, so that terminate, which is called from another thread, is seen by the loop in
     * run.
     */
    private volatile boolean running = true;
    /**
     * Marks the start of the current window of attack counters; handle resets protection once more
     * than 60000 ms have passed since then.
     */
    private long lastReset = 0;

    public RequestWorker(int id, PacketDispatcher dispatcher) {
        setName("RequestWorker-" + id);
        this.dispatcher = dispatcher;
        config = AppConfig.getInstance();
        dnsSetup = DnsSetup.getInstance();
        // Each worker owns its NxResolver and ServerProtection, so attack counts are kept per
        // worker and not across the pool.
        nxResolver = new NxResolver();
        protection = new ServerProtection();
        lastReset = System.currentTimeMillis();
    }

    public void terminate() {
        // Clearing running before the interrupt matters: the interrupt wakes a worker blocked in
        // dispatcher.take, the catch returns to the loop test, and the loop then ends.
        running = false;
        interrupt();
    }

    @Override
    public void run() {
        while (running) {
            Session s;
            try {
                s = dispatcher.take();
            } catch (InterruptedException e) {
                // An interrupt without terminate just goes back to waiting for the next request.
                continue;
            }
            try {
                handle(s);
            } catch (Exception e) {
                // An exception from one request is logged together with its session, and the loop
                // goes on to the next request; this loop sends no answer for the failed one.
                logger.error("RequestWorker.run, {}, {}", s, e.toString());
            }
        }
    }

    /**
     * Logs a request into the traffic log; a slave hands it to the master. A whitelist entry
     * with bypass_log keeps it out.
     */
    static void log(Session s) {
        // The whitelist is looked up with the policyId that findUser set. A bypass_log entry
        // therefore keeps the request out of ReportStats as well as out of the traffic log.
        if (DomainStore.getInstance().findWhitelist(s.domain, s.policyId).bypassLog) return;
        ReportStats.getInstance().add(s);
        // On a slave, the request travels as its getKey line for the master to write; the master
        // queues the Session itself.
        if (AppConfig.getInstance().isSlaveNode) UdpTalkie.getInstance().addLog(s.getKey());
        else LogWriter.getInstance().enqueueRecord(s);
    }

    private void handle(Session s) {
        // The socket address is the default client IP; parse and readClientMarker may replace it
        // with a relayed one.
        s.cltIp = s.remoteAddress.getAddress().getHostAddress();
        // parse returns false for a servlet line with too few fields or an unreadable message; in
        // the second case it has already sent FORMERR when one could be built.
        if (!parse(s)) return;
        readClientMarker(s);

        // Attack protection: suspects are dropped without an answer.
        if (System.currentTimeMillis() - lastReset > 60000) {
            // Counters cover at most about a minute: with lastReset at t = 0, the first request
            // after t = 60 s clears them before it is itself counted.
            protection.reset();
            lastReset = System.currentTimeMillis();
        }
        // Every parsed request is counted here, including ones that are dropped or refused further
        // down.
        protection.recordAccess(s.domain, s.cltIp);
        // Each drop rule applies only when its DnsSetup switch is on; a dropped request gets no
        // reply and is not logged.
        if ((dnsSetup.dropAttackRequestByDomain && protection.isSuspectDomain(s.domain))
                || (dnsSetup.dropAttackRequestByIp && protection.isSuspectIp(s.cltIp))) {
            return;
        }

        // Query types that DnsSetup blocks get REFUSED before any user or policy lookup takes
        // place.
        if (dnsSetup.isBlockedType(s.queryType)) {
            MessageUtil.sendRefused(s);
            return;
        }
        // A single-label name such as 'printer' gets NXDOMAIN unless LocalResolver serves it.
        if (dnsSetup.dropHostnameWithoutDomain && s.domain.indexOf('.') < 0
                && !LocalResolver.getInstance().isLocalDomain(s.domain)) {
            MessageUtil.sendNxdomain(s);
            return;
        }
        // A PTR query for a private address gets NXDOMAIN unless an exception holds: server-IP
        // names when allowPtrForServerIp is on, or an AdapResolver or local resolver for the name.
        if (s.queryType == Type.PTR && dnsSetup.dropPtrForPrivateIp && LibNet.isPrivateReverseDns(s.domain)
                && !(dnsSetup.allowPtrForServerIp && BlockDomainResolver.getInstance().isArpaDomain(s.domain))
                && !AdapResolver.getInstance().hasResolver(s.domain)
                && !LocalResolver.getInstance().isLocalDomain(s.domain)) {
            MessageUtil.sendNxdomain(s);
            return;
        }

        // Agent signals go to table signal and get the version answer.
        if (s.domain.matches("(ping|start|stop|switch|ipupdate)\\.signal\\.vendor\\.example")) {
            // findUser runs first, so the signal is recorded with its user and policy.
            findUser(s);
            if (config.isSlaveNode) UdpTalkie.getInstance().addSignal(s.getKey());
            else LogWriter.getInstance().signalRecord(s);
            MessageUtil.sendPlaceholder(s);
            return;
        }

        // The login, logout and admin names lead to this server.
        if (s.domain.equals(config.loginDomain) || s.domain.equals(config.logoutDomain) || s.domain.equals(config.adminDomain)) {
            // A logout name also ends the login of the client IP before the redirect is sent.
            if (s.domain.equals(config.logoutDomain)) DomainStore.getInstance().logout(s.cltIp);
            MessageUtil.sendRedirect(s);
            return;
        }

        // An IP redirection is answered directly and takes precedence over a host redirection for
        // the same name.
        String ip = RedirectionDic.getInstance().getIp(s.domain);
        if (ip != null) {
            MessageUtil.sendAnswer(s, ip);
            return;
        }
        String host = RedirectionDic.getInstance().getDomain(s.domain);
        if (host != null) {
            MessageUtil.sendWithHostRecord(s, host);
            return;
        }

        // Bypass from either list skips the login redirect and the policy check, but not the
        // whitelist drop or the admin block.
        boolean bypass = AccessControl.getInstance().isBypassAll(s.cltIp) || AllowedIpList.getInstance().isBypassAll(s.cltIp);
        findUser(s);
        // The policy's whitelist entry for the domain: drop it, skip the login, block it or skip the filter.
        WhitelistData wh = DomainStore.getInstance().findWhitelist(s.domain, s.policyId);
        // dropPacket means no reply and no log entry.
        if (wh.dropPacket) return;
        // The login redirect needs all of these: no user found, no user name, authentication on,
        // no bypass of any kind, and an IP that is allowed to log in.
        if (s.user == null && StringUtil.isEmpty(s.uname) && config.userAuthEnabled && !bypass && !wh.bypassAuth
                && AllowedIpList.getInstance().isLoginAllowed(s.cltIp)) {
            MessageUtil.sendRedirect(s);
            return;
        }

        // categories holds the domain's category bits. blockTypes comes from getBlockTypes and is
        // what check tests for reason 3. catidLine is the same set as a bit string for the log.
        BitSet categories = DictionaryReloader.getInstance().lookupTypes(s.domain, s.policyId);
        s.blockTypes = DictionaryReloader.getInstance().getBlockTypes(s.domain, s.policyId);
        s.catnameLine = DnsTypeRegistry.getInstance().toTypeNames(categories);
        s.catidLine = StringUtil.bitsToString(categories);

        // Only A queries with no category at all are queued for classification, and only when
        // blacklistType is 5; a slave passes the domain to the master instead.
        if (categories.isEmpty() && s.queryType == Type.A && config.blacklistType == 5) {
            if (config.isSlaveNode) UdpTalkie.getInstance().addClassifierQueue(s.domain);
            else PageClassifier.getInstance().add(s.domain);
        }

        if (wh.adminBlock) {
            // An admin block gives reason 1, or 15 when the whitelist entry has a keyword, and it
            // applies even when bypass is set.
            block(s, wh.keyword.isEmpty() ? 1 : 15);
            return;
        }
        // s.policy is never null here, because findUser always sets it. With logOnly, a non-zero
        // reason doesn't stop the request, which is then resolved as usual.
        int reasonId = (bypass || wh.bypassFilter || !s.policy.enableFilter) ? 0 : check(s, categories);
        if (reasonId > 0 && !s.policy.logOnly) {
            block(s, reasonId);
            return;
        }

        // Local zones are answered after every block rule, but before the cache and the upstream
        // resolvers.
        Zone zone = HostResolver.getInstance().findZone(s.request.getQuestion().getName());
        if (zone != null) {
            answerFromZone(s, zone);
            return;
        }

        // A cached answer goes through the same ResponseFilter as an upstream one and is logged,
        // but it is not stored again.
        Message cached = AnswerCache.getInstance().get(s);
        if (cached != null) {
            ResponseFilter.getInstance().filterResponse(s, cached);
            log(s);
            return;
        }

        // Resolvers are chosen in this order: LocalResolver, AdapResolver, ConditionalForwarder,
        // and otherwise the worker's NxResolver. The answer is delivered later to
        // Session.receiveMessage, not back to this method.
        Resolver r = LocalResolver.getInstance().getResolver(s.domain);
        if (r == null) r = AdapResolver.getInstance().findResolver(s.domain);
        if (r == null) r = ConditionalForwarder.getInstance().findResolver(s.domain);
        if (r != null) {
            // prepareForUdp removes an OPT record with a payload under 512 before this send; the
            // NxResolver path doesn't call it.
            s.prepareForUdp();
            r.sendAsync(s.request, s);
        } else {
            nxResolver.sendAsync(s);
        }
    }

    /**
     * The request as a DNS message, or the servlets' text form "HX|domain|token|uname|cltIp"
     * (ZX: the same, blocked answers as "/BLOCK"). An unreadable message gets FORMERR.
     */
    private boolean parse(Session s) {
        // Only the first three bytes are read for the prefix; a request shorter than that fails
        // the match and goes to the DNS parser.
        String text = new String(s.requestBytes, 0, Math.min(3, s.requestBytes.length), StandardCharsets.ISO_8859_1);
        if (text.equals("HX|") || text.equals("ZX|")) {
            // Limit -1 keeps empty fields, so 'HX|a.com|||' still has five parts: the token and
            // name are empty, and the socket IP is kept.
            String[] parts = new String(s.requestBytes, StandardCharsets.UTF_8).trim().split("\\|", -1);
            if (parts.length < 5) return false;
            // The servlet form always becomes an A query for parts[1].
            s.request = MessageUtil.newQuery(parts[1], Type.A);
            if (s.request == null) return false;
            s.token = parts[2];
            s.uname = parts[3];
            if (StringUtil.isNotEmpty(parts[4])) s.cltIp = parts[4];
            // directAnswer marks every servlet-form request; dropped is set only for ZX.
            s.directAnswer = true;
            s.dropped = text.equals("ZX|");
        } else {
            try {
                // Any parse failure is treated like a message without a question: it is answered
                // with FORMERR when possible.
                s.request = new Message(s.requestBytes);
            } catch (Exception e) {
                s.request = null;
            }
            if (s.request == null || s.request.getQuestion() == null) {
                // formErrorResponse may return null, and then nothing is sent.
                byte[] b = MessageUtil.formErrorResponse(s.requestBytes);
                if (b != null) MessageUtil.send(s, b);
                return false;
            }
        }
        Record q = s.request.getQuestion();
        s.domain = q.getName().toString(true).toLowerCase();
        s.queryType = q.getType();
        return true;
    }

    /**
     * The servlets of this server relay their clients' queries with a TXT record "KX,ip,uname,token"
     * (DoH), "PX,ip,uname,token" or "DX,ip,uname" (JSON lookup) in the additional section. It
     * names the real client and is taken out before the query goes upstream.
     */
    private void readClientMarker(Session s) {
        // Only queries from the configured local DNS host or a loopback address may name another
        // client. From any other source the marker is ignored and stays in the request.
        if (!s.cltIp.equals(config.getLocalDnsHost()) && !LibNet.isLoopback(s.cltIp)) return;

        for (Record r : s.request.getSectionArray(Section.ADDITIONAL)) {
            // Only a TXT record owned by the root name counts as a marker.
            if (!(r instanceof TXTRecord) || !r.getName().equals(org.xbill.DNS.Name.root)) continue;
            String text = String.join("", ((TXTRecord) r).getStrings());
            if (!text.startsWith("KX,") && !text.startsWith("PX,") && !text.startsWith("DX,")) continue;

            String[] parts = text.split(",", -1);
            if (parts.length > 1 && StringUtil.isNotEmpty(parts[1])) s.cltIp = parts[1];
            if (parts.length > 2) s.uname = parts[2];
            if (parts.length > 3) s.token = parts[3];
            s.request.removeRecord(r, Section.ADDITIONAL);
        }
    }

    /**
     * The user (by token, else by IP; a slave asks the master's sessions) and the policy that
     * applies; the default policy (1) when there is no user.
     */
    private void findUser(Session s) {
        DomainStore store = DomainStore.getInstance();
        // A non-empty token decides on its own: when it matches nobody, there is no IP lookup,
        // only the fallback to the name.
        UserRecord u = StringUtil.isNotEmpty(s.token) ? store.findUserByToken(s.token) : store.findUserByIp(s.cltIp);
        if (u == null && StringUtil.isNotEmpty(s.uname)) u = store.findUserByName(s.uname);
        // Only a slave asks the cluster session cache, by IP, and only when the local lookups
        // found nobody.
        if (u == null && config.isSlaveNode) {
            String name = ClusterSessionCache.getInstance().findUser(s.cltIp);
            if (StringUtil.isNotEmpty(name)) u = store.findUserByName(name);
        }
        s.user = u;
        // A found user's name replaces any relayed name.
        if (u != null) s.uname = u.username;

        Policy p = u == null ? null : u.appliedPolicy;
        // Policy 1 from the store is the default. If even that policy is missing, a new Policy
        // with id 1 is used, so s.policy is never null.
        if (p == null) p = store.getPolicyById(1);
        if (p == null) {
            p = new Policy();
            p.policyId = 1;
        }
        s.policy = p;
        s.policyId = p.policyId;
    }

    /**
     * The reason the policy blocks the request for, 0 when it doesn't.
     */
    private int check(Session s, BitSet categories) {
        Policy p = s.policy;
        String uname = s.getUname();

        // The order decides the reason when several rules match: blockAll 1, system rules 24,
        // blocked category 3, unclassified 4, block time 23, screen time 8, data cap 16. For
        // example, a 70-character domain under a maxDomainLength of 60 in a blocked category gets
        // 24, not 3.
        if (p.blockAll) return 1;
        if ((p.maxDomainLength > 0 && s.domain.length() > p.maxDomainLength)
                || (p.blockCovertChannel && AttackDomainDetector.getInstance().isAttackDomain(s.domain, s.queryType))
                || (p.aRecordOnly && s.queryType != Type.A && s.queryType != Type.AAAA)
                || (p.blockMailerWorm && s.queryType == Type.MX)) {
            return 24;
        }
        if (!s.blockTypes.isEmpty()) return 3;
        if (categories.isEmpty() && p.blockUnclassified) return 4;

        // The free-time flag is refreshed from the current HHmm (e.g. '1430') on each check that
        // reaches this step.
        p.updateFreeTimeFlag(DateUtil.formatNow("HHmm"));
        if (p.freeTimeActive) return 23;

        if (StringUtil.isNotEmpty(uname)) {
            // Screen time applies only to a named user and only to the quota categories, or to all
            // categories when quotaAll is set. The counter is incremented only for a request
            // within quota, so a blocked request uses none.
            if (p.quota > 0 && (p.quotaAll || categories.intersects(p.quotaCategories))) {
                if (!NodeStore.getInstance().isWithinQuota(uname, p.quota)) return 8;
                NodeStore.getInstance().incrementQuota(uname);
            }
            // The data cap is tested only when bandwidthLimit is positive, against NodeInfo's
            // record for the user name.
            if (p.bandwidthLimit > 0 && NodeInfo.getInstance().isOverQuota(uname)) return 16;
        }
        return 0;
    }

    /**
     * Answers from a zone of table zone_file as its authority: the records, or NXDOMAIN / no
     * data with the zone's SOA.
     */
    private void answerFromZone(Session s, Zone zone) {
        // The request message itself becomes the reply: records are added to it and QR is set, so
        // its ID and question carry over.
        Message m = s.request;
        Record q = m.getQuestion();
        SetResponse sr = zone.findRecords(q.getName(), q.getType());
        if (sr.isSuccessful()) {
            for (RRset set : sr.answers()) for (Record r : set.rrs()) m.addRecord(r, Section.ANSWER);
        } else if (sr.isCNAME()) {
            m.addRecord(sr.getCNAME(), Section.ANSWER);
        } else if (sr.isDelegation()) {
            // For a delegated name only the NS records go into authority, with an empty answer
            // section.
            for (Record r : sr.getNS().rrs()) m.addRecord(r, Section.AUTHORITY);
        } else {
            // Both NXDOMAIN and no data carry the zone's SOA, but only NXDOMAIN changes the rcode;
            // no data keeps the header's rcode.
            if (sr.isNXDOMAIN()) m.getHeader().setRcode(Rcode.NXDOMAIN);
            m.addRecord(zone.getSOA(), Section.AUTHORITY);
        }
        m.getHeader().setFlag(Flags.QR);
        s.authoritativeOverride = true;
        MessageUtil.sendMessage(s, m);
        log(s);
    }

    private void block(Session s, int reasonId) {
        // These fields are set before ErrorStore.add, which copies reasonText and the session's
        // user, policy, group and category into the record; a slave then forwards that record to
        // the master before the block answer goes out.
        s.blockFlag = true;
        s.reasonId = reasonId;
        s.reasonText = ReasonNames.getName(reasonId);

        ErrorRecord record = ErrorStore.getInstance().add(s);
        if (config.isSlaveNode) UdpTalkie.getInstance().addError(record);

        MessageUtil.sendBlocked(s, false);
        log(s);
    }
}
