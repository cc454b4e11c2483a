/*
 * Carries one logged request row and turns its raw fields into display text: a Y/N block flag, a
 * reason name, the first group and category, a type code and the minute timestamp.
 */
package nxd.data;

import app.file.DateUtil;
import app.file.StringUtil;
import app.maintenance.DateFormats;
import nxd.filter.ReasonNames;

public class RequestData extends FirstData {
	public String ctime = "";
	public int blockFlag = 0;
	public int reasonId = 0;
	public String domain = "";
	public String cltIp = "";
	public String user = "";
	public String grp = "";
	public String policy = "";
	public String category = "";
	public int cnt = 0;
	public int type = 0;
	public String firstGrp = "";
	public String firstCategory = "";
	
	public String detail = "";

	
	// Getter
	public String getBlockYn() { return ((this.blockFlag == 1) ? "Y" : "N"); }
	public String getReason() {
		// Reason 122 shows the row's own detail text instead of a name from ReasonNames.
		if(this.reasonId == 122) return this.detail;
		else return ReasonNames.getName(this.reasonId);
	}
	/**
	 * Keeps the text before the first comma, so "sales,dev" gives "sales"; a value without a comma
	 * comes back whole.
	 */
	public String getFirstGrp() { return this.grp.replaceFirst(",.*$", ""); }
	public String getFirstCategory() { return this.category.replaceFirst(",.*$", ""); }
	public String getTypeCode() { return StringUtil.typeCode(this.type); }
	public String getCtimeOld() {
		String ret = "";
		if(!StringUtil.isEmpty(this.ctime)) ret = DateUtil.convert("yyyyMMddHHmm", "MM/dd HH:mm", this.ctime);
		return ret;
	}
	public String getCtime() { return DateFormats.toAltMinuteString(this.ctime); }
}
