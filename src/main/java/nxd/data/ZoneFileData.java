/*
 * Holds a custom zone for a domain, plus flags that skip auth, filtering or logging for it.
 */
package nxd.data;

import app.file.StringUtil;

public class ZoneFileData extends FirstData {	
	public int id = 0;
	public String domain = "";
	public String zone = "";
	public boolean bypassAuth = false;
	public boolean bypassFilter = false;
	public boolean bypassLog = false;
	public String description = "";
	
	// Getter
	public String getFlagLine(){
		String ret = "";
		if(this.bypassAuth) ret += ", bypass_auth";
		if(this.bypassFilter) ret += ", bypass_filter";
		if(this.bypassLog) ret += ", bypass_log";
		// Each set flag adds ", name" and the leading separator is dropped, so auth plus log gives
		// "bypass_auth, bypass_log" and no flags gives "".
		return ret.replaceFirst("^, ", "");
	}
	
	@Override
	public void sanitize(){
		this.domain = StringUtil.truncate(this.domain, 255).toLowerCase();
		// "example.com." becomes "example.com", while a single label such as "localhost" is then
		// cleared.
		this.domain = this.domain.replaceAll("\\.+$", "");
		if(this.domain.indexOf('.') == -1) this.domain = ""; // At least one dot is required
		
		this.zone = StringUtil.truncate(this.zone, 20000);
		this.description = StringUtil.truncate(this.description, 100);
	}
}
