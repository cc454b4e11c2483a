/*
 * Holds the logon and logoff domains for VXLogon and whether it is used.
 */
package nxd.data;

import app.file.StringUtil;

public class VxlogonData extends FirstData {
	public String logonDomain = ""; // Logon domain
	public String logoffDomain = ""; // Logoff domain
	public boolean useVxlogon = false; // Whether to use VXLogon
	 
	
	@Override
	public void sanitize(){
		this.logonDomain = StringUtil.truncate(this.logonDomain, 255);
		this.logoffDomain = StringUtil.truncate(this.logoffDomain, 255);
		
		// The flag is cleared only when both domains are empty, so a single domain keeps the
		// submitted value.
		if(StringUtil.isEmpty(this.logonDomain) && StringUtil.isEmpty(this.logoffDomain)){
			this.useVxlogon = false;
		}
	}
}
