/*
 * Probes the master's node port over TCP every five seconds with a two-second timeout. It marks
 * the master down in ClusterState on every third consecutive failure, so failures 3, 6 and 9 each
 * call setMasterDown(true). It never reports recovery.
 */
package app.monitor;

import admin.AppConfig;
import app.file.LibNet;
import app.file.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//二次探测线程
public class DoubleCheckTask extends Thread {
	private Logger log = null;
	private AppConfig config = null;
	private ClusterState masterCheck = null;
	public DoubleCheckTask() {
		setName("DoubleCheck");
		log = LoggerFactory.getLogger(getClass());
		config = AppConfig.getInstance();
		masterCheck = ClusterState.getInstance();
	}
	@Override
	public void run() {
		int errCount = 0;
		while(true) {
			StringUtil.sleep(1000*5);
			if(!LibNet.isPortOpen(config.masterIp, config.nodePort, 2000)) {
				errCount += 1;
				if(errCount % 3 == 0) {
					log.info("DoubleCheck.run, Master node down detected by TCP/{} test, connErrCnt = {}.", config.nodePort, errCount);
					masterCheck.setMasterDown(true);
				}
				continue;
			}
			errCount = 0;
		}
	}
}
