/*
 * Answers DNS wire messages locally without any upstream server. It reads the request body, parses
 * it as a query, and replies with a message built by MessageUtil.buildAnswerOnMessage using a
 * fixed address and the number 60. POST delegates to GET, so both methods read the body, and both
 * print the request headers through WebLib first. Parse failures return 400.
 */
package nxd.www;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dns.resolver.MessageUtil;

import org.xbill.DNS.Message;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.WireParseException;

public class DohTest extends HttpServlet {
    // A DNS wire message carries a 16-bit length, so it never exceeds this size.
    private static final int MAX_DNS_MESSAGE_SIZE = 65535;

    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
        System.out.println("doGet");

        WebLib.printRequestHeader(req);

        try {
            byte[] data = readRequestBody(req);
            Message qstMsg = new Message(data);
            // Every parsed query receives an answer built from the same fixed address and value,
            // whatever name it asks for.
            byte[] ans = MessageUtil.buildAnswerOnMessage(qstMsg, "192.168.0.77", 60).toWire();
            resp.setContentType("application/dns-message");
            resp.setContentLength(ans.length);
            resp.getOutputStream().write(ans);
        }
        catch (TextParseException | WireParseException ex) {
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }
    }

    public void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
        System.out.println("doPost");
        doGet(req, resp);
    }

    private byte[] readRequestBody(final HttpServletRequest req) throws IOException {
        // getContentLength returns -1 when the length is unknown; an empty array is then returned,
        // which Message cannot parse as a header, so the response is 400.
        int sz = req.getContentLength();
        if (sz < 0)
            return new byte[0];
        // Caps the buffer, for example at 65535 bytes for a Content-Length of 70000; if the stream
        // ends early, the remaining bytes stay zero.
        byte[] dst = new byte[Math.min(sz, MAX_DNS_MESSAGE_SIZE)];
        req.getInputStream().readNBytes(dst, 0, dst.length);
        return dst;
    }    
}
