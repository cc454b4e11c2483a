/*
 * Models a user account and how it is identified. sanitize normalizes input before storage, and
 * the getters build display text from the IP ranges, the groups, the identification method and the
 * stored yyyyMMddHHmm dates. Both lists start empty rather than null, so the line builders can
 * iterate them directly.
 */
package nxd.data;

import java.util.ArrayList;
import java.util.List;

import app.file.DateUtil;
import app.file.StringUtil;
import app.maintenance.DateFormats;

public class UserData extends FirstData {
	public int id = 0;
	public String name = "";
	public String description = "";
	public String passwd = "";
	public String token = "";
	public String expDate = "";
	public int policyId = 1;
	public int ftPolicyId = 0;
	public String policyName = "";
	public String ftPolicyName = "";
	public int ldapId = 0;
	public List<GroupData> groupList = new ArrayList<GroupData>();
	public List<UserIpData> ipList = new ArrayList<UserIpData>();
	
	public int grpId = 0;

	public boolean massFlag = false;
	public String ctime = "";

	
	@Override
	public void sanitize(){
		this.name = StringUtil.truncate(this.name, 64);
		this.description = StringUtil.truncate(this.description, 100);
		this.token = this.token.toUpperCase();

		// Convert and sanitize Expiration date
		this.expDate = DateFormats.toDbMinute(this.expDate); // Convert first
		// When checkDate returns 0 for the digits-only value, the expiry is cleared, and getType
		// then reads it as no expiry.
		this.expDate = this.expDate.replaceAll("\\D", ""); // Non-digits must be removed
		if(DateUtil.checkDate("yyyyMMddHHmm", this.expDate) == 0) this.expDate = "";
		
		// A policy id of 0 falls back to 1, the field's starting value.
		if(this.policyId == 0) this.policyId = 1;
	}
	
	public String getIpLine(){
		StringBuilder sb = new StringBuilder();
		int j = 0;
		
		for(UserIpData ip: this.ipList){
			// The post-increment puts ", " before every entry but the first, so two ranges give
			// "a, b".
			if(j++ > 0) sb.append(", ");
			sb.append(ip.asString());
		}
		return sb.toString();
	}

	
	public String getGroupLine(){
		if(this.groupList.isEmpty()){
			return "anon-grp"; // Using "anon-grp" as the default group name
		}
		
		StringBuilder sb = new StringBuilder();
		int j = 0;
		
		for(GroupData group: this.groupList){
			if(j++ > 0) sb.append(", ");
			sb.append(group.name);
		}
		return sb.toString();
	}
	

	// Identification type letters; "E" when expired
	public String getType(){
		// Letters add up in I, P, L order, so an IP-bound user with a password gives "IP".
		String ret = "";
		
		// Identification by IP address
		if(!this.ipList.isEmpty()) ret = "I";
		
		// Identification by ID and Passwd
		if(this.passwd.length() > 0) ret += "P";
		
		// Identification by LDAP
		if(this.ldapId > 0) ret += "L";
		
		// Expiration date
		if(this.expDate.length() > 0){
			String now = DateUtil.today("yyyyMMdd");
			// The 8-digit day is compared as text with the 12-digit expiry. An equal day prefix
			// sorts lower, so "E" replaces the letters only from the following day.
			if(now.compareTo(this.expDate) > 0) ret = "E";
		}
		
		return ret;
	}
	
	
	// Get Expire Date
	public String getExpDateOld() {
		String ret = "";
		if(!StringUtil.isEmpty(this.expDate)) ret = DateUtil.convert("yyyyMMddHHmm", "yyyy/MM/dd HH:mm", this.expDate);
		return ret;
	}
	public String getExpDate() { return DateFormats.toMinuteString(this.expDate); }

	// Get Creation Time
	public String getCtime() { return DateFormats.toMinuteString(this.ctime); }
}
