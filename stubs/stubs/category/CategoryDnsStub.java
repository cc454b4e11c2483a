/*
 * Stand-in for the remote category services of blacklist type 3 (Zvelo: TXT queries for
 * "0.<domain>.<crc>.<licenseId>.url.zvelo.com") and type 4 (Komodia: TXT queries for
 * "<domain>.komodia.vendor.example"). A small UDP DNS server on 127.0.0.1 that answers both from a
 * local data file of "domain ids" lines (ids comma separated, e.g. "casino.example 15,22"); any
 * other name gets NXDOMAIN. Set it as upstream_dns (127.0.0.1:<port>) in the cfg file.
 * Run: java stubs.category.CategoryDnsStub <port> <data file>
 */
package stubs.category;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.Type;

public class CategoryDnsStub extends Thread {

	private static final String ZVELO = ".url.zvelo.com";
	private static final String KOMODIA = ".komodia.vendor.example";

	private final DatagramSocket socket;
	private final Map<String, String> categories = new HashMap<>();

	public CategoryDnsStub(int port, String dataFile) throws Exception {
		for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
			String[] toks = line.trim().split("\\s+");
			if (toks.length == 2 && !toks[0].startsWith("#")) {
				categories.put(toks[0].toLowerCase(), toks[1].replace(',', '_'));
			}
		}
		socket = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"));
		setDaemon(true);
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	// The domain asked about, or null for a name of neither service.
	static String domainOf(String qname) {
		String name = qname.toLowerCase().replaceFirst("\\.$", "");
		if (name.endsWith(ZVELO) && name.startsWith("0.")) {
			// 0.<domain>.<crc>.<licenseId>.url.zvelo.com
			return name.substring(2, name.length() - ZVELO.length()).replaceFirst("(\\.[^.]+){2}$", "");
		}
		if (name.endsWith(KOMODIA)) {
			return name.substring(0, name.length() - KOMODIA.length());
		}
		return null;
	}

	@Override
	public void run() {
		byte[] buf = new byte[512];
		while (!socket.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				socket.receive(packet);
				Message query = new Message(java.util.Arrays.copyOf(packet.getData(), packet.getLength()));
				Record question = query.getQuestion();
				Message reply = new Message(query.getHeader().getID());
				reply.getHeader().setFlag(Flags.QR);
				reply.getHeader().setFlag(Flags.RA);
				reply.addRecord(question, Section.QUESTION);
				String domain = domainOf(question.getName().toString());
				String ids = domain == null ? null : categories.get(domain);
				if (ids != null && question.getType() == Type.TXT) {
					reply.addRecord(new TXTRecord(question.getName(), question.getDClass(), 60, ids), Section.ANSWER);
				} else if (ids == null) {
					reply.getHeader().setRcode(Rcode.NXDOMAIN);
				}
				byte[] out = reply.toWire();
				socket.send(new DatagramPacket(out, out.length, packet.getAddress(), packet.getPort()));
			} catch (Exception e) {
				if (!socket.isClosed()) System.err.println("CategoryDnsStub, " + e);
			}
		}
	}

	public void close() {
		socket.close();
	}

	public static void main(String[] args) throws Exception {
		CategoryDnsStub stub = new CategoryDnsStub(Integer.parseInt(args[0]), args[1]);
		System.out.println("CategoryDnsStub on 127.0.0.1:" + stub.getPort());
		stub.run();
	}
}
