package nxd.dic;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holder of the proxy/forwarding state of the request handlers. It keeps nothing of its own
 * yet, so a reset after the handlers restart only logs.
 */
public class ProxyManager {

	private static ProxyManager instance = null;
	private Logger logger = null;

	private ProxyManager() {
		logger = LoggerFactory.getLogger(getClass());
	}

	/**
	 * Synchronized so that threads calling at the same time still create only one instance.
	 */
	public static synchronized ProxyManager getInstance() {
		if (instance == null) {
			instance = new ProxyManager();
		}
		return instance;
	}

	public void reset() {
		// There is no state to clear; the log line only records that the reset happened.
		logger.info("PMr, Proxy manager reset.");
	}
}
