/*
 * Answers Komodia category queries synchronously on the caller's thread. Its own daemon thread,
 * once started, refreshes the license state into bypassFlag and rebuilds the resolver each minute.
 * lookupCategory returns null whenever it finds no categories, which DictionaryReloader treats as
 * none.
 */
package app.welvito;

import java.net.IDN;
import java.util.BitSet;

import admin.AppConfig;
import admin.License;
import app.file.StringUtil;
import dns.resolver.ResolverFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.Type;

/**
 * Looks up domain categories of the Komodia cloud service (blacklist type 4) with DNS TXT queries
 * for "domain.host" through the upstream resolver. The answer is the category ids joined by '_'.
 * The thread rebuilds the resolver and rechecks the license every minute.
 */
public class DnsResolver extends Thread {

	private static DnsResolver instance = null;
	private Logger logger = null;
	private AppConfig settings = null;
	private License license = null;
	private static final String host = "komodia.vendor.example";
	private Resolver resolver = null;
	/**
	 * False until run's first pass, so lookups made before the thread starts are not bypassed.
	 */
	public boolean bypassFlag = false;

	private DnsResolver() {
		setName("KomodiaDic");
		setDaemon(true);
		logger = LoggerFactory.getLogger(getClass());
		settings = AppConfig.getInstance();
		license = License.getInstance();
		initResolver();
	}

	public static synchronized DnsResolver getInstance() {
		if (instance == null) {
			instance = new DnsResolver();
		}
		return instance;
	}

	private void initResolver() {
		resolver = ResolverFactory.getInstance().getResolver();
		resolver.setTimeout(settings.dnsTimeout);
	}

	public BitSet lookupCategory(String domain) {
		if (bypassFlag) {
			logger.error("KDf, bypassFlag == true!");
			return null;
		}
		try {
			if (!StringUtil.isAscii(domain)) {
				// Internationalized names are queried in their punycode form.
				domain = IDN.toASCII(domain);
			}
			Lookup lookup = new Lookup(domain.toLowerCase() + "." + host, Type.TXT);
			lookup.setResolver(resolver);
			Record[] records = lookup.run();
			if (records != null && records.length > 0) {
				// Only the first TXT record counts. Quotes are removed, along with everything from
				// the first whitespace and any backslash with what follows it, and then '_'
				// becomes ','. A record text "12_41" with its quotes becomes 12,41 for
				// StringUtil.toBitSet.
				return StringUtil.toBitSet(records[0].rdataToString().replaceAll("\"|\\s.*$|\\\\.+$", "").replace('_', ','));
			}
			return null;
		} catch (Exception e) {
			logger.error("KDf, {}, {}", domain, e.toString());
			return null;
		}
	}

	@Override
	public void run() {
		while (true) {
			bypassFlag = !license.isValid();
			if (bypassFlag) {
				logger.error("KDr, No Komodia license!");
			}
			StringUtil.sleep(60000);
			// Rebuilt after each sleep, so a changed dnsTimeout takes effect within a minute.
			initResolver();
		}
	}
}
