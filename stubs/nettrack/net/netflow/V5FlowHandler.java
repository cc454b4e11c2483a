// Stand-in for nettrack.net.netflow.V5FlowHandler (NetTrack NetFlow library, not served by any registry):
// decodes NetFlow v5 datagrams (24-byte header + 48-byte records) from one router and hands each
// record to the accountants.
package nettrack.net.netflow;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class V5FlowHandler {
	static final int HEADER_LEN = 24;
	static final int RECORD_LEN = 48;

	private final InetAddress router;
	private final int maxRecords;
	private final List<Accountant> accountants = new CopyOnWriteArrayList<>();

	/**
	 * @param router     only datagrams from this address are decoded
	 * @param maxRecords the most records taken from one datagram
	 */
	public V5FlowHandler(InetAddress router, int maxRecords) {
		this.router = router;
		this.maxRecords = maxRecords;
	}

	public void addAccountant(Accountant accountant) {
		accountants.add(accountant);
	}

	/** Called by the Collector for every datagram it receives. */
	void handle(InetAddress sender, byte[] data, int length) {
		if (!router.equals(sender) || length < HEADER_LEN) return;
		ByteBuffer buf = ByteBuffer.wrap(data, 0, length);
		if (buf.getShort(0) != 5) return;
		int count = Math.min(buf.getShort(2) & 0xffff, maxRecords);
		for (int i = 0; i < count; i++) {
			int p = HEADER_LEN + i * RECORD_LEN;
			if (p + RECORD_LEN > length) break;
			Flow flow = new Flow(ipv4(data, p), ipv4(data, p + 4), buf.getShort(p + 32) & 0xffff,
					buf.getShort(p + 34) & 0xffff, data[p + 38] & 0xff, buf.getInt(p + 20) & 0xffffffffL);
			for (Accountant a : accountants) a.account(flow);
		}
	}

	private static String ipv4(byte[] d, int p) {
		return (d[p] & 0xff) + "." + (d[p + 1] & 0xff) + "." + (d[p + 2] & 0xff) + "." + (d[p + 3] & 0xff);
	}
}
