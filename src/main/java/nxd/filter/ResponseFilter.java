package nxd.filter;

import java.util.BitSet;
import java.util.List;

import admin.AppConfig;
import admin.ReportStats;
import app.welvito.DictionaryReloader;
import app.welvito.DnsTypeRegistry;
import app.file.StringUtil;
import log.async.LogWriter;
import dns.resolver.MessageUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.Message;

/**
 * Checks DNS responses for CNAME cloaking.
 */
public class ResponseFilter {

    /**
     * Built on the first getInstance call and shared by every later call.
     */
    private static ResponseFilter instance      = null;

    private Logger logger                       = null;
    private AppConfig config                    = null;
    /**
     * Bits set by the constructor from config.serviceType. Only overlaps between these bits and a
     * request's block types count in isBlocked.
     */
    private BitSet blockedTypes                 = null;

    private DictionaryReloader dictionary       = null;
    private LogWriter logWriter                 = null;
    private ReportStats reportStats             = null;
    private DnsTypeRegistry typeNameMapper      = null;
    private ErrorStore errorStore               = null;

    private static final int MAGIC_NUMBER       = 19038;

    private ResponseFilter() {
        logger = LoggerFactory.getLogger(getClass());
        config = AppConfig.getInstance();
        blockedTypes = new BitSet();
        dictionary = DictionaryReloader.getInstance();
        logWriter = LogWriter.getInstance();
        reportStats = ReportStats.getInstance();
        typeNameMapper = DnsTypeRegistry.getInstance();
        errorStore = ErrorStore.getInstance();

        // The bits checked for CNAME cloaking depend on the configured service type.
        switch (config.serviceType) {
            case 3:
                blockedTypes.set(5);
                blockedTypes.set(6);
                blockedTypes.set(49);
                break;
            case 4:
                blockedTypes.set(2);
                blockedTypes.set(24);
                blockedTypes.set(46);
                blockedTypes.set(62);
                break;
            case 8:
                blockedTypes.set(1);
                blockedTypes.set(39);
                break;
            // Any service type other than 3, 4 or 8 gets this set.
            default:
                blockedTypes.set(1);
                blockedTypes.set(20);
                blockedTypes.set(39);
                blockedTypes.set(41);
                blockedTypes.set(50);
                blockedTypes.set(54);
                blockedTypes.set(58);
                blockedTypes.set(59);
                break;
        }
    }

    /**
     * The bits are fixed when the instance is built, so a later change to config.serviceType has
     * no effect here.
     */
    public static ResponseFilter getInstance() {
        if (instance == null) {
            instance = new ResponseFilter();
        }
        return instance;
    }

    /**
     * Check if this request should be blocked or not.
     * While we're at it, fill out values for the blocked domain and its block types.
     */
    public boolean isBlocked(Session session, Message response) {
        // Returns true only when cloaking checks are on for the policy, the response has CNAME
        // targets, and no target shares a suffix with the queried domain. The request's own block
        // types must miss blockedTypes, and some target's block types must hit them. This mutates
        // session: blockTypes ends up holding the last target checked, even when the result is
        // false.
        List<String> cNameDomains;
        BitSet dnsTypes, proto;
        String names;

        if (session.policy.blockCNameCloaking) {
            cNameDomains = MessageUtil.getCnameDomains(response);

            // If CName domain is not found
            if (cNameDomains.isEmpty()) {
                return false;
            }
            else {
                for (String cnDomain : cNameDomains) {
                    // If this request is made for real CName domain -> Pass filter.
                    if (cnDomain.endsWith(session.domain) || session.domain.endsWith(cnDomain)) {
                        logger.debug("RespFilter.isBlocked, Internal redirection found, {} -> {}.",
                                session.domain, cnDomain);
                        return false;
                    }
                }
                logger.debug("RespFilter.isBlocked, cNameDomain = {}", StringUtil.join(cNameDomains, ","));
            }

            // Check if CNAME domain is blacklisted.

            // If original query type & dns types are blocked -> Pass filter.
            proto = (BitSet) session.blockTypes.clone();
            // and() changes the set in place, so it works on a clone to keep session.blockTypes
            // intact.
            proto.and(blockedTypes);

            // If the queried domain is already blocked for one of these types, this is not treated
            // as cloaking.
            if (!proto.isEmpty()) {
                return false;
            }

            // Check with each domain name found.
            for (String cnDomain : cNameDomains) {
                // Get blocked info for CNAME domain.
                session.blockTypes = dictionary.getBlockTypes(cnDomain, session.policyId);
                // Clone again so the full set stays in session.blockTypes for blockTypeNames
                // below, while names lists only the overlapping types.
                dnsTypes = (BitSet) session.blockTypes.clone();
                dnsTypes.and(blockedTypes);

                if (!dnsTypes.isEmpty()) {
                    names = typeNameMapper.toTypeNames(dnsTypes);

                    logger.info("RespFilter.isBlocked, CName cloaking found, {} -> {}, ({}).",
                            session.domain, cnDomain, names);
                    // e.g. "a.example.com" becomes "a.example.com->tracker.example.net".
                    session.domain += "->" + cnDomain;
                    session.catnameLine = typeNameMapper.toTypeNames(session.blockTypes);

                    //Values for logging
                    session.catidLine = StringUtil.bitsToString(session.blockTypes);
                    // Reason code for CNAME cloaking.
                    session.reasonId = 25;
                    session.reasonText = String.format("%s (%s, %s)",
                            ReasonNames.getName(session.reasonId),
                            cnDomain, names);

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * This method copies a request for CNAME cloaking domain.
     */
    private Session copyRequest(Session session) {
        // Returns null when policy or query is missing or the copy fails. Callers must check for
        // null.
        if (session.policy == null || session.request == null) {
            return null;
        }
        try {
            // Return a copy of the original request.
            return session.copy();
        }
        catch (CloneNotSupportedException ex) {
            logger.error("RespFilter.copyRequest, Clone failed for " + session.toString());
            return null;
        }
    }

    /**
     * Report blocked requests, and resend good requests.
     */
    public void filterResponse(Session session, Message response) {
        Session copiedRequest;

        // isBlocked rewrites domain, blockTypes and reason on its argument, so it runs on this
        // copy and session keeps its original values.
        copiedRequest = copyRequest(session);

        // The copy is marked blocked with or without noReport; noReport only skips the report.
        if (copiedRequest != null && isBlocked(copiedRequest, response)) {
            // Mark the copied request as blocked.
            copiedRequest.blockFlag = true;
            // If this copied request is blocked, report.
            if (!session.noReport) {
                logWriter.enqueueRecord(copiedRequest);
                reportStats.add(copiedRequest);
            }
        }

        // Resend a copy if the request is blocked and may be resent.
        if (copiedRequest != null && !session.noResend
                && (session.blockFlag || copiedRequest.blockFlag)
                && !session.resent) {

            // Only reached with a copy, resending allowed, either request blocked and not already
            // resent. Resent requests always take the else branch. The client gets the block answer
            // instead of the upstream response.
            MessageUtil.sendBlocked(session, false);
            copiedRequest = copyRequest(copiedRequest);
            // The copy's domain may carry "->cname" from isBlocked, so the original name is
            // restored before queuing.
            copiedRequest.domain = session.domain;
            errorStore.add(copiedRequest);
        }
        else {
            // Send original response back to client.
            MessageUtil.sendMessage(session, response);
        }
    }

}
