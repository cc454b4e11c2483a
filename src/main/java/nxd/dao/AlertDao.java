/*
 * Reads and writes the alert settings row: the admin address, the SMTP server, the sending period
 * and one on/off flag per kind of alert. selectOne fills an AlertData from that row and builds the
 * combined list of system and custom categories, ticking the ones selected by the stored category
 * string. update sanitizes and validates the data, writes every column with bound parameters, and
 * only then asks the cache refresher to reload "alert". test asks the PostBox singleton to send a
 * test email.
 */
package nxd.dao;

import java.util.BitSet;

import nxd.data.AlertData;
import nxd.data.CategoryData;
import app.file.Database;
import app.file.DbQuery;
import app.file.LibNet;
import app.file.StringUtil;
import alert.PostBox;

public class AlertDao extends FirstDao
{
  /**
   * Logs and returns false when a non-empty admin email is malformed, or when alerts are on
   * (period above zero) without both an admin email and an SMTP host; for example, period 0 with
   * no SMTP host passes, but period 5 with no host fails.
   */
  private boolean validateAlertData(AlertData alertData)
  {
    // check admin email
    
    if (StringUtil.isNotEmpty(alertData.adminEmail)
      &&LibNet.isValidEmail(alertData.adminEmail)==false) {
      logger.error("ADcP, Invalid email!");
      return false;
    }

    // An empty admin email passes the first check, so this is where a missing address is rejected,
    // and only when period is above zero.
    if (alertData.period>0
      &&(StringUtil.isEmpty(alertData.adminEmail)
        ||StringUtil.isEmpty(alertData.smtpHost))) {
      logger.error("ADcP, Email alert option requires admin email and SMTP host!");
      return false;
    }
    return true;
  }

  public AlertData selectOne()
  {
    AlertData alertData=new AlertData();
    Database dbConfig=DaoUtil.getDbConfig();
    // The query has no where clause, so whichever row selectRow returns is taken as the settings.
    DbQuery rs=dbConfig.selectRow("select * from alert");

    alertData.adminEmail=rs.getString("admin_email");
    alertData.adminCc=rs.getString("admin_cc");
    alertData.smtpHost=rs.getString("smtp_host");
    alertData.smtpPort=rs.getInt("smtp_port");
    alertData.smtpEncType=rs.getInt("smtp_enc_type");
    alertData.smtpUser=rs.getString("smtp_user");
    alertData.smtpPasswd=rs.getString("smtp_passwd");
    alertData.period=rs.getInt("period");
    alertData.systemOnly=rs.getFlag("system_only");
    alertData.recvAlertAdminBlock=rs.getFlag("recv_alert_admin_block");
    alertData.recvAlertCategoryBlock=rs.getFlag("recv_alert_category_block");
    alertData.recvAlertUnclassified=rs.getFlag("recv_alert_unclassified");
    alertData.recvAlertCnameCloaking=rs.getFlag("recv_alert_cname_cloaking");
    alertData.recvAlertScreenTime=rs.getFlag("recv_alert_screen_time");
    alertData.recvAlertDataCap=rs.getFlag("recv_alert_data_cap");
    alertData.recvAlertBlockTime=rs.getFlag("recv_alert_block_time");
    alertData.recvAlertSystemBlock=rs.getFlag("recv_alert_system_block");
    alertData.recvAlertOtherReasons=rs.getFlag("recv_alert_other_reasons");

    // The stored value "ALL" ticks every category; any other value is turned into a BitSet of
    // category ids by StringUtil.toBitSet.
    String alertCategory=rs.getString("alert_category");
    
    boolean allCategoryFlag=false;
    if (alertCategory.equals("ALL")) {
      allCategoryFlag=true;
    }

    BitSet bs=StringUtil.toBitSet(alertCategory);

    // System categories come first, and custom categories are appended to the same list.
    CategorySystemDao categorySystemDao=new CategorySystemDao();
    alertData.alertCategoryList=categorySystemDao.selectList();

    CategoryCustomDao categoryCustomDao=new CategoryCustomDao();
    alertData.alertCategoryList.addAll(categoryCustomDao.selectList());

    // BitSet.get returns false for an id past the end of the set, so ids not named in the string
    // stay unticked; with "ALL" the bits are not consulted.
    for (CategoryData cd : alertData.alertCategoryList) {
      if (allCategoryFlag||bs.get(cd.id)==true) {
        cd.checkFlag=true;
      }
    }

    // The row and connection stay open while the category lists are loaded and are closed only
    // here.
    rs.close();
    dbConfig.close();

    return alertData;
  }

  public boolean update(AlertData alertData)
  {
    // Sanitizing runs first, so validation and the write both see the cleaned values.
    alertData.sanitize();

    if (validateAlertData(alertData)==false) {
      return false;
    }

    Database dbConfig=DaoUtil.getDbConfig();

    // With no where clause, the update applies to every row of the alert table.
    String sql="update alert set";

    sql+=" admin_email = ?, admin_cc = ?, smtp_host = ?, smtp_port = ?";
    sql+=", smtp_enc_type = ?, smtp_user = ?, smtp_passwd = ?, period = ?";
    sql+=", system_only = ?, alert_category = ?";
    sql+=", recv_alert_admin_block = ?";
    sql+=", recv_alert_category_block = ?";
    sql+=", recv_alert_unclassified = ?";
    sql+=", recv_alert_cname_cloaking = ?";
    sql+=", recv_alert_screen_time = ?";
    sql+=", recv_alert_data_cap = ?";
    sql+=", recv_alert_block_time = ?";
    sql+=", recv_alert_system_block = ?";
    sql+=", recv_alert_other_reasons = ?";

    // The order must match the placeholders above; booleans go through StringUtil.toFlag, the
    // counterpart of the getFlag reads in selectOne, and alert_category takes the alertCategory
    // field, not the ticked category list.
    Object[] bindArgs={
      alertData.adminEmail,
      alertData.adminCc,
      alertData.smtpHost,
      alertData.smtpPort,
      alertData.smtpEncType,
      alertData.smtpUser,
      alertData.smtpPasswd,
      alertData.period,
      StringUtil.toFlag(alertData.systemOnly),
      alertData.alertCategory,
      StringUtil.toFlag(alertData.recvAlertAdminBlock),
      StringUtil.toFlag(alertData.recvAlertCategoryBlock),
      StringUtil.toFlag(alertData.recvAlertUnclassified),
      StringUtil.toFlag(alertData.recvAlertCnameCloaking),
      StringUtil.toFlag(alertData.recvAlertScreenTime),
      StringUtil.toFlag(alertData.recvAlertDataCap),
      StringUtil.toFlag(alertData.recvAlertBlockTime),
      StringUtil.toFlag(alertData.recvAlertSystemBlock),
      StringUtil.toFlag(alertData.recvAlertOtherReasons)
    };

    if (dbConfig.executeAndClose(sql, bindArgs)==false) {
      logger.error("DB error!");
      return false;
    }

    // The refresh runs only after a successful write.
    cacheRefresher.refresh("alert");

    return true;
  }

  public void test() throws Exception
  {
    try {
      PostBox postBox = PostBox.getInstance();
      postBox.sendTestEmail();
    }
    catch (Exception e) {
      // Any failure is rethrown as a plain Exception whose message comes from
      // StringUtil.abbreviate(e,200), so the original exception type is not passed on.
      throw new Exception(StringUtil.abbreviate(e,200));
    }
  }
}
