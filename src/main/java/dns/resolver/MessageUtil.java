/*
 * Turns resolver results and local decisions into DNS replies and writes them back to the client
 * over the session's TCP connection or UDP socket. Most send helpers fill in the session's own
 * request message in place (answer records, rcode, QR flag) and pass it to sendMessage, which
 * adjusts flags, optional records and TTLs before encoding and handing the bytes to send. Blocked
 * answers are encoded and sent directly instead, so only their own flag and OPT handling applies.
 * The class also holds helpers that inspect TTLs, answer addresses and CNAME targets, and that
 * convert records to text, CSV and JSON and back from CSV. Configuration comes from three
 * singletons fetched once when the class loads.
 */
package dns.resolver;

import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import admin.AppConfig;
import nxd.filter.Session;
import app.file.LibNet;
import app.file.StringUtil;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.CNAMERecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Header;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.Type;

public class MessageUtil {
    private static AppConfig config = null;
    private static BlockDomainResolver addressProvider = null;
    private static DnsSetup settings = null;

    static {
        // The singletons are captured once here, so every later call reads the same instances.
        config = AppConfig.getInstance();
        addressProvider = BlockDomainResolver.getInstance();
        settings = DnsSetup.getInstance();
    }

    /**
     * The header belongs to the incoming request and still carries its section counts. Clearing
     * all four sections also resets those counts, so the encoded reply only declares records that
     * are actually present. Only SERVFAIL puts the question back, and the caller must pass a
     * non-null question in that case. The rcode and QR flag are set on the header after it is
     * attached, which still works because the message encodes that same header object.
     */
    public static byte[] buildWireResponse(Header header, int rcode, Record question) {
        Message m = new Message();
        m.setHeader(header);
        for (int i = Section.QUESTION; i <= Section.ADDITIONAL; i++) {
            m.removeAllRecords(i);
        }

        if (rcode == Rcode.SERVFAIL) {
            m.addRecord(question, Section.QUESTION);
        }
        header.setRcode(rcode);
        header.setFlag(Flags.QR);
        return m.toWire();
    }

    /**
     * Builds a FORMERR response from the header of the request.
     */
    public static byte[] formErrorResponse(byte[] requestBytes) {
        Header header = null;

        try {
            // Only the fixed-size header is parsed from the raw bytes. A request too short for a
            // header throws, and the method then returns null.
            header = new Header(requestBytes);

            // if the flag `RD` is set then set the flag `RA`.
            if (header.getFlag(Flags.RD)) {
                header.setFlag(Flags.RA);
            }

        } catch (Exception e) {
            return null;
        }
        return buildWireResponse(header, Rcode.FORMERR, null);
    }

    /**
     * Sends a byte array as a response to client.
     *
     */
    public static void send(final Session session, byte[] b) {
        // DNS over TCP prefixes each message with its length as a two-byte big-endian value, which
        // writeShort produces. Write errors on either path end the send without a retry.
        if (session.tcpSocket != null) {
            // Workers answer the queries of one connection in parallel; one frame at a time.
            synchronized (session.tcpSocket) {
                try {
                    DataOutputStream out = new DataOutputStream(session.tcpSocket.getOutputStream());
                    out.writeShort(b.length);
                    out.write(b);
                } catch (Exception e) {
                }
            }

        } else {
            DatagramPacket out = new DatagramPacket(//
                b, b.length, session.remoteAddress.getAddress(), session.remoteAddress.getPort());

            try {
                session.udpSocket.send(out);
            } catch (Exception e) {
                System.out.println("MUsB, " + e.toString());
            }
        }
    }

    private static void removeOptRecords(Message m) {
        // The loop runs over an array copy of the section, so removing records from the message
        // does not disturb it. Only OPT records whose text form contains "payload" are dropped.
        Record[] ra = m.getSectionArray(Section.ADDITIONAL);
        for (Record rr : ra) {
            if (rr.getType() == Type.OPT && rr.toString().contains("payload"))
                m.removeRecord(rr, Section.ADDITIONAL);
        }
    }

