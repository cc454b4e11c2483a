/*
 * Describes a whitelist entry that applies to a user, a group or everyone. Its lifetime is ctime
 * plus ttl hours, counted in seconds.
 */
package nxd.data;

import app.file.DateUtil;
import app.file.StringUtil;
import app.maintenance.DateFormats;

public class WhitelistTempData extends FirstData {
	public int id = 0;
	public String domain = "";
	public String description = "";
	public String uname = "";
	public int type = 0;
	public int ctime = 0;
	public int ttl = 0;

	public static final int TYPE_USER = 1;
	public static final int TYPE_GROUP = 2;
	public static final int TYPE_GLOBAL = 100;
	
	
	@Override
	public void sanitize(){
		this.domain = StringUtil.truncate(this.domain, 255).toLowerCase();
		this.description = StringUtil.truncate(this.description, 100);
		// ttl is in hours and is held to 0 through 720; 0 means the entry never expires.
		this.ttl = StringUtil.clamp(this.ttl, 0, 720);
	}
	
	public String getExpireTime(){
		if(this.ctime == 0 || this.ttl == 0) return "Permanent"; // Means permanent
		else {
			int ts_start = this.ctime;
			// For ttl 24, the end is ctime plus 86,400 seconds, shown to the minute.
			int ts_end = ts_start + (this.ttl * 3600);
			return DateFormats.toMinuteString(DateUtil.format("yyyyMMddHHmm", DateUtil.formatTime(ts_end)));
		}
	}
	
	public boolean isExpired(){
		boolean yn = false;
		if(this.ttl > 0){
			long ts = this.ctime + (this.ttl * 3600);
			long now = DateUtil.now();
			if(ts < now) yn = true;
		}
		return yn;
	}
}
