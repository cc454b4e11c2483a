/*
 * Reads the current license into a LicenseData for display, and replaces the stored license key
 * after checking its format and expiry. The License singleton supplies the stored values.
 * updateLicenseKey writes the new key file, stores the level parsed from the key as blacklist_type
 * in the config file, and then reloads AppConfig.
 */
package nxd.dao;

import admin.AppConfig;
import admin.License;
import admin.Paths;
import nxd.data.LicenseData;
import app.file.DateUtil;
import app.file.FileUtil;
import app.file.StringUtil;

public class LicenseDao extends FirstDao {

	public LicenseData selectOne() {
		License license = License.getInstance();

		LicenseData res = new LicenseData();
		res.serial = license.getLicenseCode();
		res.endDate = license.getExpiryDate();
		// An empty expiry becomes the placeholder 0000-00-00; otherwise the compact yyyyMMdd value
		// is reformatted with dashes as yyyy-MM-dd.
		if (StringUtil.isEmpty(res.endDate)) {
			res.endDate = "0000-00-00";
		} else {
			res.endDate = DateUtil.convert("yyyyMMdd", "yyyy-MM-dd", res.endDate);
		}

		res.maxUser = license.getMaxUsers();

		return res;
	}

	public boolean isValidLicenseKey(String licenseKey) {
		return License.isValidLicenseFormat(licenseKey);
	}
	
	public boolean isExpiredLicenseKey(String licenseKey) {
		return License.isLicenseExpired(licenseKey);
	}

	public boolean updateLicenseKey(String licenseKey) {
		if (!isValidLicenseKey(licenseKey)) {
			logger.error("LDuLK, Not a valid license key!");
			return false;
		}

		if (isExpiredLicenseKey(licenseKey)) {
			logger.error("LDuLK, Expired license key!");
			return false;
		}

		// A key that fails either check returns false before any file is written. The property is
		// written before the reload so that AppConfig reads the new blacklist_type.
		FileUtil.writeText(Paths.licenseFile, licenseKey);
		int blacklistType = License.parseLicenseLevel(licenseKey);
		FileUtil.updateProperty(Paths.cfgFile, "blacklist_type", blacklistType + "");
		AppConfig.getInstance().reload();

		return true;
	}

	public static boolean hasExpiredLicenseFile() {
		return License.isStoredLicenseExpired();
	}
}
