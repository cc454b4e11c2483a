package app.file;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.Test;

// The network and file helpers on this machine's loopback and temp folder.
public class NetFileUtilTest {

	/**
	 * Counts the entries in /proc/self/fd, so this only works on Linux.
	 */
	static int openFiles() {
		return new File("/proc/self/fd").list().length;
	}

	// No time server on 127.0.0.1: each ntpDate gives up and keeps no socket.
	@Test
	public void ntpDateKeepsNoSocket() {
		// The time host and the DNS host both point at loopback, where no time server answers.
		LibNet.ntpHost = "127.0.0.1";
		LibNet.publicDns = "127.0.0.1";
		// The first call is left out of the count, so handles opened once at the start are not
		// counted.
		assertNull(LibNet.ntpDate(100));
		int before = openFiles();
		for (int i = 0; i < 3; i++)
			assertNull(LibNet.ntpDate(100));
		// Three failed calls must add fewer than three descriptors. This leaves room for unrelated
		// handles but not one leaked socket per call.
		assertTrue(openFiles() < before + 3);
	}

	@Test
	public void stripExtensionKeepsANameWithoutDot() {
		assertEquals("list", FileUtil.stripExtension("list"));
	}

	// A cut-off gzip file: the failure reaches the caller.
	@Test
	public void gunzipFileReportsATruncatedFile() throws Exception {
		File dir = Files.createTempDirectory("nxd-gz").toFile();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try (GZIPOutputStream gz = new GZIPOutputStream(buf)) {
			gz.write("news.example,29\n".getBytes());
		}
		// Cuts 10 bytes. The gzip trailer is 8 bytes, so part of the compressed data is lost as
		// well.
		Files.write(new File(dir, "list.gz").toPath(), Arrays.copyOf(buf.toByteArray(), buf.size() - 10));
		try {
			FileUtil.gunzipFile(dir + "/list.gz", dir + "/list.txt");
			// Reached only if gunzipFile returns normally.
			fail();
		} catch (Exception e) {
		}
	}

	// An archive with no folder entries, as tar makes from a list of files.
	@Test
	public void extractTarGzMakesParentFolders() throws Exception {
		File dir = Files.createTempDirectory("nxd-tar").toFile();
		File tgz = new File(dir, "list.tar.gz");
		byte[] data = "news.example,29\n".getBytes();
		try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(new FileOutputStream(tgz)))) {
			// The path holds a folder but the archive has no entry for it, so extractTarGz must
			// create list/ itself.
			TarArchiveEntry entry = new TarArchiveEntry("list/domains.txt");
			// The size must be set before putArchiveEntry, because the tar header records it.
			entry.setSize(data.length);
			tar.putArchiveEntry(entry);
			tar.write(data);
			tar.closeArchiveEntry();
		}
		FileUtil.extractTarGz(tgz.getPath(), dir.getPath());
		assertEquals("news.example,29\n", FileUtil.readText(dir + "/list/domains.txt"));
	}

	// The peer reads the line and closes without a reply.
	@Test
	public void sendAndReceiveGivesEmptyWithoutReply() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket s = server.accept()) {
					// Reads the one line and closes without writing anything, so the client sees
					// the end of the stream.
					new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
				} catch (Exception e) {
				}
			}).start();
			// With no reply, the result is an empty string rather than null.
			assertEquals("", SocketUtil.sendAndReceive("127.0.0.1", server.getLocalPort(), "ping", 2000));
		}
	}
}
