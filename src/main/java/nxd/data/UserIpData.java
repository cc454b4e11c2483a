/*
 * Stores one IP or IP range bound to a user. asString prints "start ~ end" when an end address is
 * set and otherwise prints only the start.
 */
package nxd.data;

import app.file.StringUtil;

public class UserIpData extends FirstData {
	public int id = 0;
	public int userId = 0;
	
	public String startIp = "";
	public String endIp = "";

	
	@Override
	public void sanitize(){
		this.startIp = StringUtil.truncate(this.startIp, 255);
	}
	
	public String asString(){
		StringBuilder sb = new StringBuilder();
		sb.append(this.startIp);

		if(!StringUtil.isEmpty(this.endIp) && !StringUtil.isEmpty(this.endIp)){
			sb.append(" ~ ");
			sb.append(endIp);
		}

		return sb.toString();
	}
}
