/*
 * Thread that logs the elapsed seconds through the cleaner's logger every 60 seconds. Its loop has
 * no exit of its own.
 */
package app.maintenance;

import app.file.DateUtil;
import app.file.StringUtil;

class ProgressLogger extends Thread {
	
	final LogTableCleaner logTableCleaner;
	
	private ProgressLogger(LogTableCleaner cleaner) {
		logTableCleaner = cleaner;
	}

	@Override
	public void run() {
		int startTime = DateUtil.nowSeconds();
		while (true) {
			StringUtil.sleep(60000);
			logTableCleaner.log.info("Still working on it. We have spent {} seconds.", (DateUtil.nowSeconds() - startTime));
		}
	}
}
