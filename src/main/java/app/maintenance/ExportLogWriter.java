/*
 * Writes lines to the export log file. Once the file grows past 8192 bytes, the next line
 * overwrites the file instead of being appended, which bounds its growth.
 */
package app.maintenance;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import admin.Paths;

import app.file.FileUtil;

public class ExportLogWriter {

	private static final long maxFileSize = 8192;

	private static final Charset charset = StandardCharsets.UTF_8;

	private static String logPath = "";
	static {
		logPath = Paths.exportLogFile;
	}

	public static void writeLine(String contents) {
		// File.length returns 0 for a missing file, so that case takes the append branch.
		long fileSize = new File(logPath).length();
		if (fileSize > maxFileSize) {
			FileUtil.writeText(logPath, contents + System.lineSeparator(), charset.toString());
		}
		else {
			FileUtil.appendText(logPath, contents + System.lineSeparator(), charset.toString());
		}
	}

}
