// Stand-in for nettrack.net.netflow.Collector (NetTrack NetFlow library, not served by any registry):
// a UDP receiver that passes each datagram to its flow handlers.
package nettrack.net.netflow;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Collector extends Thread {
	private final DatagramSocket socket;
	private final List<V5FlowHandler> handlers = new CopyOnWriteArrayList<>();

	public Collector(int port) throws java.net.SocketException {
		super("NetflowCollector");
		setDaemon(true);
		socket = new DatagramSocket(port);
	}

	public void addFlowHandler(V5FlowHandler handler) {
		handlers.add(handler);
	}

	@Override
	public void run() {
		byte[] buf = new byte[65535];
		while (!socket.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				socket.receive(packet);
				for (V5FlowHandler h : handlers) h.handle(packet.getAddress(), packet.getData(), packet.getLength());
			} catch (Exception e) {
				if (!socket.isClosed()) System.err.println("Collector.run, " + e);
			}
		}
	}
}
