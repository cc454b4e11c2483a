/*
 * Maps client IP addresses to user names known by a master node without making the caller wait.
 * findUser answers from a positive cache that expires after 60 seconds, or from a negative cache,
 * and otherwise queues the address. The run loop, on its own thread, takes each queued address,
 * asks the master through UdpTalkie and fills one cache or the other, so the name only appears on
 * a later call. Each cache is emptied completely when it grows past its limit.
 */
package app.welvito;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

import app.file.DateUtil;
import app.file.StringUtil;
import nxd.listener.UdpTalkie;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterSessionCache extends Thread {
	
	private static ClusterSessionCache instance = null;
	private Logger logger = null;
	private Map<String, CachedUser> usersByIp = null;
	private final int ttlSeconds = 60;
	private final int maxUsers = 100000;
	private Map<String, String> notFoundIps = null;
	private final int maxNotFound = 10000;
	private ArrayBlockingQueue<String> pendingLookups = null; 
	private final int maxPending = 1000;
	private UdpTalkie masterClient = null;
	
	private ClusterSessionCache() {
		logger = LoggerFactory.getLogger(getClass());
		usersByIp = new ConcurrentHashMap<>(); 
		notFoundIps = new ConcurrentHashMap<>();
		pendingLookups = new ArrayBlockingQueue<>(maxPending);
		masterClient = UdpTalkie.getInstance();
	}

	public static ClusterSessionCache getInstance() {
		if (instance == null) {
			instance = new ClusterSessionCache();
		}
		return instance;
	}

	public void clearUsers() {
		usersByIp.clear();
	}

	public void clearNotFound() {
		notFoundIps.clear();
	}

	public String findUser(String ip) {
		logger.debug("ClusterSessionDic.findUser, Trying to find a user from master node, ip = {}.", ip);
		// Negative entries never expire: an address stays here until clearNotFound or an overflow
		// clear, so a user who logs in later is not seen until then.
		if (notFoundIps.containsKey(ip)) {
			logger.debug("ClusterSessionDic.findUser, It's in Not Found Map, ip = {}.", ip);
			return "";
		}
		CachedUser user = usersByIp.get(ip);
		// Cached users expire after ttlSeconds.
		if (user != null && ((DateUtil.nowSeconds() - user.timestamp) <= ttlSeconds)) { // Found and not expired
			logger.debug("ClusterSessionDic.findUser, Found it, " + user.toString());
			// Example: an entry with timestamp 100 is still used at 160 and queued again at 161.
			// Expired entries stay in the map until they are overwritten.
			return user.userName;
		}
		// If the queue is full, the whole backlog is dropped instead of blocking. Without this,
		// offer() would drop every new lookup while the queue is full.
		if (pendingLookups.size() >= maxPending) { // Avoid congestion when master node is down
			pendingLookups.clear();
		}
		pendingLookups.offer(ip); // Retrieve from master
		return "";
	}
	
	private void addUser(String ip, String username) {
		// The size test runs before the put, so the map can reach one more than maxUsers before
		// the next add empties it.
		if (usersByIp.size() > maxUsers) { // Keep the map bounded
			usersByIp.clear();
		}
		usersByIp.put(ip, new CachedUser(ip, username));
		logger.info("ClusterSessionDic.addUser, ip = {}, uname = {}.", ip, username);
	}

	private void addNotFound(String ip) {
		if (notFoundIps.size() > maxNotFound) { // Keep the map bounded
			notFoundIps.clear();
		}
		notFoundIps.put(ip, "");
		logger.debug("ClusterSessionDic.addNotFound, ip = {}.", ip);
	}

	@Override
	public void run() {
		String ip = "";
		while (true) {
			try {
				ip = pendingLookups.take();
				String user = masterClient.findUser(ip);
				// An empty reply and the /NOTFOUND marker both count as no user.
				if (StringUtil.isNotEmpty(user) && !user.equals("/NOTFOUND")) {
					addUser(ip, user);
				}
				else {
					addNotFound(ip);
				}
			} catch(Exception e) {
				logger.error("ClusterSessionDic.run, {}", e.toString());
			}
		}
	}
}
