/*
 * Looks up content categories for a domain by sending a DNS TXT query to a fixed host and turning
 * the first reply into a BitSet. The query name carries the domain, the license id and a checksum
 * that mixes in a key fetched from a license URL. The run loop must obtain that key before any
 * lookup can succeed; after that it rechecks the license every minute and fetches the key again
 * about once a day. reset must run first to set up the resolver and timeout that lookups use.
 */
package app.welvito;

import java.net.IDN;
import java.util.BitSet;

import admin.AppConfig;
import admin.License;
import app.file.LibNet;
import app.file.StringUtil;
import dns.resolver.ResolverFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.Type;

public class ZveloCategoryLookup extends Thread {
	
	private static ZveloCategoryLookup instance = null;
	private Logger logger = null;
	private AppConfig settings = null;
	private License license = null;
	private static final String host = "url.zvelo.com";
	private String diaKey = null;
	private Resolver resolver = null;
	public boolean bypassFlag = false;
    
	private ZveloCategoryLookup() {
		setName("ZveloDic");
		logger = LoggerFactory.getLogger(getClass());
		settings = AppConfig.getInstance();
		license = License.getInstance();
	}

	public static ZveloCategoryLookup getInstance() {
		if (instance == null) {
			instance = new ZveloCategoryLookup();
		}
		return instance;
	}
	
	public boolean hasKey() {
		return StringUtil.isNotEmpty(diaKey);
	}
	
	public void reset() {
		resolver = ResolverFactory.getInstance().getResolver();
		resolver.setTimeout(settings.dnsTimeout);
	}
	
	/**
	 * Reads each byte most significant bit first into a register that starts with its low 16 bits
	 * set. Higher bits build up but never feed back, because only bit 15 is tested, so one mask at
	 * the end is enough. The result is lowercase hex with no zero padding.
	 */
	private String crc16(String in) {
		int crc = 0;
		int polynomial = 4129;
		crc = crc ^ 65535;
		byte[] bytes = in.getBytes();
		for (byte b : bytes) {
			for (int i = 0; i < 8; i++) {
				boolean bit = ( (b >> ( 7 - i) & 1 ) == 1);
				boolean c15 = ( (crc >> 15 & 1 ) == 1);
				crc <<= 1;
				if ( (c15 ^ bit) ) {
					crc ^= polynomial;
				}
			}
		}
		crc &= 65535;
		return Integer.toHexString(crc);
	}

	public BitSet lookupCategory(String domain) {
		if (bypassFlag) {
			logger.error("ZDf, bypassFlag == true!");
			return null;
		}
		logger.debug("ZDf, domain = {}", domain);
		try {
			if (!StringUtil.isAscii(domain)) {
				domain = IDN.toASCII(domain);
			}
		} catch (Exception e) {
			logger.error("ZDf, {}, {}", domain, e.toString());
			return null;
		}
		if (diaKey == null) {
			logger.error("ZDf, No diaKey!");
			return null;
		}
		domain = domain.toLowerCase();
		String crc = crc16(String.format("%s%s%s", domain, diaKey, license.getLicenseId()).toLowerCase());
		// The checksum covers the domain, key and license id joined directly together. The query
		// itself carries only the domain, checksum and license id, not the key.
		String question = String.format("0.%s.%s.%s.%s", domain, crc, license.getLicenseId(), host);
		logger.debug("ZDf, question = {}", question);
		try {
			Lookup lookup = new Lookup(question, Type.TXT);
			lookup.setResolver(resolver);
			Record[] records = lookup.run();
			if (records != null && records.length > 0) {
		    	// Quotes are removed and everything from the first whitespace or backslash is cut,
		    	// so only the first token is kept. Underscores then become commas; for example,
		    	// "12_45" becomes 12,45.
		    	return StringUtil.toBitSet(records[0].rdataToString().replaceAll("\"|\\s.*$|\\\\.+$", "").replace('_', ','));
			}
			else {
				return null;
			}
		} catch (Exception e) {
			logger.error("ZDf, {}", e.toString());
			return null;
		}
	}

	private boolean fetchDiaKey() {
		if (!license.isValid()) {
			logger.error("ZDuDK, No Zvelo license!");
		}
		String key = LibNet.fetchUrl(license.getDiaKeyUrl(), 20);
		// A failed or empty fetch leaves any earlier key in place.
		if (StringUtil.isNotEmpty(key)) {
			diaKey = key;
			return true;
		}
		return false;
	}

	private void checkLicense() {
		if (!license.isValid()) {
			logger.error("ZDcL, No Zvelo license!");
			bypassFlag = true;
		}
		else {
			bypassFlag = false;
		}
	}
	
	@Override
	public void run() {
		while (!fetchDiaKey()) {
			logger.error("ZDr, No diaKey retrieved yet!");
			StringUtil.sleep(5000);
		}
		logger.info("ZDr, diaKey retrieved.");
		checkLicense();
		int i = 0;
		while (true) {
			if (i >= 1440) { // once a day
				i = 0;
				fetchDiaKey();
			}
			checkLicense();
			StringUtil.sleep(60000);
			i ++;
		}
	}
}
