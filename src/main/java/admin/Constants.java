package admin;

import java.util.Map;

import app.file.FileUtil;

/**
 * The vendor's URLs. Each can be set in Paths.cfgFile under the key named beside it, so a run or
 * a test can point them at this machine.
 */
public class Constants
{
	public static String licenseValidateUrl;	// license_validate_url
	public static String licenseBlockUrl;		// license_block_url
	public static String reportRptUrl;			// report_rpt_url
	public static String licenseReportUrl;		// license_report_url
	public static String recategorizeUrl;		// recategorize_url
	public static String PRIMARY_HOST;			// primary_host (returns the date as yyyyMMddHHmmss)
	public static String FALLBACK_HOST;			// fallback_host
	public static String jahasRepositoryUrl;	// jahas_repository_url (recatver.jsp, random.jsp)

	/**
	 * Read once, when the class is first used. Later edits to the cfg file take effect only in a
	 * new process.
	 */
	static
	{
		Map<String, String> map = FileUtil.readPropertyMap(Paths.cfgFile);
		licenseValidateUrl = get(map, "license_validate_url", "https://license.vendor.example/validate.jsp");
		licenseBlockUrl = get(map, "license_block_url", "https://license.vendor.example/block.jsp");
		reportRptUrl = get(map, "report_rpt_url", "https://vendor.example/rpt.jsp");
		licenseReportUrl = get(map, "license_report_url", "https://license.vendor.example/report.jsp");
		recategorizeUrl = get(map, "recategorize_url", "https://vendor.example/recat.jsp");
		PRIMARY_HOST = get(map, "primary_host", "https://vendor.example/date.jsp");
		FALLBACK_HOST = get(map, "fallback_host", "https://license.vendor.example/date.jsp");
		jahasRepositoryUrl = get(map, "jahas_repository_url", "https://classifier1.vendor.example/list");
	}

	private static String get(Map<String, String> map, String key, String def)
	{
		String value = map.get(key);
		// Missing or whitespace-only values give the default; others are trimmed.
		return value == null || value.trim().isEmpty() ? def : value.trim();
	}
}
