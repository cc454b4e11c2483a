/*
 * Describes a sub-administrator account: login, description and one flag per console area it may
 * manage.
 */
package nxd.data;

import app.file.StringUtil;

public class SubAdminData extends FirstData {
	public int id = 0;
	public String name = "";
	public String passwd = "";
	public String description = "";

	
	// Permissions
	public boolean permDns = false;
	public boolean permUser = false;
	public boolean permPolicy = false;
	public boolean permCategory = false;
	public boolean permClassifier = false;
	public boolean permWhitelist = false;
	public boolean permLogging = false;
	public boolean permReport= false;
	public boolean permDashboard= false;
	public boolean permSystem = false;

	
	@Override
	public void sanitize(){
		// Caps the name at 64 and the description at 100 characters; the password and flags pass
		// through untouched.
		name = StringUtil.truncate(name, 64);
		description = StringUtil.truncate(description, 100);
	}
}
