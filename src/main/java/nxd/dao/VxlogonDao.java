/*
 * Reads and updates the vxlogon settings: logon domain, logoff domain and an on/off flag. update
 * sanitizes the input, checks both domains with LibNet, writes them, and refreshes the "vxlogon"
 * cache only after the write succeeds.
 */
package nxd.dao;

import nxd.data.VxlogonData;
import app.file.Database;
import app.file.DbQuery;
import app.file.LibNet;

public class VxlogonDao extends FirstDao{
	/**
	 * The logon domain is checked first, so only the first invalid domain is logged.
	 */
	private boolean validateDomains(VxlogonData d) {
		if(!LibNet.isValidDomain(d.logonDomain)) {
			logger.error("NDcP, Invalid logon domain!");
			return false;
		}
		if(!LibNet.isValidDomain(d.logoffDomain)) {
			logger.error("NDcP, Invalid logoff domain!");
			return false;
		}
		return true;
	}
	
	public VxlogonData selectOne() {
		VxlogonData data = new VxlogonData();
		Database db = DaoUtil.getDbConfig();
		DbQuery rs = db.openQuery("select * from vxlogon");
		
		data.logonDomain = rs.getString("logon_domain");
		data.logoffDomain = rs.getString("logoff_domain");
		data.useVxlogon = rs.getBoolean("use_vxlogon");
		
		rs.close();
		db.close();
		return data;
	}
	
	public boolean update(VxlogonData d) {
		d.sanitize();
		if(!validateDomains(d)) {
			return false;
		}
		
		Database db = DaoUtil.getDbConfig();
		String sql;
		boolean r;

		// The statement has no where clause, so every row in vxlogon receives the new values.
		sql	= "update vxlogon set logon_domain = ?, logoff_domain = ?, use_vxlogon = ?";
		r = db.updateAndClose(sql, new Object[]{d.logonDomain, d.logoffDomain, d.useVxlogon});
		if(!r) {
			logger.error("DB error!");
			return false;
		}
		
		cacheRefresher.refresh("vxlogon");
		return true;
	}
}
