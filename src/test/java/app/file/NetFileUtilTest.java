package app.file;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

// The network and file helpers on this machine's loopback and temp folder.
public class NetFileUtilTest {

	static int openFiles() {
		return new File("/proc/self/fd").list().length;
	}

	// No time server on 127.0.0.1: each ntpDate gives up and keeps no socket.
	@Test
	public void ntpDateKeepsNoSocket() {
		LibNet.ntpHost = "127.0.0.1";
		LibNet.publicDns = "127.0.0.1";
		assertNull(LibNet.ntpDate(100));
		int before = openFiles();
		for (int i = 0; i < 3; i++)
			assertNull(LibNet.ntpDate(100));
		assertTrue(openFiles() < before + 3);
	}
}
