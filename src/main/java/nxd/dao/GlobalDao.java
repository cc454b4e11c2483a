package nxd.dao;

import java.util.Arrays;

import admin.AppConfig;
import admin.Paths;
import app.file.FileUtil;
import app.file.StringUtil;

public class GlobalDao {
	private static int clusterMode = 0;
	
	static {
		// Read once when the class loads; later cluster changes are not seen until restart.
		clusterMode = (new ClusterDao()).selectOne().clusterMode;
	}
	
	public static int getClusterMode() {
		return clusterMode;
	}
	
	public static boolean isMasterNode() {
		// Mode 1 marks the master node; every other value counts as non-master.
		if (clusterMode == 1) return true;
		
		return false;
	}
	
	/**
	* returning nx name
	* @return string: returning NxFilter
	 */
	public static String getNxName() {
		return "NxFilter";
	}

	/**
	 * 
	 * @return String nx version
	 */
	public static String getNxVersion() {
		return "4.6.9.3";
	}
	
	/**
	 * 
	 * @return String nx company
	 */
	public static String getNxCompany() {
		return "Example Labs";
	}
	
	/**
	 * return NxFilter homepage address
	 * @return String nx homepage
	 */
	public static String getNxHomepage() {
		return "http://www.example-labs.example";
	}
	
	/**
	 * return NxFilter support email 
	 * @return String nx support email
	 */
	public static String getNxEmail() {
		return "support@example-labs.example";
	}
	
	/**
	 * 
	 * @return String web temp file path
	 */
	public static String getWwwTmpPath() {
		return Paths.wwwDir;
	}

	/**
	 * Read the latest version from the version check file
	 * @return String version
	 */
	public static String getNewVersion() {
		return FileUtil.readText(Paths.verChkFile, "UTF-8");
	}
	
	/**
	 * 
	 * @return String new message
	 */
	public static String getNewMessage() {
		return FileUtil.readText(Paths.msgChkFile, "UTF-8");
	}
	
	/**
	 * Demo flag 
	 * @return boolean getDemoFlag
	 */
	public static boolean getDemoFlag() {
		return AppConfig.getInstance().demoFlag;
	}

	/**
	 * check new version
	 * @return boolean hasNewVersion
	 */
	public static boolean hasNewVersion() {
		String curVer = getNxVersion().trim();
		String newVer = getNewVersion().trim();

		// An empty file or a value over 10 characters is treated as no update.
		if (StringUtil.isEmpty(newVer) || newVer.length() > 10) {
			return false;
		}
		// Compared number by number, so 4.6.9.10 is newer than 4.6.9.3.
		return Arrays.compare(Arrays.stream(curVer.split("\\.")).mapToInt(StringUtil::toInt).toArray(),
				Arrays.stream(newVer.split("\\.")).mapToInt(StringUtil::toInt).toArray()) < 0;
	}
	
}
