package dns.resolver;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Packet and connection counts of the DNS listeners (UDP, TLS, DoH).
 */
public class ConnectionCounter {

    private static ConnectionCounter instance = null;

    /**
     * Atomic, so listener threads count without a lock.
     */
    private final AtomicLong received = new AtomicLong();
    private final AtomicLong dropped = new AtomicLong();
    private final AtomicLong refused = new AtomicLong();
    private final AtomicLong connections = new AtomicLong();

    private ConnectionCounter() {
    }

    public static synchronized ConnectionCounter getInstance() {
        if (instance == null) {
            instance = new ConnectionCounter();
        }
        return instance;
    }

    public void countReceived() {
        received.incrementAndGet();
    }

    public void countDropped() {
        dropped.incrementAndGet();
    }

    public void increaseRefused() {
        refused.incrementAndGet();
    }

    /** A TLS connection was accepted. */
    public void increment() {
        connections.incrementAndGet();
    }

    /** A TLS connection was refused or has ended. */
    public void decrement() {
        // Pairs with increment; connections stays the number of open connections only if each
        // increment gets exactly one decrement.
        connections.decrementAndGet();
    }
}
