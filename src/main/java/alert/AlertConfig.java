/*
 * Holds the alert email settings as one shared object: the SMTP connection values, the admin
 * recipients, the reporting period in minutes, one opt-in flag per block reason and the set of
 * category numbers to report. loadFromDatabase overwrites the fields from the single row of the
 * alert table. Until it runs, the fields keep their defaults: every recvAlert flag is true and
 * alertCategory is null. Callers read the public fields directly after getInstance and see
 * whatever the last load wrote.
 */
package alert;

import java.util.BitSet;

import admin.DbManager;
import app.file.Database;
import app.file.DbQuery;
import app.file.StringUtil;

public class AlertConfig {
	// --------------------------------------------------------------------------------------------------------------------------------------------
	private static AlertConfig instance = null;
	public String adminEmail = "";
	public String adminCc = "";
	public String smtpHost = "";
	public int smtpPort = 0;
	/**
	 * Holds one of ENC_NONE, ENC_SSL or ENC_STARTTLS, which use the same numbers as the SmtpMailer
	 * constants, so the stored value can be passed straight to the mailer.
	 */
	public int smtpEncType = 0;
	public String smtpUser = "";
	public String smtpPasswd = "";
	/**
	 * Minutes between access violation digests. AlertManager sends digests only when this is above
	 * zero, and uses it as the modulus of its schedule.
	 */
	public int period = 0;
	public boolean systemOnly = false;
	/**
	 * One bit per category number listed in the alert_category column; null until loadFromDatabase
	 * runs.
	 */
	public BitSet alertCategory = null;
	/**
	 * True only when alert_category is exactly "ALL"; AlertManager then skips the category match
	 * for category blocks.
	 */
	public boolean alertCategoryAll = false;
	public static final int ENC_NONE = 0;
	public static final int ENC_SSL = 1;
	public static final int ENC_STARTTLS = 2;
	public boolean recvAlertAdminBlock = true;
	public boolean recvAlertCategoryBlock = true;
	public boolean recvAlertUnclassified = true;
	public boolean recvAlertCnameCloaking = true;
	public boolean recvAlertScreenTime = true;
	public boolean recvAlertDataCap = true;
	public boolean recvAlertBlockTime = true;
	public boolean recvAlertSystemBlock = true;	
	public boolean recvAlertOtherReasons = true;
	// --------------------------------------------------------------------------------------------------------------------------------------------
	private AlertConfig() {
		super();
	}
	// --------------------------------------------------------------------------------------------------------------------------------------------
	public static AlertConfig getInstance() {
		// The first call creates the object and later calls return that same object.
		if (instance == null) {
			instance = new AlertConfig();
		}
		return instance;
	}
	// --------------------------------------------------------------------------------------------------------------------------------------------
	public boolean hasAlertSetup() {
		// Alerts count as set up only when both an SMTP host and an admin address are non-empty;
		// PostBox discards queued mail while this is false.
		return StringUtil.isNotEmpty(this.smtpHost) && StringUtil.isNotEmpty(this.adminEmail);
	}
	// --------------------------------------------------------------------------------------------------------------------------------------------
	public void loadFromDatabase() {
		// Only one row is read, so the table acts as a single settings record.
		String sql = "select * from alert limit 1";
		// The query is closed before the database, even when a getter throws.
		try (Database db = DbManager.getInstance().getConfigDb()) {
			try (DbQuery rs = db.openQuery(sql)) {
				this.adminEmail = rs.getString("admin_email");
				this.adminCc = rs.getString("admin_cc");
				this.smtpHost = rs.getString("smtp_host");
				this.smtpPort = rs.getInt("smtp_port");
				this.smtpEncType = rs.getInt("smtp_enc_type");
				this.smtpUser = rs.getString("smtp_user");
				this.smtpPasswd = rs.getString("smtp_passwd");
				this.period = rs.getInt("period");
				this.systemOnly = rs.getFlag("system_only");
				this.recvAlertAdminBlock = rs.getFlag("recv_alert_admin_block");
				this.recvAlertCategoryBlock = rs.getFlag("recv_alert_category_block");
				this.recvAlertUnclassified = rs.getFlag("recv_alert_unclassified");
				this.recvAlertCnameCloaking = rs.getFlag("recv_alert_cname_cloaking");
				this.recvAlertScreenTime = rs.getFlag("recv_alert_screen_time");
				this.recvAlertDataCap = rs.getFlag("recv_alert_data_cap");
				this.recvAlertBlockTime = rs.getFlag("recv_alert_block_time");
				this.recvAlertSystemBlock = rs.getFlag("recv_alert_system_block");
				this.recvAlertOtherReasons = rs.getFlag("recv_alert_other_reasons");
				// /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
				String alertCategory = rs.getString("alert_category");
				// "ALL" sets the flag but is still split and parsed below.
				this.alertCategoryAll = alertCategory.equals("ALL");
				// A fresh BitSet replaces the old one, so categories removed from the column do
				// not linger from an earlier load.
				this.alertCategory = new BitSet();
				// Each comma-separated entry sets one bit; for example "3,7,12" sets bits 3, 7 and
				// 12 and leaves all others clear.
				for (String category : alertCategory.split(",")) {
					int index = StringUtil.toInt(category);
					this.alertCategory.set(index);
				}
				// /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
			}
		}
	}
	// --------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public String toString() {
		// Builds a single line that holds every setting, under the label ConfigAlert.
		return "ConfigAlert{" + "adminEmail=" + adminEmail + ", adminCc=" + adminCc + ", smtpHost=" + smtpHost + ", smtpPort=" + smtpPort + ", smtpEncType="
				+ smtpEncType + ", smtpUser=" + smtpUser + ", smtpPasswd=" + smtpPasswd + ", period=" + period + ", systemOnly=" + systemOnly + ", alertCategory="
				+ alertCategory + ", alertCategoryAll=" + alertCategoryAll
				+ ", recvAlertAdminBlock=" + recvAlertAdminBlock + ", recvAlertCategoryBlock=" + recvAlertCategoryBlock + ", recvAlertUnclassified=" + recvAlertUnclassified
				+ ", recvAlertCnameCloaking=" + recvAlertCnameCloaking + ", recvAlertScreenTime=" + recvAlertScreenTime + ", recvAlertDataCap=" + recvAlertDataCap
				+ ", recvAlertBlockTime=" + recvAlertBlockTime + ", recvAlertSystemBlock=" + recvAlertSystemBlock + ", recvAlertOtherReasons=" + recvAlertOtherReasons
				+ '}';
	}
	// --------------------------------------------------------------------------------------------------------------------------------------------
}
