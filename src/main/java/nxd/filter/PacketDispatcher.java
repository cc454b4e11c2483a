package nxd.filter;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * The request queue between the listeners (UdpServer, TlsServer) and the RequestWorkers.
 */
public class PacketDispatcher {

    private ArrayBlockingQueue<Session> requestQueue = null;

    public PacketDispatcher(int capacity) {
        // The capacity is fixed here. ArrayBlockingQueue rejects a capacity below 1.
        requestQueue = new ArrayBlockingQueue<>(capacity);
    }

    /**
     * Queues a UDP request; false when the queue is full.
     */
    public boolean add(DatagramSocket socket, DatagramPacket packet, byte[] data) {
        Session session = new Session();
        session.udpSocket = socket;
        session.remoteAddress = (InetSocketAddress) packet.getSocketAddress();
        // Copies only the received length, since the buffer can be longer than the datagram.
        session.requestBytes = Arrays.copyOf(data, packet.getLength());
        // offer() never blocks. When the queue is full the request is not queued and the caller
        // gets false.
        return requestQueue.offer(session);
    }

    /**
     * Queues a request read from a TLS connection; the answer goes back on the same socket.
     */
    public boolean dispatch(Socket socket, byte[] data) {
        Session session = new Session();
        session.tcpSocket = socket;
        session.remoteAddress = (InetSocketAddress) socket.getRemoteSocketAddress();
        // The array is stored as given, not copied, so the caller must not reuse it.
        session.requestBytes = data;
        return requestQueue.offer(session);
    }

    public Session take() throws InterruptedException {
        // Blocks the worker until a request is queued.
        return requestQueue.take();
    }

    public int size() {
        return requestQueue.size();
    }
}
