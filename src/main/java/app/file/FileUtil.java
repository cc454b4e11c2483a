/*
 * Static helpers for the local file system. They read and write text in a chosen charset, with the
 * platform default used when none is given. They also load, look up and rewrite "key = value"
 * property files, list, copy and delete files and whole directory trees, and unpack .gz and
 * .tar.gz archives. Most methods turn failures into a return value of false, "", null or an empty
 * array instead of throwing. The recursive walkers rely on listFileNames throwing
 * NullPointerException for a path that is not a directory, and their entry points catch it.
 */
package app.file;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

import lombok.SneakyThrows;

/**
 * 파일 관련 기능이 모여 있음
 */
public class FileUtil {

	/**
	 * 지정된 config 파일을 읽고 Properties 객체를 만들어서 리턴한다
	 * 
	 * charset은 "CP949", "UTF-8" 등으로 설정된다
	 */
	public static Properties loadProperties(String filePath, String charset) {
		// Any failure, such as a missing file or an unknown charset name, makes this return null,
		// not an empty Properties; readProperty relies on that null to return "".
		Properties properties = new Properties();

		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), charset));) {
			properties.load(reader);
		} catch (Exception e) {
			return null;
		}

		return properties;
	}

	public static Properties loadProperties(String filePath) {
		return loadProperties(filePath, Charset.defaultCharset().toString());
	}

	public static String readProperty(String filePath, String name, String charset) {
		Properties properties = loadProperties(filePath, charset);
		if (properties == null) {
			return "";
		}
		// The raw value goes through StringUtil.toText, so the caller gets its text form rather
		// than an Object.
		return StringUtil.toText(properties.get(name));
	}

	public static String readProperty(String filePath, String name) {
		return readProperty(filePath, name, Charset.defaultCharset().toString());
	}

	public static boolean appendText(String filePath, String text, String charset) {
		// The true flag opens the stream in append mode, so the file is created if absent and
		// existing bytes are kept; any I/O or charset error yields false.
		try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filePath, true), charset));) {
			writer.write(text);
		} catch (Exception e) {
			
			return false;
		}
		return true;
	}

	public static boolean appendText(String filePath, String text) {
		return appendText(filePath, text, Charset.defaultCharset().toString());
	}

	/**
	 * 문자열을 기존 파일에 덮어 씀
	 */
	public static boolean writeText(String filePath, String text, String charset) {
		// Without the append flag, FileOutputStream truncates the file first, so a failure after
		// opening can leave it empty.
		try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filePath), charset));) {
			writer.write(text);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	public static boolean writeText(String filePath, String data) {
		return writeText(filePath, data, Charset.defaultCharset().toString());
	}

	public static String readText(String filePath, String charset) {
		String text = "";
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), charset));) {
			// The buffer is sized to the file's byte length, which is an upper bound on the char
			// count for the charset, so one read call is meant to take the whole file.
			char[] buffer = new char[(int) new File(filePath).length()];
			// 멀티바이트 문자셋이면 읽은 문자 수가 바이트 수보다 적을 수 있음
			int readLen = reader.read(buffer, 0, buffer.length);
			// If read reports -1, Math.max turns it into an empty string instead of a
			// negative-length exception.
			text = new String(buffer, 0, Math.max(readLen, 0));
		} catch (Exception e) {
			
			return "";
		}
		return text;
	}

	public static String readText(String filePath) {
		return readText(filePath, Charset.defaultCharset().toString());
	}

	// Templates and lists shipped with the server are UTF-8; "" when the file can't be read.
	public static String readFile(String filePath) {
		return readText(filePath, "UTF-8");
	}

	public static String[] readLines(String filePath, String charset) {
		List<String> lineList = new ArrayList<>();

		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), charset));) {
			String line = null;
			while ((line = reader.readLine()) != null) {
				// Every line is trimmed, so leading indentation and trailing spaces are lost. If
				// reading fails partway, the lines already read are still returned, and a missing
				// file gives an empty array.
				lineList.add(line.trim());
			}
		} catch (Exception e) {
			
		}
		
		String[] lines = new String[0];
		return lineList.toArray(lines);
	}

	public static String[] readLines(String filePath) {
		return readLines(filePath, Charset.defaultCharset().toString());
	}

	public static String lookupValue(String propertyFilePath, String key) {
		String[] lines = readLines(propertyFilePath);
		for (String line : lines) {
			line = line.trim();
			if (line.indexOf('=') == -1) {
				continue;
			}

			// The pattern also swallows spaces around '=', so "port = 80" gives ["port", "80"]. A
			// value that itself contains '=' gives three or more tokens, and the key then resolves
			// to "".
			String[] tokens = line.split("\\s*=\\s*");
			if (tokens.length <= 0 || !tokens[0].equals(key)) {
				continue;
			}

			// The first matching line wins. "key =" splits to one token, since trailing empty
			// strings are dropped, so it also returns "".
			if (tokens.length == 2) {
				return tokens[1];
			} else {
				return "";
			}
		}
		return "";
	}

	public static Map<String, String> readPropertyMap(String propertyFilePath) {
		Map<String, String> properties = new HashMap<>();

		String[] lines = readLines(propertyFilePath);
		for (String line : lines) {
			line = line.trim();
			if (line.indexOf('=') == -1) {
				continue;
			}

			// Lines with three or more tokens are skipped. For a repeated key, the later line
			// overwrites the earlier one in the map.
			String[] tokens = line.split("\\s*=\\s*");
			if (tokens.length == 1) {
				properties.put(tokens[0], "");
			} else if (tokens.length == 2) {
				properties.put(tokens[0], tokens[1]);
			}
		}

		return properties;
	}

	public static void writePropertyMap(String propertyFilePath, Map<String, String> properties) {
		StringBuilder propertyText = new StringBuilder();
		// The lines come out in HashMap iteration order, not the file's original order, and
		// comments from the source file are not kept.
		for (String key : properties.keySet()) {
			String value = StringUtil.toText(properties.get(key));
			String line = String.format("%s = %s\n", key, value);
			propertyText.append(line);
		}

		// trim drops the final newline, so the file does not end with one.
		writeText(propertyFilePath, propertyText.toString().trim());
	}

	public static void updateProperty(String propertyFilePath, String name, String newValue) {
		StringBuilder contents = new StringBuilder();
		String[] lines = readLines(propertyFilePath);
		boolean isSet = false;
		for (String line : lines) {
			line = line.trim();
			// Every line is split, not only lines with '=', so a bare line equal to the name (for
			// example "debug") is also rewritten. Every line whose key matches is replaced, not
			// just the first.
			String[] parts = line.split("\\s*=\\s*");
			if (parts.length > 0 && parts[0].equals(name)) {
				line = String.format("%s = %s", name, newValue);
				isSet = true;
			}
			contents.append(line);
			contents.append('\n');
		}

		// When the key was not found, the new line is appended after the last existing line. For
		// example, lines "a = 1" and "b=2" updated with c=3 give "a = 1\nb=2\nc = 3".
		if (!isSet) {
			String line = String.format("%s = %s", name, newValue);
			contents.append(line);
		}

		writeText(propertyFilePath, contents.toString().trim());
	}

	public static String[] listSubdirectories(String dirPath) {
		File dir = new File(dirPath);
		if (!dir.isDirectory()) {
			return new String[] {};
		}

		String[] pathList = dir.list();
		
		if (pathList == null) {
			return new String[] {};
		}

		List<String> entryList = new ArrayList<>();
		String path = "";

		for (String entry : pathList) {
			// Entries are tested through dirPath + "/" + entry, but only the bare entry names are
			// returned.
			path = dirPath + "/" + entry;
			if (new File(path).isDirectory()) {
				entryList.add(entry);
			}
		}

		String[] entries = new String[entryList.size()];
		entryList.toArray(entries);
		return entries;
	}

	public static String[] listSubdirectoryPaths(String dirPath) {
		String[] subDirNames = listSubdirectories(dirPath);
		for (int i = 0; i < subDirNames.length; i++) {
			// The separator is chosen by whether the subdirectory name contains a backslash;
			// otherwise '/' is used.
			if (subDirNames[i].indexOf('\\') > -1) {
				subDirNames[i] = dirPath + '\\' + subDirNames[i];
			} else {
				subDirNames[i] = dirPath + '/' + subDirNames[i];
			}
		}
		return subDirNames;
	}

	public static String[] listFilePaths(String dirPath) {
		File dir = new File(dirPath);
		if (!dir.isDirectory()) {
			return new String[] {};
		}

		String[] pathList = dir.list();
		
		if (pathList == null) {
			return new String[] {};
		}

		List<String> entryList = new ArrayList<>();
		String path = "";
		File file = null;

		for (String entry : pathList) {
			path = dirPath + "/" + entry;
			file = new File(path);
			if (file.isFile()) {
				// Unlike listSubdirectories, this collects the joined path, not the bare name.
				entryList.add(path);
			}
		}

		String[] entries = new String[entryList.size()];
		entryList.toArray(entries);
		return entries;
	}

	public static boolean storeProperties(String filePath, Properties properties) {
		OutputStream out = null;
		try {
			File file = new File(filePath);
			out = new FileOutputStream(file);
			// Properties.store overwrites the file, writes a timestamp comment line and escapes
			// characters outside ISO-8859-1. A failure is printed to standard output and returns
			// false.
			properties.store(out, null);
			return true;
		} catch (Exception e) {
			System.out.println("LibFile.writeProperties, " + e.toString());
			return false;
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
			}
		}
	}

	public static long getFileSize(String filePath) {
		File file = new File(filePath);
		return file.length();
	}

	public static String formatSize(long fileSize) {
		String formattedSize = "";
		// Example: 2621440 bytes is 2.5 MiB and gives "2.50MB", and 1536 gives "1.50KB". Below
		// 1024 the bare number is returned with no unit, for example "512".
		if (fileSize >= 1024 * 1024) {
			double mb = fileSize / (1024 * 1024.0);
			DecimalFormat df = new DecimalFormat(".00");
			formattedSize = df.format(mb) + "MB";
		} else if (fileSize >= 1024) {
			double kb = fileSize / 1024.0;
			DecimalFormat df = new DecimalFormat(".00");
			formattedSize = df.format(kb) + "KB";
		} else {
			formattedSize = String.valueOf(fileSize);
		}
		return formattedSize;
	}

	public static boolean isRegularFile(String filePath) {
		return new File(filePath).isFile();
	}

	public static boolean isDirectoryPath(String filePath) {
		return new File(filePath).isDirectory();
	}

	public static String getParentPath(String filePath) {
		return new File(filePath).getParent();
	}

	public static String getFileName(String filePath) {
		return new File(filePath).getName();
	}

	public static String stripExtension(String filePath) {
		// If there is no '.', lastIndexOf returns -1 and the path is returned unchanged.
		int extIndex = filePath.lastIndexOf(".");
		return extIndex < 0 ? filePath : filePath.substring(0, extIndex);
	}

	public static String getExtension(String filePath) {
		int extIndex = filePath.lastIndexOf(".");
		// With no '.', extIndex is -1 and the whole path is returned. "a.tar.gz" yields "gz".
		return filePath.substring(extIndex + 1);
	}

	public static String getAbsolutePath(String path) {
		return new File(path).getAbsolutePath();
	}

	public static String readLastLine(String filePath, int lineLength) {
		RandomAccessFile fileHandler = null;
		try {
			fileHandler = new RandomAccessFile(filePath, "r");

			// Only the last lineLength bytes are read. For a 100-byte file and lineLength 30, it
			// seeks to 70 and reads bytes 70 to 99. A file shorter than lineLength makes the
			// offset negative, seek throws, and the result is "".
			long fileLength = fileHandler.length() - lineLength;
			fileHandler.seek(fileLength);

			byte[] bytes = new byte[lineLength];
			fileHandler.readFully(bytes);
			fileHandler.close();

			// The bytes are decoded as ms949, trimmed and split on CRLF, and the last piece is
			// returned. If the tail starts mid-line, a single-line result is that partial line.
			String[] record = new String(bytes, "ms949").trim().split("\r\n");
			return record[record.length - 1];
		} catch (Exception e) {
			return "";
		} finally {
			try {
				if (fileHandler != null) {
					fileHandler.close();
				}
			} catch (Exception e) {
			}
		}
	}

	public static boolean copyFile(String originFilePath, String targetFilePath) {
		File originFile = new File(originFilePath);
		File targetFile = new File(targetFilePath);

		if (!originFile.exists()) {
			return false;
		}

		// This variant never overwrites; an existing target returns false before any stream is
		// opened.
		if (targetFile.exists()) {
			return false;
		}

		InputStream fis = null;
		OutputStream fos = null;

		try {
			fis = new FileInputStream(originFile);

			fos = new FileOutputStream(targetFile);
			int readLen = 0;
			byte[] buffer = new byte[1024];

			// The copy runs in 1024-byte chunks until read returns -1. Errors during close are
			// ignored and still return true.
			while ((readLen = fis.read(buffer)) != -1) {
				fos.write(buffer, 0, readLen);
			}
		} catch (Exception e) {
			return false;
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (Exception e) {
			}
		}
		return true;
	}

	public static boolean copyFile(String originFilePath, String targetFilePath, boolean force) {
		File originFile = new File(originFilePath);
		File targetFile = new File(targetFilePath);

		if (!originFile.exists()) {
			return false;
		}

		// With force set, an existing target is truncated and overwritten by FileOutputStream.
		if (!force) {
			if (targetFile.exists()) {
				return false;
			}
		}

		InputStream fis = null;
		OutputStream fos = null;

		try {
			fis = new FileInputStream(originFile);
			fos = new FileOutputStream(targetFile);
			int readLen = 0;
			byte[] buffer = new byte[1024];

			while ((readLen = fis.read(buffer)) != -1) {
				fos.write(buffer, 0, readLen);
			}
		} catch (Exception e) {
			return false;
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (Exception e) {
			}
		}
		return true;
	}

	public static boolean makeDirectories(String dirPath) {
		File dirFile = new File(dirPath);
		// mkdirs returns false when the directory already exists as well as on failure.
		return dirFile.mkdirs();
	}

	public static boolean renameFile(String originFilePath, String targetFilePath) {
		File originFile = new File(originFilePath);
		File targetFile = new File(targetFilePath);
		return originFile.renameTo(targetFile);
	}

	public static boolean deleteFile(String filePath) {
		File file = new File(filePath);
		// File.delete removes a non-empty directory only if it is empty; otherwise it returns
		// false. deleteFileEntry below behaves the same.
		return file.delete();
	}

	public static boolean deleteFileEntry(String filePath) {
		File file = new File(filePath);
		return file.delete();
	}

	public static List<String> listEntries(String dirPath) {
		File dir = new File(dirPath);
		// For a path that is not a directory, dir.list() returns null and Arrays.asList throws
		// NullPointerException. The returned list is fixed-size.
		return Arrays.asList(dir.list());
	}

	/**
	 * 하위 디렉토리 제외, 파일만 리스트로 만들어 리턴함
	 */
	public static String[] listFileNames(String dirPath) {
		File dir = new File(dirPath);
		String[] pathList = dir.list();
		ArrayList<String> pathArray = new ArrayList<>();
		String path = "";
		File file = null;

		// When dirPath is not a directory, pathList is null and this loop throws
		// NullPointerException. listAllFiles, listFilesByExtension, copyDirectory and
		// deleteDirectory catch that to signal a missing directory.
		for (String entry : pathList) {
			path = dirPath + "/" + entry;
			file = new File(path);
			if (file.isFile()) {
				pathArray.add(entry);
			}
		}

		String[] fileNames = new String[pathArray.size()];
		pathArray.toArray(fileNames);
		return fileNames;
	}

	/**
	 * This is a depth-first walk that appends the files of each directory before descending into
	 * its subdirectories. Paths are built with "/" and accumulate in the caller's list.
	 */
	public static void collectFiles(String currentPath, ArrayList<String> pathList) {
		String[] fileNames = listFileNames(currentPath);
		for (String fileName : fileNames) {
			pathList.add(currentPath + "/" + fileName);
		}

		String[] subDirNames = listSubdirectories(currentPath);
		for (String subDirName : subDirNames) {
			collectFiles(currentPath + "/" + subDirName, pathList);
		}
	}

	public static String[] listAllFiles(String dirPath) {
		ArrayList<String> pathList = new ArrayList<>();
		try {
			collectFiles(dirPath, pathList);
		} catch (NullPointerException e) {
			return new String[] {};
		}

		String[] paths = new String[pathList.size()];
		pathList.toArray(paths);
		return paths;
	}

	// Every file under dirPath, recursively; empty when dirPath is missing.
	public static List<String> listFiles(String dirPath) {
		// Arrays.asList gives a fixed-size list, so adding to or removing from the result throws.
		return Arrays.asList(listAllFiles(dirPath));
	}

	public static void collectFilesByExtension(String currentPath, String ext, ArrayList<String> pathList) {
		String[] fileNames = listFileNames(currentPath);

		// The match is on the filename suffix and is case-sensitive, so ext "txt" matches "a.txt"
		// but not "a.TXT". A leading dot in ext would produce "..txt".
		String extPattern = "." + ext;
		for (String fileName : fileNames) {
			if (fileName.endsWith(extPattern)) {
				pathList.add(currentPath + "/" + fileName);
			}
		}

		String[] subDirNames = listSubdirectories(currentPath);
		for (String subDirName : subDirNames) {
			collectFilesByExtension(currentPath + "/" + subDirName, ext, pathList);
		}
	}

	public static String[] listFilesByExtension(String dirPath, String ext) {
		ArrayList<String> pathList = new ArrayList<>();
		try {
			collectFilesByExtension(dirPath, ext, pathList);
		} catch (NullPointerException e) {
			return new String[] {};
		}

		String[] paths = new String[pathList.size()];
		pathList.toArray(paths);
		return paths;
	}

	public static boolean copyDirectory(String originDirPath, String targetDirPath) {
		String currentOriginDir = "";
		String currentTargetDir = "";
		String originFilePath = "";
		String targetFilePath = "";

		String[] fileNames = null;
		try {
			// targetDirPath itself must already exist, because copyFile cannot create the parent
			// directory and returns false.
			fileNames = listFileNames(originDirPath);
		} catch (NullPointerException e) {
			return false;
		}

		for (String fileName : fileNames) {
			originFilePath = originDirPath + "/" + fileName;
			targetFilePath = targetDirPath + "/" + fileName;
			// This uses the non-forcing copyFile, so any file already present in the target stops
			// the whole copy. Files copied before the failure stay in place.
			if (!copyFile(originFilePath, targetFilePath)) {
				return false;
			}
		}

		String[] subDirNames = listSubdirectories(originDirPath);
		for (String subDirName : subDirNames) {
			currentOriginDir = originDirPath + "/" + subDirName;
			currentTargetDir = targetDirPath + "/" + subDirName;

			File dir = new File(currentTargetDir);
			// mkdir fails when the subdirectory already exists, so copying into a target that
			// holds any of the same subdirectories returns false.
			if (!dir.mkdir()) {
				return false;
			}

			if (!copyDirectory(currentOriginDir, currentTargetDir)) {
				return false;
			}
		}
		return true;
	}

	public static boolean deleteDirectory(String dirPath) {
		File file = null;
		String currentFilePath = "";
		String[] fileNames = null;
		try {
			fileNames = listFileNames(dirPath);
		} catch (NullPointerException e) {
			return false;
		}

		// Files are removed first and subdirectories next, so the directory is empty by the time
		// it is deleted.
		for (String fileName : fileNames) {
			currentFilePath = dirPath + "/" + fileName;
			file = new File(currentFilePath);
			if (!file.delete()) {
				return false;
			}
		}

		String currentDirPath = "";
		String[] dirNames = listSubdirectories(dirPath);
		for (String dirName : dirNames) {
			currentDirPath = dirPath + "/" + dirName;
			// The walk stops at the first entry that cannot be deleted, leaving the rest of the
			// tree in place.
			if (!deleteDirectory(currentDirPath)) {
				return false;
			}
		}

		File dir = new File(dirPath);
		return dir.delete();
	}

	@SneakyThrows
	public static void gunzipFile(String gzipFilePath, String destFilePath) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new BufferedInputStream(new GZIPInputStream(new FileInputStream(gzipFilePath)));
			out = new BufferedOutputStream(new FileOutputStream(destFilePath));

			int len = 0;
			byte[] buf = new byte[1024];
			// The loop stops at the first read of 0 or less. Errors reach the caller, undeclared,
			// after both streams are closed; a bad gzip can leave a partial or empty destination file.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
			}
		}
	}

	@SneakyThrows
	public static void extractTarGz(String filePath, String outputDirPath) {
		TarArchiveInputStream tais = null;
		tais = new TarArchiveInputStream(
			new GzipCompressorInputStream(
				new BufferedInputStream(
					new FileInputStream(new File(filePath))
				)
			)
		);

		// The output directory is canonicalized once, so each entry's canonical path can be
		// compared to it prefix by prefix on Path components.
		File outputDir = new File(new File(outputDirPath), ".").getCanonicalFile();
		TarArchiveEntry entry = tais.getNextTarEntry();
		while (entry != null) {
			File file = new File(new File(outputDirPath), entry.getName());
			// An entry such as "../x" or an absolute name that resolves outside outputDir is
			// rejected. The stream is closed and an IOException is thrown, leaving the entries
			// already extracted on disk.
			if (!file.getCanonicalFile().toPath().startsWith(outputDir.toPath())) {
				tais.close();
				throw new IOException("tar entry is outside of the output directory: " + entry.getName());
			}
			if (entry.isDirectory()) {
				// tar 엔트리가 하위 디렉토리이면, 하위 디렉토리를 생성
				file.mkdirs();
			} else {
				// tar 엔트리가 파일이면, 출력 파일을 생성해서 엔트리의 내용을 씀
				file.getParentFile().mkdirs();
				// createNewFile does nothing if the file exists; the FileOutputStream below
				// truncates it either way.
				file.createNewFile();

				int realLen;
				byte[] buf = new byte[1024];
				try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {
					// tais.read returns -1 at the end of the current entry, not of the archive, so
					// each entry's bytes go to its own file.
					while ((realLen = tais.read(buf)) != -1) {
						bos.write(buf, 0, realLen);
					}
				}
			}
			// @SneakyThrows lets the IOException from getNextTarEntry, or from any write, reach
			// the caller without being declared.
			entry = tais.getNextTarEntry();
		}
		tais.close();
	}
}
