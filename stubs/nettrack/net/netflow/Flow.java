// Stand-in for nettrack.net.netflow.Flow (NetTrack NetFlow library, not served by any registry):
// one NetFlow v5 flow record as exported by a router.
package nettrack.net.netflow;

import java.net.InetAddress;

public class Flow {
	private final InetAddress router;
	private final long time;
	private final String srcAddr;
	private final String dstAddr;
	private final int srcPort;
	private final int dstPort;
	private final int protocol;
	private final long packets;
	private final long bytes;

	public Flow(InetAddress router, long time, String srcAddr, String dstAddr, int srcPort, int dstPort,
			int protocol, long packets, long bytes) {
		this.router = router;
		this.time = time;
		this.srcAddr = srcAddr;
		this.dstAddr = dstAddr;
		this.srcPort = srcPort;
		this.dstPort = dstPort;
		this.protocol = protocol;
		this.packets = packets;
		this.bytes = bytes;
	}

	/** The exporting router. */
	public InetAddress getRouter() { return router; }

	/** Export time of the datagram (unix_secs of the v5 header), in milliseconds. */
	public long getTime() { return time; }

	/** Source IPv4 address, dotted. */
	public String getSrcAddr() { return srcAddr; }

	/** Destination IPv4 address, dotted. */
	public String getDstAddr() { return dstAddr; }

	public int getSrcPort() { return srcPort; }

	public int getDstPort() { return dstPort; }

	/** IP protocol number (6 TCP, 17 UDP, 1 ICMP). */
	public int getProtocol() { return protocol; }

	public long getPackets() { return packets; }

	/** Layer-3 bytes of the flow (dOctets). */
	public long getBytes() { return bytes; }

	@Override
	public String toString() {
		return String.format("Flow{%s:%d -> %s:%d, prot=%d, pkts=%d, bytes=%d}", srcAddr, srcPort, dstAddr, dstPort,
				protocol, packets, bytes);
	}
}
