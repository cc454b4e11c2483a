package app.welvito;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import admin.AppConfig;
import nxd.listener.NodeTalkie;
import app.file.StringUtil;
import app.file.DateUtil;
import app.policy.Policy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-user bandwidth and over-quota state, kept by a background thread that ticks once a second.
 */
public class NodeInfo extends Thread {
	private static NodeInfo instance = null;
	private Logger logger = null;
	private AppConfig settings = null;
	private NodeTalkie userSource = null;

	/**
	 * This is a concurrent map, so traffic threads can add entries while the loop iterates over
	 * it.
	 */
	private Map<String, UserActEntry> users = null;
	

	private NodeInfo() {
		this.setName("UserActDic");
		this.logger = LoggerFactory.getLogger(this.getClass());
		this.settings = AppConfig.getInstance();
		
		// userSource is set only on a slave node. Every call to it is guarded by isSlaveNode.
		if(this.settings.isSlaveNode) this.userSource = NodeTalkie.getInstance();
		this.users = new ConcurrentHashMap<String, UserActEntry>();

		logger.info("UADUAD, initiated.");
	}

	/**
	 * The first call creates the instance and starts its thread.
	 */
	public static NodeInfo getInstance(){
		if(instance == null){
			instance = new NodeInfo();
			instance.start();
		}
		return instance;
	}

	public UserActEntry getUser(String name){
		return this.users.get(name);
	}

	private Collection<UserActEntry> allUsers(){
		return this.users.values();
	}

	/**
	 * Clears the MB count and the flag. Leftover sub-MB bytes are kept.
	 */
	public void resetUser(String name){
		UserActEntry user = this.getUser(name);
		if(user == null) return;
		user.bandwidthMb = 0;
		user.overQuota = false;
	}

	private void resetAll(){
		for(UserActEntry user: this.allUsers()){
			user.bandwidthMb = 0;
			user.overQuota = false;
		}
	}

	
	// Get Active Names
	public String getActiveNames(){
		List<String> names = new ArrayList<String>();
		for(UserActEntry user: this.allUsers()){
			if(user.overQuota) names.add(user.name);
		}
		return StringUtil.join(names, " ").trim();
	}
	
	
	// Check Quotas
	private void checkQuotas(){
		DomainStore store = DomainStore.getInstance();
		
		for(UserActEntry user: this.allUsers()){
			if(user.bandwidthMb > 0){
				Policy policy = store.getPolicy(user.name);
				if(policy != null && policy.bandwidthLimit > 0 && user.bandwidthMb >= policy.bandwidthLimit){
					user.overQuota = true;
				}
			}
		}
	}
	

	// Set active users
	private void setActiveUsers(String names){
		// The input is trimmed before the call, so splitting on whitespace yields no empty leading
		// token.
		String[] userNames = names.split("\\s+");
		
		// Reset the "overQuota" flag
		for(UserActEntry user: this.allUsers()){
			user.overQuota = false;
		}

		// Set the "overQuota" flag again
		for(String name: userNames){
			UserActEntry user = this.getUser(name);
			if(user != null) user.overQuota = true;
			else {
				// Unknown names get an entry so the flag holds before the user has any traffic.
				user = new UserActEntry(this, name);
				user.overQuota = true;
				this.users.put(name, user);
			}
		}
	}
	
	
	// Load Active Users
	private void loadActiveUsers(){
		String line = this.userSource.queryServerInfo();
		// An empty reply leaves the current flags unchanged.
		if(!StringUtil.isEmpty(line)){
			setActiveUsers(line.trim());
		}
	}

	
	// Get Bandwidth consumed 
	public long getBandwidthConsumed(String name){
		UserActEntry user = this.getUser(name);
		if(user == null) return 0;
		return user.bandwidthMb;
	}
	

	// Add user entry
	public void addBytes(String name, long bytes) {
		UserActEntry user = this.getUser(name);
		if(user == null){
			user = new UserActEntry(this, name);
			this.users.put(name, user);
		}
		user.addBytes(bytes);
	}


	// Check if user is over quota
	public boolean isOverQuota(String name){
		UserActEntry user = this.getUser(name);
		if(user == null) return false;
		return user.overQuota;
	}


	// Run the main thread
	@Override
	public void run() {
		// intvl wraps at 60, and 30 divides 60, so the quota refresh runs every 30 ticks.
		int intvl = 0;
		int hourMarkHandled = 0;


		// Load over-quota users from the cluster at startup
		if(this.settings.quotaEnabled && this.settings.isSlaveNode){
			this.loadActiveUsers();
		}

		for(;;){
			StringUtil.sleep(1000);
			intvl++;

			// resetAll at midnight unless on a slave node
			if(DateUtil.today("mm").equals("00") && hourMarkHandled == 0){
				if(DateUtil.today("HH").equals("00") && !this.settings.isSlaveNode) this.resetAll();
				hourMarkHandled = 1;
			}
			if(!DateUtil.today("mm").equals("00")) hourMarkHandled = 0;

			// Refresh quota state every 30 seconds
			if(intvl % 30 == 0 && this.settings.quotaEnabled){
				// Retrieve active users info from cluster nodes
				if(this.settings.isSlaveNode) this.loadActiveUsers();
				// Check quotas on the master or stand alone
				else this.checkQuotas();
			}

			if(intvl >= 60) intvl = 0;
		}
	}
}