    /**
     * Send a message as a response to client.
     *
     */
    public static void sendMessage(final Session session, Message m) {
        byte[] b = null;

        // In direct-answer mode the client gets plain text instead of a DNS message: the first A
        // address of m, or a fixed address string when there is none.
        if (session.directAnswer) {

            String s = getAnswerIp(m);
            if (StringUtil.isEmpty(s))
                b = "127.100.100.101".getBytes();
            else
                b = s.getBytes();

        } else {

            // A null message means no reply could be built, so a FORMERR reply is made from the
            // raw request bytes.
            if (m == null)
                b = MessageUtil.formErrorResponse(session.requestBytes);
            else {
                // if the flag `RD` is true in response then set the flag `RA` true.
                Header header = m.getHeader();
                if (header.getFlag(Flags.RD)) {
                    header.setFlag(Flags.RA);
                }

                // This runs after the RA step, so an authoritative override clears RA even when
                // the request had RD set.
                if (session.authoritativeOverride) {
                    header.unsetFlag(Flags.RA);
                    header.setFlag(Flags.AA);
                }

                if (config.removeOptPayload) {
                    removeOptRecords(m);
                }

                // NXDOMAIN replies keep their authority and additional sections, so negative
                // answers are not stripped.
                if (settings.minimalResponses && m.getRcode() != Rcode.NXDOMAIN) {
                    m.removeAllRecords(Section.AUTHORITY);
                    m.removeAllRecords(Section.ADDITIONAL);
                }

                // The floor is applied before the per-session ceiling, so the ceiling wins when
                // the two conflict. Example: minCacheTtl 60, max TTL 30 and an A record at 10 end
                // up at 30 (raised to 60, then lowered to 30).
                if (settings.minCacheTtl > 0) {
                    setMinTtl(m, settings.minCacheTtl);
                }

                if (session.getMaxTtl() > 0)
                    setMaxTtl(m, session.getMaxTtl());

                b = m.toWire();
            }
        }

        send(session, b);
    }

    /**
     * Unlike setMaxTtl, this caps every answer record regardless of type. Example: with ttl 300, a
     * record at 3600 becomes 300 and one at 120 keeps 120. A record that cannot be rebuilt is
     * logged and kept unchanged.
     */
    public static void limitTtl(Message m, int ttl) {
        Record[] rra = m.getSectionArray(Section.ANSWER);
        for (int i = 0; i < rra.length; i++) {
            Record rr = rra[i];
            try {
                if (rr.getTTL() > ttl) {
                    rra[i] = withTtl(rr, ttl);
                }
            } catch (Exception e) {
                System.out.println("MUmT, " + e.toString());
            }
        }
        replaceAnswers(m, rra);
    }

    /**
     * dnsjava keeps a record's TTL to itself, so a record with another TTL is built from the
     * same name, type, class and data.
     */
    private static Record withTtl(Record r, long ttl) {
        return Record.newRecord(r.getName(), r.getType(), r.getDClass(), ttl, r.rdataToWireCanonical());
    }

    /**
     * The answer section is emptied and refilled in array order, so the rebuilt records take their
     * original positions.
     */
    private static void replaceAnswers(Message m, Record[] ra) {
        m.removeAllRecords(Section.ANSWER);
        for (Record r : ra) {
            m.addRecord(r, Section.ANSWER);
        }
    }

