/*
 * Tracks how many TLS handler threads exist and how many are serving a client, so the accept loop
 * can decide when to start a handler and an idle handler can decide when to exit; every method
 * locks the instance.
 */
package nxd.listener;

class DutyRoster {

	final TlsServer server;

	private int maxThreads = 0;
	private int maxIdle = 8;
	private int activeCount = 0;
	private int busyCount = 0;

	public DutyRoster(final TlsServer server, final int maxThreads, final int maxIdle) {

		this.server = server;
		this.activeCount = 0;
		this.busyCount = 0;
		this.maxThreads = maxThreads;
		this.maxIdle = maxIdle;		
	}

	public synchronized void incActive() {
		activeCount++;
	}

	public synchronized void incBusy() {
		busyCount++;
	}

	public synchronized void decActive() {
		activeCount--;
	}

	public synchronized void decBusy() {
		busyCount--;
	}

	/**
	 * Asks for another handler only when every active one is busy and the cap is not reached, e.g.
	 * maxThreads 4, active 3, busy 3 gives true, while active 4 gives false.
	 */
	public synchronized boolean needsMoreWorkers() {

		if (activeCount >= maxThreads)
			return false;

		if (busyCount >= activeCount)
			return true;

		return false;
	}

	public synchronized boolean hasTooManyIdle() {

		if ((activeCount - busyCount) > maxIdle)
			return true;

		return false;
	}

	public synchronized void printStats() {
		server.logger.info(
		                "TlsServer.DutyRoster.printStats, maxCnt = {}, maxIdleCnt = {}, activeCnt = {}, busyCnt = {}",					
		                maxThreads, maxIdle, activeCount, busyCount);		
	}
}
