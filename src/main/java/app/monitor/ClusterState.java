/*
 * Tracks whether the master node is reachable from one background thread, and pushes a single
 * master-down flag to NodeTalkie, UdpTalkie, DictionaryReloader and CategoryLoader. run polls
 * every five seconds and treats the master as up when the config database session is not broken or
 * a NodeTalkie ping succeeds. When the minute of the hour changes, it also sends a hello, ending
 * the process if the reply is malformed or the blacklist type differs, and then pings over UDP.
 * setMasterDown is also called from DoubleCheckTask and acts only when the state changes.
 */
package app.monitor;

import admin.AppConfig;
import admin.DbManager;
import app.welvito.CategoryLoader;
import app.welvito.DictionaryReloader;
import app.file.Database;
import app.file.DateUtil;
import app.file.StringUtil;
import app.maintenance.DateFormats;
import nxd.listener.NodeTalkie;
import nxd.listener.UdpTalkie;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterState extends Thread {
	//singleton
	private static ClusterState instance = null;
	private Logger log = null;
	private AppConfig config = null;
	private DbManager pool = null;
	private UdpTalkie udpPinger = null;
	/**
	 * Last state applied by setMasterDown, and the state run and DoubleCheckTask compare against.
	 */
	public boolean masterDown = false;
	/**
	 * Empty while the master is up; holds a minute-precision timestamp of when it went down.
	 */
	public String masterDownTime = "";
	private ClusterState() {
		setName("MasterCheck");
		log = LoggerFactory.getLogger(getClass());
		config = AppConfig.getInstance();
		pool = DbManager.getInstance();
		udpPinger = UdpTalkie.getInstance();
	}
	public static ClusterState getInstance() {
		if(instance == null) {
			instance = new ClusterState();
		}
		return instance;
	}
	private void sendHello() {
		NodeTalkie talkie = NodeTalkie.getInstance();
		String line = talkie.hello();
		// An empty reply skips the checks for this round.
		if(StringUtil.isEmpty(line)) {
			return;
		}
		// The reply is whitespace-separated: the master info first, then the blacklist type, so "x
		// 2" gives blacklistType 2.
		String[] arr = line.split("\\s+");
		if(arr.length < 2) {
			log.error("MasterCheck.sendHello, wrong format!");
			System.exit(-1);
		}
		String masterInfo = arr[0];
		int blacklistType = StringUtil.toInt(arr[1]);
		if(blacklistType != config.blacklistType) {
			log.error("MasterCheck.sendHello, Blacklist type is different from master node!");
			System.exit(-1);
		}
	}
	public void setMasterDown(boolean value) {
		// Only a real change goes past here, so the log lines and side effects fire once per
		// change, not on every five-second poll.
		if(!masterDown && value) {
			log.warn("MasterCheck.setMasterDown, Master node down!");
		} else if(masterDown && !value) {
			log.info("MasterCheck.setMasterDown, Master node connection restored!");
		} else {
			return;
		}
		masterDown = value;
		// The isEmpty check keeps the first down time if a value is already present.
		if(value && StringUtil.isEmpty(masterDownTime)) {
			masterDownTime = DateUtil.formatNow(DateFormats.getMinutePattern(false));
		}
		// While the master is down, the talkies are flagged and the reloaders are paused.
		NodeTalkie.getInstance().disabled = value;
		UdpTalkie.getInstance().masterDown = value;
		DictionaryReloader.getInstance().paused = value;
		CategoryLoader.getInstance().paused = value;
		if(value) {
			// The node connection is closed on the way down; nothing here reopens it on restore.
			NodeTalkie.getInstance().close();
		} else {  //恢复连接
			masterDownTime = "";
		}
	}
	private void pingUdp() {
		log.debug("MasterCheck.pingUdp, Trying to connect master node by UDP/{}.", config.nodePort);
		if(!udpPinger.ping()) {
			log.error("MasterCheck.pingUdp, Couldn't connect master node by UDP/{}!", config.nodePort);
		}
	}
	@Override
	public void run() {
		// Starts at 0, so the first pass sends a hello unless the current minute is 00.
		int lastMinute = 0;
		while(true) {
			StringUtil.sleep(1000*5);
			Database dbConfig = pool.getConfigSession();
			// Either signal is enough to count the master as up.
			if(!dbConfig.isBroken() || NodeTalkie.getInstance().ping()) {
				setMasterDown(false);
			} else {
				setMasterDown(true);
			}
			dbConfig.close();
			// With the five-second sleep, the hello and UDP ping run about once a minute, when
			// "mm" changes.
			int mm = StringUtil.toInt(DateUtil.formatNow("mm"));
			if(mm == lastMinute) {
				continue;
			}
			lastMinute = mm;
			sendHello();
			pingUdp();
		}
	}
}
