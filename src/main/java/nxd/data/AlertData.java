package nxd.data;

import java.util.ArrayList;
import java.util.List;

import app.file.StringUtil;

/**
 * AlertData.java
 *
 * Holds alert settings information
 */
public class AlertData extends FirstData {

    // ADMIN CONTACT
    public String adminEmail = "";              // email address
    public String adminCc = "";                 // cc email adresses

    // SMTP SETTING
    public String smtpHost = "";                // smtp host/port
    public int smtpPort = 0;
    public boolean smtpSsl = false;

    public int smtpEncType = 0;                 // encryption type, 0 to 2

    public String smtpUser = "";                // account credentials
    public String smtpPasswd = "";

    public int period = 0;
    public boolean systemOnly = false;          // send only system alerts

    // ALERT CATEGORY RULES
    public String alertCategory = "";        // comma separated list. send alerts only for these alert categories
    public List<CategoryData> alertCategoryList = new ArrayList<>();
    public String[] alertCategoryArr = new String[0];       // holds selected categories

    // RECEIVE ALERT ON BLOCK REASON
    public boolean recvAlertAdminBlock = true;
    public boolean recvAlertCategoryBlock = true;
    public boolean recvAlertUnclassified = true;
    public boolean recvAlertCnameCloaking = true;
    public boolean recvAlertScreenTime = true;
    public boolean recvAlertDataCap = true;
    public boolean recvAlertBlockTime = true;

    public boolean recvAlertSystemBlock = true;
    public boolean recvAlertOtherReasons = true;

    @Override
    public void sanitize() {
        adminEmail = StringUtil.truncate(adminEmail, 100);
        adminCc = StringUtil.truncate(adminCc, 255);

        smtpHost = StringUtil.truncate(smtpHost, 100);

        smtpUser = StringUtil.truncate(smtpUser, 100);
        smtpPasswd = StringUtil.truncate(smtpPasswd, 100);

        // A port of zero or below means the SMTP default of 25.
        smtpPort = (smtpPort <= 0) ? 25 : smtpPort;
        period = (period < 0) ? 0: period;
        // The encryption type is kept within the 0..2 range described above.
        smtpEncType = StringUtil.clamp(smtpEncType, 0, 2);

        // The selected categories overwrite the stored comma list. A null array keeps the previous
        // value.
        if (alertCategoryArr != null) {
            alertCategory = StringUtil.join(alertCategoryArr, ",");
        }
    }

}
