/*
 * Pairs a domain with an IP; sanitize caps both and lowercases them.
 */
package nxd.data;

import app.file.StringUtil;

public class ZoneTransferData extends FirstData {
	public int id = 0;
	public String domain = "";
	public String ip = "";

	@Override
	public void sanitize(){
		domain = StringUtil.truncate(domain, 255).toLowerCase();
		ip = StringUtil.truncate(ip, 15).toLowerCase();
	}
}
