// Stand-in for nettrack.net.netflow.Flow (NetTrack NetFlow library, not served by any registry):
// one NetFlow v5 flow record as exported by a router.
package nettrack.net.netflow;

public class Flow {
	private final String srcAddr;
	private final String dstAddr;
	private final int srcPort;
	private final int dstPort;
	private final int protocol;
	private final long bytes;

	public Flow(String srcAddr, String dstAddr, int srcPort, int dstPort, int protocol, long bytes) {
		this.srcAddr = srcAddr;
		this.dstAddr = dstAddr;
		this.srcPort = srcPort;
		this.dstPort = dstPort;
		this.protocol = protocol;
		this.bytes = bytes;
	}

	/** Source IPv4 address, dotted. */
	public String getSrcAddr() { return srcAddr; }

	/** Destination IPv4 address, dotted. */
	public String getDstAddr() { return dstAddr; }

	public int getSrcPort() { return srcPort; }

	public int getDstPort() { return dstPort; }

	/** IP protocol number (6 TCP, 17 UDP, 1 ICMP). */
	public int getProtocol() { return protocol; }

	/** Layer-3 bytes of the flow (dOctets). */
	public long getBytes() { return bytes; }
}
