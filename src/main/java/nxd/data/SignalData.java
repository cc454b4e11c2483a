/*
 * Holds one signal log row and renders its yyyyMMddHHmm time either as MM/dd HH:mm or through
 * DateFormats.
 */
package nxd.data;

import app.file.DateUtil;
import app.file.StringUtil;
import app.maintenance.DateFormats;

public class SignalData extends FirstData {
	public String ctime = "";
	public String user = "";
	public String cltIp = "";
	public String signal = "";
	
	// Getter
	public String getCtimeOld() {
		String ret = "";
		if(!StringUtil.isEmpty(this.ctime)) ret = DateUtil.convert("yyyyMMddHHmm", "MM/dd HH:mm", this.ctime);
		return ret;
	}
	public String getCtime() { return DateFormats.toAltMinuteString(this.ctime); }
}
