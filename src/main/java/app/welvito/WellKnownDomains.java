/*
 * Loads a ranked list of known domain names from a file when the single instance is created, using
 * each line's order as its rank starting from 1. It answers whether a name or one of its parents
 * is listed, and whether a name ranks within a given top count. addDomain appends names at the
 * next rank. dumpTopDomains rereads the same file on its own and writes out the first 5000 lines
 * for which CategoryLoader counts at least one category.
 */
package app.welvito;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import admin.Paths;
import app.file.FileUtil;
import app.file.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WellKnownDomains {

	private static WellKnownDomains instance = null;
	private Logger logger = null;
	private Map<String, Integer> domains = null; 
	private int nextRank = 1;
	
	private WellKnownDomains() {
		logger = LoggerFactory.getLogger(getClass());
		domains = new ConcurrentHashMap<>();
		loadDomains();
	}

	public static WellKnownDomains getInstance() {
		if (instance == null) {
			instance = new WellKnownDomains();
		}
		return instance;
	}

	public boolean isKnownDomain(String domain) {
		String parent = domain;
		int loopCnt = 0;
		// Drops the leftmost label on each pass, for at most 10 passes. A name without a dot is
		// never looked up, so a bare top-level entry never matches. Example: a.b.example.com
		// checks itself, then b.example.com, then example.com, and stops at com.
		while (parent.indexOf('.') > -1 && loopCnt++ < 10) {
			if (domains.containsKey(parent)) {
				return true;
			}
			parent = parent.replaceFirst("^[^\\.]+\\.", "");
		}
		return false;
	}

	public boolean isExactKnown(String domain) {
		return domains.containsKey(domain);
	}

	public boolean isTopRanked(String domain, int topN) {
		Integer rank = domains.get(domain);
		if (rank == null) {
			return false;
		}
		return rank <= topN;
	}

	/**
	 * Blank lines are skipped. A read failure is only logged, so a missing file leaves the map
	 * empty or partly filled.
	 */
	private void loadDomains() {
		logger.info("WDl, Loading wknown domains.");
	    FileReader fr = null;
	    BufferedReader br = null;
	    try {
        	fr = new FileReader(Paths.wellKnownFile);
            br = new BufferedReader(fr);
            String line = null;
            while((line = br.readLine()) != null) {
            	line = line.trim();
            	if (line.isEmpty() || line.startsWith("#")) continue;
            	// A domain listed twice keeps the rank of its later line.
            	domains.put(line, nextRank++);
            }
        } catch (Exception e) {
            logger.error("WDl, {}", e.toString());
        } finally {
            try { if (br != null) br.close(); if (fr != null) fr.close(); } catch (Exception ignore) {}
        }
	}
	
	public void addDomain(String domain) {
		// A leading *. is removed, so *.example.com is stored as example.com. Adding a name that
		// is already present gives it a new rank at the end.
		domain = domain.replaceFirst("^\\*\\.", "");
		domains.put(domain, nextRank++);
	}

	public int domainCount() {
		return domains.size();
	}
	
	public void dumpTopDomains() {
		CategoryLoader categoryLoader = CategoryLoader.getInstance();
		List<String> out = new ArrayList<>();
		logger.info("WknownDic.dump5000, Loading domains.");
	    FileReader fr = null;
	    BufferedReader br = null;
	    try {
        	fr = new FileReader(Paths.wellKnownFile);
            br = new BufferedReader(fr);
            String line = null;
            while((line = br.readLine()) != null) {
            	line = line.trim();
            	if (line.startsWith("#")) continue;
            	if (categoryLoader.countCategories(line.trim()) > 0) {
            		out.add(line);
            	}
            	if (out.size() >= 5000) {
            		break;
            	}
            }
        } catch (Exception e) {
            logger.error("WDl, {}", e.toString());
        } finally {
            try { if (br != null) br.close(); if (fr != null) fr.close(); } catch (Exception ignore) {}
        }
	    FileUtil.writeText(Paths.tmpDir + "/resxx5000.txt", StringUtil.join(out, "\n"));
	}
}
