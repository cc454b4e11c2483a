/*
 * Holds the product name and report URL, read from the OEM properties file when the singleton is
 * first created. Its getters supply fallbacks when those entries are missing or blank.
 */
package app.config;

import java.util.Properties;

import admin.Paths;
import app.file.FileUtil;
import app.file.StringUtil;

public class VersionInfo {

    private static VersionInfo instance = null;
    private String appName = "";
    private String rptUrl = "";

    private VersionInfo() {
        loadProperties();
    }

    public static VersionInfo getInstance() {
        if (instance == null) {
            instance = new VersionInfo();
        }
        return instance;
    }

    public final void loadProperties() {
        Properties prop = FileUtil.loadProperties(Paths.oemPropertiesFile);
        // When the file can't be loaded, both fields keep their current values. On first load
        // those are empty, so the getters fall back to their defaults.
        if (prop == null) {
            return;
        }
        this.appName = StringUtil.nullToEmpty(prop.get("appname")).trim();
        this.rptUrl = StringUtil.nullToEmpty(prop.get("rpt_url")).trim();
    }

    public String getAppName() {
        if (StringUtil.isNotEmpty(this.appName)) {
            return this.appName;
        }
        return "NxFilter";
    }

    /**
     * True only for a non-empty name that differs from the built-in default, so a file that sets
     * appname to the default still counts as not custom.
     */
    public boolean hasCustomAppName() {
        return StringUtil.isNotEmpty(this.appName) && !this.appName.equals("NxFilter");
    }

    public String getRptUrl() {
        if (StringUtil.isNotEmpty(this.rptUrl)) {
            return this.rptUrl;
        }
        return "";
    }
}
