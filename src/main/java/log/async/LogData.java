/*
 * Represents one DNS query log record, built either from a live filter session or by parsing a
 * pipe-separated text line. Both constructors fill the raw fields and then call buildLogLine.
 * buildLogLine caps the text fields, forms the keyword that LogBatch merges repeats on and, when
 * statistics are on, maps each text field to a numeric id through the settings' id tables.
 */
package log.async;

import app.file.StringUtil;
import nxd.filter.Session;

class LogData {

    final StatsSettings settings;
    public String keyword = "";
    public String domain = "";
    public String uname = "";
    public String cltIp = "";
    public String policyName = "";
    public String catnameLine = "";
    public String grpLine = "";
    public boolean blockFlag = false;
    public int domainId = 0;
    public int cltIpId = 0;
    public int userId = 0;
    public int reasonId = 0;
    public int policyId = 0;
    public int categoryId = 0;
    public int grpId = 0;
    /**
     * cnt starts at 1 and grows only when a batch merges later records with the same keyword into
     * this one.
     */
    public int cnt = 1;
    public int type = 0;
    public boolean responseFlag = false;
    public String catidLine = "";
    public int firstCatid = 0;
    public String detail = "";
    public int detailId = 0;

    public LogData(StatsSettings statsSettings, Session session) {
        this.settings = statsSettings;
        this.blockFlag = session.blockFlag;
        this.domain = session.domain;
        this.cltIp = session.cltIp;
        this.uname = session.getUname();
        // A session without a policy yields an empty policy name.
        this.policyName = session.policy == null ? "" : StringUtil.nullToEmpty(session.policy.policyName);
        this.catnameLine = session.catnameLine;
        this.grpLine = session.getGrpLine();
        this.reasonId = session.reasonId;
        this.type = session.queryType;
        this.catidLine = session.catidLine;
        this.detail = StringUtil.nullToEmpty(session.detail);
        // Reason ids of 100 or more mark the record as a response, which LogBatch leaves out of
        // blockCount, totalCount and responseCount.
        if (this.reasonId >= 100) {
            this.responseFlag = true;
        }
        buildLogLine();
    }

    public LogData(StatsSettings statsSettings, String line) {
        this.settings = statsSettings;
        String[] parts = line.split("\\|");
        // A line with fewer than nine fields is logged, keeps its defaults and skips buildLogLine,
        // so its keyword stays empty.
        if (parts.length < 9) {
            statsSettings.logger.error("LogWriter.LogData.LogData, " + line);
            return;
        }
        this.blockFlag = StringUtil.toBoolean(parts[0]);
        this.domain = parts[1];
        this.cltIp = parts[2];
        this.uname = parts[3];
        this.policyName = parts[4];
        this.catnameLine = parts[5];
        this.grpLine = parts[6];
        // This path never sets responseFlag, so a parsed record is counted as a request whatever
        // its reason id.
        this.reasonId = StringUtil.toInt(parts[7]);
        this.type = StringUtil.toInt(parts[8]);
        if (parts.length > 9) {
            this.catidLine = StringUtil.nullToEmpty(parts[9]);
        }
        if (parts.length > 10) {
            this.detail = parts[10];
        }
        buildLogLine();
    }

    private void buildLogLine() {
        // Text fields are capped at 100 characters before they form the keyword or an id lookup,
        // so longer values sharing a prefix merge. Detail and catidLine are not capped.
        if (this.domain.length() > 100) {
            this.domain = this.domain.substring(0, 100);
        }
        if (this.cltIp.length() > 100) {
            this.cltIp = this.cltIp.substring(0, 100);
        }
        if (this.uname.length() > 100) {
            this.uname = this.uname.substring(0, 100);
        }
        if (this.policyName.length() > 100) {
            this.policyName = this.policyName.substring(0, 100);
        }
        if (this.catnameLine.length() > 100) {
            this.catnameLine = this.catnameLine.substring(0, 100);
        }
        if (this.grpLine.length() > 100) {
            this.grpLine = this.grpLine.substring(0, 100);
        }
        StringBuilder sb = new StringBuilder();
        if (this.blockFlag) {
            sb.append(this.domain);
            sb.append(",").append(this.cltIp);
            sb.append(",").append(this.uname);
            sb.append(",").append(this.type);
            sb.append(",").append(this.policyName);
            sb.append(",").append(this.reasonId);
            sb.append(",").append(this.detail);
        } else {
            sb.append(this.domain);
            sb.append(",").append(this.cltIp);
            sb.append(",").append(this.uname);
            sb.append(",").append(this.type);
        }
        this.keyword = sb.toString();
        // With statistics off, every id field stays 0 and only the keyword is set.
        if (!this.settings.enabled || this.settings.config.isDisabled()) {
            return;
        }
        this.domainId = this.settings.domainIds.idFor(this.domain);
        this.cltIpId = this.settings.cltIpIds.idFor(this.cltIp);
        this.userId = this.settings.unameIds.idFor(this.uname);
        this.policyId = this.settings.policyIds.idFor(this.policyName);
        this.categoryId = this.settings.categoryIds.idFor(this.catnameLine);
        this.grpId = this.settings.groupIds.idFor(this.grpLine);
        this.detailId = this.settings.detailIds.idFor(this.detail);
        // The first category is the part before the first comma
        int comma = this.catnameLine.indexOf(',');
        // With no comma the whole line is one category, so its id is reused without a second
        // lookup. Example: 'Ads,Games' looks up 'Ads' on its own.
        if (comma == -1) {
            this.firstCatid = this.categoryId;
        } else {
            this.firstCatid = this.settings.categoryIds.idFor(this.catnameLine.substring(0, comma));
        }
    }

    @Override
    public String toString() {
        return "LogData{kw=" + this.keyword + ", domain=" + this.domain + ", uname=" + this.uname + ", cltIp=" + this.cltIp + ", policyName=" + this.policyName + ", catnameLine=" + this.catnameLine + ", grpLine=" + this.grpLine + ", blockFlag=" + this.blockFlag + ", domainId=" + this.domainId + ", cltIpId=" + this.cltIpId + ", userId=" + this.userId + ", reasonId=" + this.reasonId + ", policyId=" + this.policyId + ", categoryId=" + this.categoryId + ", grpId=" + this.grpId + ", cnt=" + this.cnt + ", type=" + this.type + ", responseFlag=" + this.responseFlag + ", catidLine=" + this.catidLine + ", firstCatid=" + this.firstCatid + ", detail=" + this.detail + ", detailId=" + this.detailId + '}';
    }
}
