package app.maintenance;

import java.io.File;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

/**
 * Password-protected zip files of one text file each (baselist, Jahaslist exports).
 */
public class ZipUtils {

	/**
	 * Extracts the first entry next to the zip file and returns its path.
	 */
	public static String unzip(String zipPath, String password) throws ZipException {
		// A null password throws NullPointerException here, before the archive is opened.
		try (ZipFile zipFile = new ZipFile(zipPath, password.toCharArray())) {
			// Only the first entry is extracted. An archive with no entries makes get(0) throw
			// IndexOutOfBoundsException, which neither catch below converts.
			FileHeader header = zipFile.getFileHeaders().get(0);
			String dir = new File(zipPath).getAbsoluteFile().getParent();
			zipFile.extractFile(header, dir);
			// The entry name is joined as stored, with '/', so an entry inside a folder yields a
			// path below dir.
			return dir + "/" + header.getFileName();
		} catch (ZipException e) {
			// ZipException is a subclass of IOException, so this catch must come first or it would
			// be wrapped a second time.
			throw e;
		} catch (java.io.IOException e) {
			throw new ZipException(e);
		}
	}

	public static void zip(String srcPath, String zipPath, String password) throws Exception {
		ZipParameters params = new ZipParameters();
		params.setEncryptFiles(true);
		// ZIP_STANDARD is the classic ZipCrypto scheme, not AES.
		params.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
		try (ZipFile zipFile = new ZipFile(zipPath, password.toCharArray())) {
			zipFile.addFile(new File(srcPath), params);
		}
	}
}
