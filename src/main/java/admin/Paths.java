package admin;

import java.io.File;

import app.file.FileUtil;

/**
 * Every file and folder the server uses, under one home folder: the system property nxd.home, or
 * the working directory. The values are set in this class' own static initializer, because some
 * classes read them in theirs (ExportLogWriter).
 *
 * The run-time files shipped with the program (conf, tpl, webapp, lang) are in the repository's
 * home/ folder. ensureConfigFiles() copies from it what the home folder lacks: the folder is the system
 * property nxd.defaults, or home/ under the working directory.
 */
public class Paths
{
	static String homeDir;

	public static String cfgFile;
	public static String log4jFile;
	public static String oemPropertiesFile;
	public static String licenseFile;
	public static String zveloLicenseFile;
	public static String dnsAllowIpFile;
	public static String dnsBlockIpFile;
	public static String wellKnownFile;
	public static String stopFile;

	public static String logDir;
	public static String nxLogFile;
	public static String exportLogFile;

	public static String dbDir;
	public static String backupDir;
	public static String tmpDir;
	public static String cacheDir;
	public static String blocklistDir;
	public static String wwwDir;
	public static String tplDir;
	public static String webappDir;

	public static String jahaslistDir;
	public static String baselistFile;
	public static String rulesetFile;
	public static String jahaslistUpdateInfoFile;

	public static String langDir;
	public static String langCodeFile;

	public static String verChkFile;
	public static String msgChkFile;

	static
	{
		// Made absolute, so a relative nxd.home still gives full paths for every field below.
		homeDir = new File(System.getProperty("nxd.home", System.getProperty("user.dir"))).getAbsolutePath();

		String confDir = homeDir + "/conf";
		cfgFile = confDir + "/nxd.cfg";
		log4jFile = confDir + "/log4j.properties";
		oemPropertiesFile = confDir + "/oem.properties";
		licenseFile = confDir + "/license.txt";
		zveloLicenseFile = confDir + "/zvelo-license.txt";
		dnsAllowIpFile = confDir + "/dns-allow-ip.txt";
		dnsBlockIpFile = confDir + "/dns-block-ip.txt";
		wellKnownFile = confDir + "/well-known.txt";
		stopFile = homeDir + "/nxd.stop";

		logDir = homeDir + "/log";
		nxLogFile = logDir + "/nxd.log";
		exportLogFile = logDir + "/export.log";

		dbDir = homeDir + "/db";
		backupDir = homeDir + "/backup";
		tmpDir = homeDir + "/tmp";
		cacheDir = homeDir + "/cache";
		blocklistDir = homeDir + "/blocklist";
		wwwDir = homeDir + "/www";
		tplDir = homeDir + "/tpl";
		webappDir = homeDir + "/webapp";

		jahaslistDir = homeDir + "/jahaslist";
		baselistFile = jahaslistDir + "/baselist.zip";
		rulesetFile = jahaslistDir + "/ruleset.txt";
		jahaslistUpdateInfoFile = jahaslistDir + "/update-info.txt";

		langDir = homeDir + "/lang";
		langCodeFile = langDir + "/lang-code.txt";

		verChkFile = tmpDir + "/ver-chk.txt";
		msgChkFile = tmpDir + "/msg-chk.txt";
	}

	/**
	 * Creates the folders and copies the shipped files the home folder lacks; files already there
	 * are kept. log4jFile and cfgFile are written from built-in defaults if no shipped copy is
	 * found.
	 */
	public static void ensureConfigFiles()
	{
		File defaults = new File(System.getProperty("nxd.defaults", System.getProperty("user.dir") + "/home"));
		File home = new File(homeDir);
		try
		{
			// Copying is skipped when the defaults folder is the home folder itself. Canonical
			// paths make a relative and an absolute spelling of one folder compare equal.
			if(defaults.isDirectory() && !defaults.getCanonicalFile().equals(home.getCanonicalFile()))
			{
				// Only the shipped folders; a run in the defaults folder leaves db/ and log/ there.
				for(String name: new String[] {"conf", "tpl", "webapp", "lang"}) copyMissing(new File(defaults, name), new File(home, name));
			}
		}
		catch(Exception ex)
		{
			// A failed copy doesn't stop start-up, and the folders and built-in files below are
			// still made. It goes to standard output, since the log4j file may only be written
			// further down.
			System.out.println("Paths.ensureConfigFiles, " + ex.toString());
		}

		// Made after the copy, so these also exist when no defaults folder was found.
		String[] dirs = {homeDir + "/conf", logDir, dbDir, backupDir, tmpDir, cacheDir, blocklistDir, wwwDir, tplDir, webappDir, jahaslistDir, langDir};
		for(String dir: dirs) FileUtil.makeDirectories(dir);

		// Only written when neither the home folder nor the defaults had one. The rolling file
		// keeps up to 5 backups of 10 MB each.
		if(!new File(log4jFile).isFile())
		{
			FileUtil.writeText(log4jFile, "log4j.rootLogger=INFO, stdout, rollingfile\n"
				+ "log4j.appender.stdout=org.apache.log4j.ConsoleAppender\n"
				+ "log4j.appender.stdout.Target=System.out\n"
				+ "log4j.appender.stdout.layout=org.apache.log4j.PatternLayout\n"
				+ "log4j.appender.stdout.layout.ConversionPattern=%d %-5p %c{1} - %m%n\n"
				+ "log4j.appender.rollingfile=org.apache.log4j.RollingFileAppender\n"
				+ "log4j.appender.rollingfile.File=log/nxd.log\n"
				+ "log4j.appender.rollingfile.MaxFileSize=10MB\n"
				+ "log4j.appender.rollingfile.MaxBackupIndex=5\n"
				+ "log4j.appender.rollingfile.layout=org.apache.log4j.PatternLayout\n"
				+ "log4j.appender.rollingfile.layout.ConversionPattern=%d %-5p %c{1} - %m%n\n");
		}

		if(!new File(cfgFile).isFile()) FileUtil.writeText(cfgFile, "cluster_mode = 0\n");
	}

	/**
	 * Copies from into to recursively and never overwrites an existing file. A missing or
	 * unreadable from (listFiles gives null) copies nothing.
	 */
	private static void copyMissing(File from, File to) throws Exception
	{
		File[] entries = from.listFiles();
		if(entries == null) return;
		for(File entry: entries)
		{
			File target = new File(to, entry.getName());
			if(entry.isDirectory())
			{
				// Subfolders are made even when they hold no files.
				target.mkdirs();
				copyMissing(entry, target);
			}
			else if(!target.exists())
			{
				// The top-level target may not exist yet. Files.copy without options fails on an
				// existing target, which the exists check above rules out.
				to.mkdirs();
				java.nio.file.Files.copy(entry.toPath(), target.toPath());
			}
		}
	}
}