    /**
     * This changes session.request in place and returns that same object. It adds an A record
     * whose text answerData is parsed against the question name, plus a TXT record with TTL 0. Any
     * parse failure, such as answerData that is not an IPv4 address, returns null, and records
     * already added stay in the request.
     */
    public static Message buildAnswerRecord(final Session session, String answerData, int ttl) {
        Message m = session.request;
        try {
            Record question = m.getQuestion();
            Record a = Record.fromString(question.getName(), Type.A, DClass.IN, ttl, answerData, question.getName());
            TXTRecord txtRecord = new TXTRecord(question.getName(), DClass.IN, 0, "data..");
            m.addRecord(a, Section.ANSWER);
            m.addRecord(txtRecord, Section.ANSWER);
            m.getHeader().setRcode(Rcode.NOERROR);
            m.getHeader().setFlag(Flags.QR);
            m.getHeader().setFlag(Flags.AA);
            return m;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * The answer is added to session.request, so calling this twice on one session leaves two TXT
     * answers. The AA flag is set here but not by the A and AAAA builders.
     */
    public static Message buildTxtAnswer(final Session session, String answerData) {
        Message m = session.request;
        try {
            Record question = m.getQuestion();
            TXTRecord txtRecord = new TXTRecord(question.getName(), DClass.IN, 0, answerData);
            m.addRecord(txtRecord, Section.ANSWER);
            m.getHeader().setRcode(Rcode.NOERROR);
            m.getHeader().setFlag(Flags.QR);
            m.getHeader().setFlag(Flags.AA);
            return m;
        } catch (Exception e) {
        }
        return null;
    }

    public static void sendTxtAnswer(final Session session, String answerData) {
        Message m = buildTxtAnswer(session, answerData);
        if (m != null)
            sendMessage(session, m);
    }

    /**
     * The ip text is parsed as an AAAA record, so IPv6 notation is required. Callers pass IPv4
     * addresses in the "::ffff:" mapped form. A parse failure is logged and returns null.
     */
    public static Message buildAaaaAnswer(final Session session, String ip, int ttl) {
        Message m = session.request;
        try {
            Record question = m.getQuestion();
            Record aaaa = Record.fromString(question.getName(), Type.AAAA, DClass.IN, ttl, ip, question.getName());
            m.addRecord(aaaa, Section.ANSWER);
            m.getHeader().setRcode(Rcode.NOERROR);
            m.getHeader().setFlag(Flags.QR);
            return m;
        } catch (Exception e) {
            System.out.println("MUgRMI, " + e.toString());
        }
        return null;
    }

    /**
     * The reply is session.request with one more A record added. A failure, such as text that is
     * not an IPv4 address, returns null without logging.
     */
    public static Message buildAAnswer(final Session session, String ip, int ttl) {
        Message m = session.request;
        try {
            Record question = m.getQuestion();

            Record a = Record.fromString(question.getName(), Type.A, DClass.IN, ttl, ip, question.getName());
            m.addRecord(a, Section.ANSWER);
            m.getHeader().setRcode(Rcode.NOERROR);
            m.getHeader().setFlag(Flags.QR);
            return m;

        } catch (Exception e) {
        }

        return null;
    }

    /**
     * This works like buildAAnswer but on any message, and it prints the stack trace on failure.
     */
    public static Message buildAnswerOnMessage(Message m, String answerData, int ttl) {
        try {
            Record question = m.getQuestion();
            Record a = Record.fromString(question.getName(), Type.A, DClass.IN, ttl, answerData, question.getName());
            m.addRecord(a, Section.ANSWER);
            m.getHeader().setRcode(Rcode.NOERROR);
            m.getHeader().setFlag(Flags.QR);
            return m;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void sendNxdomain(final Session session) {

        // A dropped session gets the literal text "/DROP" instead of a DNS message.
        if (session.dropped) {
            send(session, "/DROP".getBytes());
            return;
        }

        // The request itself becomes the reply, with its question kept, and it goes through
        // sendMessage so the flag and TTL adjustments apply.
        Message m = session.request;
        try {
            m.getHeader().setRcode(Rcode.NXDOMAIN);
            m.getHeader().setFlag(Flags.QR);
            sendMessage(session, m);
        } catch (Exception e) {
        }
    }

    /**
     * Like sendNxdomain, but with no check for a dropped session.
     */
    public static void sendRefused(final Session session) {
        Message m = session.request;
        try {
            m.getHeader().setRcode(Rcode.REFUSED);
            m.getHeader().setFlag(Flags.QR);
            sendMessage(session, m);
        } catch (Exception e) {
        }
    }

    /**
     * An address counts as public only when zero-IP blocking is off and it is neither private nor
     * in 127.x. The client's IP is passed in here.
     */
    private static boolean isPublicAddress(String ip) {
        return (!config.zeroIpBlocking
                && !LibNet.isPrivateIp(ip)
                && !ip.startsWith("127."));
    }

    /**
     * Sends an ip address or a special string as a response to a client.
     * The ip and the string are used to block the domain.
     */
    public static void sendBlocked(final Session session, boolean usePrivateIp) {

        String responseIp = addressProvider.selectDns();

        if (isPublicAddress(session.cltIp)
            && StringUtil.isNotEmpty(config.publicBlockIp))
            responseIp = config.publicBlockIp;
        if (!usePrivateIp && config.zeroIpBlocking)
            responseIp = "0.0.0.0";

        // The dropped and direct-answer exits come before the local-response override, so those
        // clients never receive the local address.
        if (session.dropped) {
            send(session, "/BLOCK".getBytes());
            return;
        }

        if (session.directAnswer) {
            send(session, responseIp.getBytes());
            return;
        }

        if (session.localResponse)
            responseIp = "127.100.100.3";

        Message m = null;
        // AAAA queries get the chosen IPv4 address as an IPv4-mapped IPv6 address. Both answers
        // use the configured block TTL.
        if (session.queryType == Type.AAAA)
            m = buildAaaaAnswer(session, "::ffff:" + responseIp, settings.blockCacheTtl);
        else
            m = buildAAnswer(session, responseIp, settings.blockCacheTtl);

        if (m != null) {
            Header h = m.getHeader();
            if (h.getFlag(Flags.RD))
                h.setFlag(Flags.RA);
            // The reply is encoded and sent directly rather than through sendMessage. The RA and
            // OPT handling that sendMessage would do is therefore repeated here, AD is cleared,
            // and the minimal-response and TTL adjustments are not applied.
            h.unsetFlag(Flags.AD);

            if (config.removeOptPayload) {
                removeOptRecords(m);
            }

            send(session, m.toWire());
        }
    }

    public static void sendPlaceholder(Session session) {

        // The answer is a fixed address with TTL 0.
        Message m = buildAAnswer(session, "4.6.9.3", 0);
        if (m != null)
            sendMessage(session, m);
    }

    /**
     * Sends an ip address as a response to a system for redirection.
     */
    public static void sendRedirect(Session session) {
        // The selected address is used only for AAAA queries. A queries get redirectIp or the
        // provider's primary DNS address.
        String responseIp = addressProvider.selectDns();

        if (isPublicAddress(session.cltIp)
                && StringUtil.isNotEmpty(config.publicBlockIp))
            responseIp = config.publicBlockIp;

        Message m = null;

        if (session.queryType == Type.AAAA) {
            m = buildAaaaAnswer(session, "::ffff:" + responseIp, 0);
            if (m != null)
                sendMessage(session, m);
            return;
        }
        if (config.useRedirectIp)
            m = buildAAnswer(session, config.redirectIp, 0);
        else
            m = buildAAnswer(session, addressProvider.getPrimaryDns(), 0);
        if (m != null)
            sendMessage(session, m);
    }

    /**
     * In direct-answer mode s is sent as raw text. Otherwise it must be an IPv4 address for an A
     * answer with TTL 0, or nothing is sent.
     */
    public static void sendAnswer(final Session session, String s) {
        if (session.directAnswer)
            send(session, s.getBytes());
        else {
            Message m = buildAAnswer(session, s, 0);
            if (m != null)
                sendMessage(session, m);
        }
    }

    public static void sendWithHostRecord(final Session session, String hostname) {
        // Earlier answers are cleared first, so the reply holds only the fixed A record plus the
        // one added below.
        session.request.removeAllRecords(Section.ANSWER);
        Message m = MessageUtil.buildAAnswer(session, "127.100.100.102", 0);
        try {
            // The trailing dot makes the name absolute. Resolving hostname goes through the JVM's
            // own name lookup. If that lookup or the name fails, the reply is sent with only the
            // fixed record.
            Name n = new Name(session.domain + ".");
            ARecord a = new ARecord(n, DClass.IN, 0, InetAddress.getByName(hostname));
            m.addRecord(a, Section.ANSWER);
        } catch (Exception e) {
        }

        if (m != null)
            sendMessage(session, m);
    }

    public static void sendAnswerWithTtl(final Session session, String s, int ttl) {
        Message m = buildAAnswer(session, s, ttl);
        if (m != null)
            sendMessage(session, m);
    }

    /**
     * This returns the TTL of the first A record in array order, or 0 when the array is null or
     * has no A record.
     */
    public static int getFirstARecordTtl(Record[] ra) {
        if (ra == null) {
            return 0;
        }
        for (Record rr : ra) {
            if (rr.getType() == Type.A) {
                return (int) rr.getTTL();
            }
        }
        return 0;
    }

    /**
     * The starting value is the first record's TTL whatever its type, and later records count only
     * if they are A or CNAME. Example: [TXT 10, A 300, CNAME 60] gives 10, while [A 300, CNAME 60]
     * gives 60.
     */
    public static int getMinTtl(Record[] ra) {

        if (ra == null || ra.length == 0)
            return 0;

        int minTtl = (int) ra[0].getTTL();

        for (int i = 1; i < ra.length; i++) {
            if (ra[i].getType() != Type.A && ra[i].getType() != Type.CNAME)
                continue;
            int ttl = (int) ra[i].getTTL();
            if (ttl < minTtl)
                minTtl = ttl;
        }
        return minTtl;
    }

    /**
     * Only A, CNAME and AAAA answers below the floor are raised, and other types keep their TTL.
     * Example: with minTtl 60, an A record at 5 becomes 60 and an MX record at 5 stays 5.
     */
    public static void setMinTtl(Message m, int minTtl) {
        Record[] ra = m.getSectionArray(Section.ANSWER);

        for (int i = 0; i < ra.length; i++) {
            Record r = ra[i];
            try {
                if ((r.getType() == Type.A || r.getType() == Type.CNAME || r.getType() == Type.AAAA) && r.getTTL() < minTtl)
                    ra[i] = withTtl(r, minTtl);
            } catch (Exception e) {
                System.out.println("MsgUtil.setMinTtl, " + e.toString());
            }
        }
        replaceAnswers(m, ra);
    }

    /**
     * This is the mirror of setMinTtl: only A, CNAME and AAAA answers above maxTtl are lowered to
     * it.
     */
    public static void setMaxTtl(Message m, int maxTtl) {
        Record[] ra = m.getSectionArray(Section.ANSWER);

        for (int i = 0; i < ra.length; i++) {
            Record r = ra[i];
            try {
                if ((r.getType() == Type.A ||
                        r.getType() == Type.CNAME ||
                        r.getType() == Type.AAAA) && r.getTTL() > maxTtl)
                    ra[i] = withTtl(r, maxTtl);
            } catch (Exception e) {
                System.out.println("MsgUtil.setMaxTtl, " + e.toString());
            }
        }
        replaceAnswers(m, ra);
    }

    /**
     * This returns the address text of the first A answer, and null when the message is null, has
     * no answers or has no A record.
     */
    public static String getAnswerIp(Message m) {

        if (m == null)
            return null;

        try {
            Record[] ra = m.getSectionArray(Section.ANSWER);
            if (ra == null || ra.length == 0)
                return null;

            for (Record r : ra) {
                if (r.getType() == Type.A) {
                    ARecord ar = (ARecord) r;
                    return ar.getAddress().getHostAddress();
                }
            }

        } catch (Exception e) {
            System.out.println("MsgUtil.getAnswerIp, " + e.toString());
        }
        return null;
    }

    public static List<String> getCnameDomains(Message m) {

        List<String> ls = new ArrayList<String>();
        if (m == null)
            return ls;

        try {

            Record[] ra = m.getSectionArray(Section.ANSWER);
            if (ra == null || ra.length == 0)
                return ls;

            for (Record r : ra) {
                if (r.getType() == Type.CNAME) {
                    CNAMERecord cr = (CNAMERecord) r;
                    String s = cr.getTarget().toString();
                    if (StringUtil.isNotEmpty(s))
                        ls.add(s.replaceFirst("\\.$", ""));
                }
            }
        } catch (Exception e) {
            System.out.println("MsgUtil.getCNameDomainList, " + e.toString());
        }
        return ls;
    }

    /**
     * A dot is appended so the hostname is absolute. An invalid name is logged and returns null.
     */
    public static Message newQuery(String hostname, int type) {
        Record rr = null;
        try {
            rr = Record.newRecord(new Name(hostname + '.'), type, DClass.IN);
            return Message.newQuery(rr);
        } catch (Exception e) {
            System.out.println("MUnQ, " + e.toString());
        }
        return null;
    }

    /**
     * Only the answer section counts here, and a null message or a failure gives false.
     */
    public static boolean hasAnswers(Message m) {
        if (m == null)
            return false;

        try {
            Record[] ra = m.getSectionArray(Section.ANSWER);
            if (ra == null || ra.length <= 0)
                return false;

            return true;

        } catch (Exception e) {
            System.out.println("MUhA, " + e.toString());
        }
        return false;
    }

    /*
     * If a message has any of answer, authority, and additional records,
     * it returns true, otherwise false.
     */
    public static boolean hasAnyRecords(Message m) {
        if (m == null)
            return false;

        try {
            Record[] ara = m.getSectionArray(Section.ANSWER);
            Record[] nra = m.getSectionArray(Section.AUTHORITY);
            Record[] xra = m.getSectionArray(Section.ADDITIONAL);
            if (ara != null && ara.length > 0)
                return true;
            if (nra != null && nra.length > 0)
                return true;
            if (xra != null && xra.length > 0)
                return true;
            return false;

        } catch (Exception e) {
            System.out.println("MUhR, " + e.toString());
        }
        return false;
    }

    /**
     * This is true as soon as one A record is found in the answer section, and false for null, for
     * no answers, or on error.
     */
    public static boolean hasARecord(Message m) {
        if (m == null)
            return false;
        try {
            Record[] ra = m.getSectionArray(Section.ANSWER);
            if (ra == null)
                return false;
            for (Record rr : ra) {
                if (rr.getType() == Type.A)
                    return true;
            }
        } catch (Exception e) {
            System.out.println("MUhAR, " + e.toString());
        }
        return false;
    }

    /**
     * Each record gets a leading newline, and the final trim removes the first one, so lines are
     * newline-separated with tab-separated fields: name, TTL, type name and rdata.
     */
    public static String recordsToText(Record[] ra) {

        if (ra == null || ra.length == 0)
            return "";

        StringBuilder builder = new StringBuilder();
        for (Record r : ra) {
            builder.append("\n");
            builder.append(r.getName().toString());
            builder.append("\t");
            builder.append(r.getTTL());
            builder.append("\t");
            builder.append(StringUtil.typeToString(r.getType()));
            builder.append("\t");
            builder.append(r.rdataToString());
        }
        return builder.toString().trim();
    }

    /**
     * The output is one line per record as name, numeric type, TTL and rdata, which is the column
     * order parseRecords reads back.
     */
    public static String recordsToCsv(Record[] ra) {

        if (ra == null || ra.length == 0)
            return "";

        StringBuilder s = new StringBuilder();
        for (Record r : ra) {
            s.append("\n");
            s.append(r.getName().toString());
            s.append(",");
            s.append(r.getType());
            s.append(",");
            s.append(r.getTTL());
            s.append(",");
            s.append(r.rdataToString());
        }
        return s.toString().trim();
    }

    /**
     * Blank lines are skipped. A line that fails to parse, for example one with fewer than four
     * columns, is logged and left out, so the result can hold fewer records than there are lines.
     * All records are class IN, and relative names in the data resolve against the root.
     */
    public static Record[] parseRecords(String csvEntries) {

        List<Record> aList = new ArrayList<Record>();

        String lines[] = csvEntries.split("\\n");

        for (String s : lines) {
            s = s.trim();
            if (StringUtil.isEmpty(s))
                continue;
            String columns[] = s.split(",");
            Record r = null;
            try {
                Name name = new Name(columns[0]);
                int type = StringUtil.toInt(columns[1]);
                int ttl = StringUtil.toInt(columns[2]);
                String value = columns[3];

                if (type == Type.OPT)  // OPT records are skipped.
                    continue;

                r = Record.fromString(name, type, DClass.IN, ttl, value, Name.root);
                aList.add(r);
            } catch (Exception e) {
                System.out.printf("MsgUtil.stringToRecordArray, line = %s, err = %s\n.", s, e.toString());
            }
        }

        return aList.toArray(new Record[0]);
    }

    /**
     * Status holds the numeric rcode, and each header flag becomes a boolean. Empty sections are
     * left out entirely rather than written as empty arrays.
     */
    public static JSONObject toJson(Message m) {
        JSONObject obj = new JSONObject();
        obj.put("Status", m.getHeader().getRcode());
        obj.put("TC", m.getHeader().getFlag(Flags.TC));
        obj.put("RD", m.getHeader().getFlag(Flags.RD));
        obj.put("RA", m.getHeader().getFlag(Flags.RA));
        obj.put("AD", m.getHeader().getFlag(Flags.AD));
        obj.put("CD", m.getHeader().getFlag(Flags.CD));

        Record[] rra = m.getSectionArray(Section.QUESTION);
        if (rra != null && rra.length > 0) {
            JSONArray records = new JSONArray();
            // Only the first question is written, and without TTL or data.
            records.add(recordToJson(rra[0], true));
            obj.put("Question", records);
        }

        rra = m.getSectionArray(Section.ANSWER);
        if (rra != null && rra.length > 0) {
            JSONArray records = new JSONArray();
            for (Record r : rra) {
                records.add(recordToJson(r));
            }
            obj.put("Answer", records);
        }

        rra = m.getSectionArray(Section.AUTHORITY);
        if (rra != null && rra.length > 0) {
            JSONArray records = new JSONArray();
            for (Record r : rra) {
                records.add(recordToJson(r));
            }
            obj.put("Authority", records);
        }

        rra = m.getSectionArray(Section.ADDITIONAL);
        if (rra != null && rra.length > 0) {
            JSONArray records = new JSONArray();
            for (Record r : rra) {
                records.add(recordToJson(r));
            }
            obj.put("Additional", records);
        }
        return obj;
    }

    public static JSONObject recordToJson(Record r) {
        return recordToJson(r, false);
    }

    /**
     * The type is written as its numeric code. The questionOnly flag leaves out TTL and data,
     * which question entries do not have.
     */
    public static JSONObject recordToJson(Record r, boolean questionOnly) {
        JSONObject obj = new JSONObject();
        obj.put("name", r.getName().toString());
        obj.put("type", r.getType());
        if (!questionOnly) {
            obj.put("TTL", r.getTTL());
            obj.put("data", r.rdataToString());
        }
        return obj;
    }
}
