/*
 * Keeps IPv4 address sets for DNS allow, DNS block and bypass-all checks, each held as a pair of
 * range maps. The add methods write into staging maps, and reload moves the staging contents into
 * the live maps that the is-methods read, then empties the staging maps. Before that swap, reload
 * rereads the allow and block files through the add methods, so entries added since the last
 * reload are published together with the file contents. Every method except getInstance and
 * toString is synchronized on the shared instance, so a check never sees a live map while it is
 * being replaced.
 */
package app.welvito;

import admin.Paths;
import app.file.FileUtil;
import app.file.LibNet;
import app.maintenance.CidrRange;
import app.maintenance.IpRangeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccessControl {
	
	private static AccessControl instance = null;
	private Logger logger = null;
	/**
	 * Live maps read by the is-methods; each one is replaced as a whole on every reload.
	 */
	private IpRangeMap dnsAllowedRanges = null;
	private IpRangeMap dnsBlockedRanges = null;
	private IpRangeMap bypassAllRanges = null;
	/**
	 * Staging maps filled by the add methods; their entries have no effect until reload copies
	 * them into the live maps and clears them.
	 */
	private IpRangeMap dnsAllowedIps = null;
	private IpRangeMap dnsBlockedIps = null;
	private IpRangeMap bypassAllIps = null;

	private AccessControl() {
		logger = LoggerFactory.getLogger(getClass());
		dnsAllowedRanges = new IpRangeMap();
		dnsBlockedRanges = new IpRangeMap();
		bypassAllRanges = new IpRangeMap();
	    dnsAllowedIps = new IpRangeMap();
	    dnsBlockedIps = new IpRangeMap();
		bypassAllIps = new IpRangeMap();
	}

	public static AccessControl getInstance() {
		if (instance == null) {
			instance = new AccessControl();
		}
		return instance;
	}
	
	/**
	 * The files must be parsed into staging before each live map is cleared and refilled, or the
	 * live maps would be rebuilt without the file entries. Bypass-all entries come only from
	 * addBypassAll calls made before this reload, since no file is read for them.
	 */
	public synchronized void reload() {
		loadFromFiles();
		dnsAllowedRanges.clear();
		dnsAllowedRanges.putAll(dnsAllowedIps);
		dnsAllowedIps.clear();
		dnsBlockedRanges.clear();
		dnsBlockedRanges.putAll(dnsBlockedIps);
		dnsBlockedIps.clear();
		bypassAllRanges.clear();
		bypassAllRanges.putAll(bypassAllIps);
		bypassAllIps.clear();
	}
	
	private void loadFromFiles() {
		String[] temp = FileUtil.readLines(Paths.dnsAllowIpFile);
		for (String line : temp) {
			addDnsAllowed(line);
		}

		temp = FileUtil.readLines(Paths.dnsBlockIpFile);
		for (String line : temp) {
			addDnsBlocked(line);
		}
	}

	/**
	 * Takes one entry as a CIDR block, a start-end range or a single address. Input matching none
	 * of these forms is dropped without a log line, and a null argument throws
	 * NullPointerException from contains.
	 */
	public synchronized void addDnsAllowed(String ip) {
		if (ip.contains("/")) { // CIDR
			try {
				CidrRange cidr = new CidrRange(ip);
				dnsAllowedIps.putRange(cidr.getFirstAddress(), cidr.getLastAddress());
			} catch(Exception e) {
				logger.error("AccessControl.addDnsAllowed, Invalid CIDR = {}, {}", ip, e.toString());
			}
		}
		if (ip.contains("-")) { // IP range
			String[] temp = ip.split("-");
			if (temp.length == 2) {
				String startIp = temp[0];
				String endIp = temp[1];
				if (LibNet.isIpv4(startIp) && LibNet.isIpv4(endIp)) {
					dnsAllowedIps.putRange(startIp, endIp);
				}
			}
			else {
				logger.error("AccessControl.addDnsAllowed, Invalid IP range = {}", ip);
			}
		}
		if (LibNet.isIpv4(ip)) { // Single IP
			dnsAllowedIps.putRange(ip, ip);
		}
	}
	
	public synchronized void addDnsBlocked(String ip) {
		if (ip.contains("/")) { // CIDR
			try {
				CidrRange cidr = new CidrRange(ip);
				dnsBlockedIps.putRange(cidr.getFirstAddress(), cidr.getLastAddress());
			} catch(Exception e) {
				logger.error("AccessControl.addDnsBlocked, Invalid CIDR = {}, {}", ip, e.toString());
			}
		}
		if (ip.contains("-")) { // IP range
			String[] temp = ip.split("-");
			if (temp.length == 2) {
				String startIp = temp[0];
				String endIp = temp[1];
				if (LibNet.isIpv4(startIp) && LibNet.isIpv4(endIp)) {
					dnsBlockedIps.putRange(startIp, endIp);
				}
			}
			else {
				logger.error("AccessControl.addDnsBlocked, Invalid IP = {}", ip);
			}
		}
		if (LibNet.isIpv4(ip)) { // Single IP
			dnsBlockedIps.putRange(ip, ip);
		}
	}

	public synchronized void addBypassAll(String ip) {
		if (ip.contains("/")) { // CIDR
			try {
				CidrRange cidr = new CidrRange(ip);
				bypassAllIps.putRange(cidr.getFirstAddress(), cidr.getLastAddress());
			} catch(Exception e) {
				logger.error("AccessControl.addBypassAll, Invalid CIDR = {}, {}", ip, e.toString());
			}
		}
		if (ip.contains("-")) { // IP range
			String[] temp = ip.split("-");
			if (temp.length == 2) {
				String startIp = temp[0];
				String endIp = temp[1];
				if (LibNet.isIpv4(startIp) && LibNet.isIpv4(endIp)) {
					bypassAllIps.putRange(startIp, endIp);
				}
			}
			else {
				logger.error("AccessControl.addBypassAll, Invalid IP = {}", ip);
			}
		}
		if (LibNet.isIpv4(ip)) { // Single IP
			bypassAllIps.putRange(ip, ip);
		}
	}

	public synchronized boolean isDnsAllowed(String ip) {
		// An empty allow set means no restriction, so every address passes until an entry is
		// loaded. The blocked and bypass checks instead answer false when their sets are empty.
		if (dnsAllowedRanges.isEmpty()) {
			return true;
		}
		Object foundIn = dnsAllowedRanges.getValue(ip);
		if (foundIn == null) {
			return false;
		}
		else {
			logger.debug("AccessControl.isDnsAllowed, IP found in {}.", foundIn);
			return true;
		}
	}

	public synchronized boolean isDnsBlocked(String ip) {
		Object foundIn = dnsBlockedRanges.getValue(ip);
		if (foundIn == null) {
			return false;
		}
		else {
			logger.debug("AccessControl.isDnsBlocked, IP found in {}.", foundIn);
			return true;
		}
	}

	public synchronized boolean isBypassAll(String ip) {
		Object foundIn = bypassAllRanges.getValue(ip);
		if (foundIn == null) {
			return false;
		}
		else {
			logger.debug("AccessControl.isBypassAll, IP found in {}.", foundIn);
			return true;
		}
	}
	
	public synchronized void dump() {
		System.out.println(this);
	}

	@Override
	public String toString() {
		// Reports only the sizes of the live maps; the staging maps are left out.
		return "AccessControl{" +
				"dnsAllowedRangeMap.size()=" + dnsAllowedRanges.getSize() +
				", dnsBlockedRangeMap.size()=" + dnsBlockedRanges.getSize() +
				", bypassAllRangeMap.size()=" + bypassAllRanges.getSize() + 
				'}';
	}
}
