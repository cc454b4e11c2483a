/*
 * Network helpers: string checks and conversions for IPv4 addresses, domains and URLs, plus probes
 * that open sockets, resolve names through a public DNS server, fetch URLs over HTTP and read the
 * time from an NTP server. The static settings publicDns and ntpHost are shared by the probes.
 * publicDns serves as the DNS server for A lookups, as a TCP target for reachability checks, and
 * as the remote end used to learn which local address routes outward. fetchUrl stores its last
 * failure in a static field that takeLastError reads and clears. The methods from isLocalPortInUse
 * to the end delegate to other methods here or to StringUtil.
 */
package app.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URL;
import java.util.Date;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

public class LibNet
{
	// The public DNS server and the NTP host this node asks; settings public_dns and ntp_server.
	public static String publicDns = "8.8.8.8";
	public static String ntpHost = "pool.ntp.org";

	private static Pattern ipv4Pattern = null;
	private static final String IPV4_REGEX = "^[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}$";
	/**
	 * fetchUrl and getHttpStatus send this when the caller gives a blank agent, and downloadFile
	 * always sends it; setUserAgent replaces it for all later requests.
	 */
	private static String userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/121.0.0.0 Safari/537.36";

	static
	{
		try
		{
			ipv4Pattern = Pattern.compile(IPV4_REGEX, Pattern.CASE_INSENSITIVE);
		}
		catch (PatternSyntaxException patternException)
		{
			System.out.println("LibNet.static, " + patternException.toString());
		}
	}

	/**
	 * Written by fetchUrl on failure and shared across all callers; takeLastError returns it and
	 * resets it to empty.
	 */
	private static String lastError = "";

	public static void setUserAgent(String value)
	{
		userAgent = value;
	}

	public static boolean isIpv4(String value)
	{
		return StringUtil.isNotBlank(value) && ipv4Pattern.matcher(value).matches();
	}

	public static boolean isIpv6(String a_value)
	{
		// Scoped addresses containing '%' are rejected. A value without ':' is refused before
		// getByName, which would otherwise try to resolve it as a host name.
		if (StringUtil.isBlank(a_value) || a_value.indexOf('%') > -1 || a_value.indexOf(':') == -1)
			return false;

		try
		{
			InetAddress v6Address = Inet6Address.getByName(a_value);

			if (v6Address != null)
				return true;
		}
		catch (Exception exception)
		{
		}

		return false;
	}

	public static boolean isWildcardDomain(String value)
	{
		// '*' is allowed only at index 0, so "*.example.com" passes while "a.*.com" fails; the
		// pattern then allows word characters, digits, '-' and '.'.
		return StringUtil.isNotBlank(value) && value.length() <= 255 && value.indexOf('*', 1) == -1 && !value.contains("..")
				&& !value.startsWith(".")
				&& value.matches("\\*?[\\w\\d-\\.]+");
	}

	public static boolean isPlainDomain(String value)
	{
		// Uses the same length, star and dot rules as isWildcardDomain, then rejects any listed
		// punctuation. '*', '-' and '.' are not in that list, so a leading "*." still passes, but
		// '_' fails here even though the wildcard check allows it.
		return StringUtil.isNotBlank(value) && value.length() <= 255 && value.indexOf('*', 1) == -1 && !value.contains("..")
				&& !value.startsWith(".")
				&& !value.matches(".*[`~!@#$%^&()_+={}\\[\\]\\|\\\\:\";'<>\\?,/].*");
	}

	public static boolean isEmail(String value)
	{
		return StringUtil.isNotBlank(value) && value.length() >= 3 && value.contains("@");
	}

	public static boolean isPrivateIp(String value)
	{
		// 10/8 and 192.168/16 are matched by prefix, and 172.16/12 by numeric range. Text that
		// isn't four numeric parts becomes 0 and falls outside that range.
		if (value.startsWith("192.168.") || value.startsWith("10."))
			return true;

		long ipValue = ipToLong(value);

		return ipValue >= ipToLong("172.16.0.0") && ipValue <= ipToLong("172.31.255.255");
	}

	public static String reverseIp(String value)
	{
		String[] shards = value.split("\\.");

		if (shards.length != 4)
			return null;

		return String.format("%s.%s.%s.%s", shards[3], shards[2], shards[1], shards[0]);
	}

	public static long ipToLong(String value)
	{
		String[] shards = value.split("\\.");

		if (shards.length != 4)
			return 0;

		long[] ipBytes = new long[4];

		for (int i = 0; i < shards.length; i++)
		{
			try
			{
				ipBytes[i] = Long.parseLong(shards[i]);
			}
			catch (Exception exception)
			{
				return 0;
			}
		}

		return (ipBytes[3] << 0) | (ipBytes[2] << 8) | (ipBytes[1] << 16) | (ipBytes[0] << 24);
	}

	public static String longToIp(long value)
	{
		StringBuilder buf = new StringBuilder();
		long byteBin;
		long mask = 0xFF;

		for (int i = 0; i < 4; i++)
		{
			byteBin = value & mask;

			// least significant byte goes first
			buf.insert(0, String.valueOf(byteBin));

			if (i < 3)
				buf.insert(0, '.');

			// shift 1 byte = 8 bits
			value >>= 8;
		}

		return buf.toString();
	}

	public static String getHostFromUrl(String url)
	{
		try
		{
			URL urlObject = new URL(url);

			return urlObject.getHost();
		}
		catch (Exception exception)
		{
		}

		return "";
	}

	// strip url upto domain part
	public static String getUrlBase(String url)
	{
		int slash = url.indexOf("/", url.indexOf("//") + 2);

		if (slash > -1)
			return url.substring(0, slash);

		return url;
	}

	public static String getMacAddress()
	{
		try
		{
			// Reads the hardware address of the interface that holds the local host's address; any
			// failure, including no matching interface, returns null.
			byte[] macBytes = NetworkInterface.getByInetAddress(InetAddress.getLocalHost()).getHardwareAddress();
			StringBuilder sb = new StringBuilder();

			for (int i = 0; i < macBytes.length; i++)
				sb.append(String.format("%02X%s", macBytes[i], (i < macBytes.length - 1) ? "-" : ""));

			return sb.toString();
		}
		catch (Exception exception)
		{
		}

		return null;
	}

	public static boolean isLoopback(String value)
	{
		// Prefix tests on the text only; no name is resolved.
		return value.startsWith("127.0.0.1") || value.startsWith("0:0:0:0:0:0:0:1") || value.startsWith("localhost");
	}

	public static boolean isPortOpen(String host, int port, int timeoutMillis)
	{
		// A TCP connect that succeeds within the timeout counts as open, and the socket is closed
		// at once.
		Socket socket = SocketUtil.openSocket(host, port, timeoutMillis);

		if (socket == null)
			return false;

		SocketUtil.closeSocket(socket);

		return true;
	}

	public static String googleDnsLookup(String host)
	{
		try
		{
			Lookup lookup = new Lookup(host, Type.A);
			Resolver resolver = new SimpleResolver(publicDns);

			// Six seconds for the query to publicDns, which is asked directly instead of the
			// system resolver.
			resolver.setTimeout(6);

			lookup.setResolver(resolver);

			Record[] records = lookup.run();

			// Returns the first record's address text; no records or any failure returns null.
			for (Record record : records)
				return record.rdataToString();
		}
		catch (Exception exception)
		{
			System.out.println("LibNet.googleDnsLookup, " + exception);
		}

		return null;
	}

	public static boolean isInternetReachable(int highPort)
	{
		// Tries a direct TCP connect to publicDns on the given port first, then to the address
		// that an A lookup of publicDns returns, with one second for each.
		if (isPortOpen(publicDns, highPort, 1000))
			return true;

		String ip = googleDnsLookup(publicDns);

		if (ip != null)
			return isPortOpen(ip, highPort, 1000);

		return false;
	}

	public static boolean isLocalhostReachable(int port)
	{
		// Connects to the IPv4 loopback address with a 100 ms limit.
		return isPortOpen("127.0.0.1", port, 100);
	}

	public static String getSystemIp(String host)
	{
		Socket socket = null;
		String ip = null;

		try
		{
			socket = new Socket();
			// Connecting to port 80 makes the OS choose the local interface for that route, and
			// that interface's address is read from the socket. The finally block closes the
			// socket on every path.
			socket.connect(new InetSocketAddress(host, 80), 1000);

			if ((ip = socket.getLocalAddress().getHostAddress()) != null)
				return ip;

			if ((ip = InetAddress.getLocalHost().getHostAddress()) != null)
				return ip;

			return null;
		}
		catch (Exception exception)
		{
			System.out.println("LibNet._getSystemIp, " + exception.toString());
		}
		finally
		{
			try
			{
				if (socket != null)
					socket.close();
			}
			catch (Exception exception)
			{
			}
		}

		return null;
	}

	public static String getPublicIp()
	{
		String ip = getSystemIp(publicDns);

		if (ip == null)
		{
			ip = googleDnsLookup(publicDns);

			if (ip != null)
				ip = getSystemIp(ip);
		}

		if (ip == null)
			ip = "127.0.0.1";

		return ip;
	}

	public static String fetchUrl(String a_value, int a_openTimeout, int a_readTimeout, String charSet, int a_maxLength, String a_userAgent)
	{
		URL url = null;
		HttpURLConnection conn = null;

		try
		{
			url = new URL(a_value);
			conn = (HttpURLConnection) url.openConnection();
			// Timeouts are given in seconds and converted to milliseconds; 0 means no limit for
			// HttpURLConnection.
			conn.setConnectTimeout(1000 * a_openTimeout);
			conn.setReadTimeout(1000 * a_readTimeout);

			if (StringUtil.isNotBlank(a_userAgent))
				conn.setRequestProperty("User-Agent", a_userAgent);
			else
				conn.setRequestProperty("User-Agent", userAgent);

			// User info in the URL (user:password before the host) is Base64-encoded and sent as a
			// Basic Authorization header.
			if (url.getUserInfo() != null)
				conn.setRequestProperty("Authorization", "Basic " + new String(new Base64().encode(url.getUserInfo().getBytes())));
		}
		catch (Exception exception)
		{
			lastError = exception.toString();

			return null;
		}

		StringBuilder buf = new StringBuilder();
		BufferedReader br = null;
		String line = null;
		int lineCount = 0;

		try
		{
			if (StringUtil.isNotBlank(charSet))
				br = new BufferedReader(new InputStreamReader(conn.getInputStream(), charSet));
			else
				br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

			while ((line = br.readLine()) != null)
			{
				buf.append(line);
				buf.append("\n");

				// a_maxLength counts lines, not characters; 0 or less reads to the end.
				if (a_maxLength > 0 && ++lineCount >= a_maxLength)
					break;
			}
		}
		catch (Exception exception)
		{
			lastError = exception.toString();

			System.out.println(lastError);

			return null;
		}
		finally
		{
			try
			{
				if (br != null)
					br.close();
			}
			catch (Exception exception)
			{
			}
		}

		// Every line is given a trailing "\n", and trim then drops the last one along with any
		// outer whitespace.
		return buf.toString().trim();
	}

	public static String fetchUrl(String a_value, int a_openTimeout, int a_readTimeout, String a_charSet, int a_maxLength)
	{
		return fetchUrl(a_value, a_openTimeout, a_readTimeout, a_charSet, a_maxLength, "");
	}

	public static String fetchUrl(String a_value, int a_openTimeout, int a_readTimeout)
	{
		return fetchUrl(a_value, a_openTimeout, a_readTimeout, null, 0);
	}

	public static String fetchUrl(String a_value, int a_timeout)
	{
		return fetchUrl(a_value, a_timeout, a_timeout, null, 0);
	}

	public static String fetchUrl(String a_value)
	{
		// Zero timeouts: the connect and reads may block without limit.
		return fetchUrl(a_value, 0, 0, null, 0);
	}

	public static Date ntpDate(int timeoutMillis)
	{
		NTPUDPClient timeClient = new NTPUDPClient();
		timeClient.setDefaultTimeout(timeoutMillis);
		InetAddress inetAddress = null;
		TimeInfo timeInfo = null;
		Date date = null;
		long returnTime = 0;

		try
		{
			// Tries ntpHost through the system resolver first; on failure, the block below
			// resolves it through publicDns and tries once more.
			inetAddress = InetAddress.getByName(ntpHost);
			timeInfo = timeClient.getTime(inetAddress);
			// Uses the server's transmit timestamp, with no correction for network delay.
			returnTime = timeInfo.getMessage().getTransmitTimeStamp().getTime();
			date = new Date(returnTime);
		}
		catch (Exception exception)
		{
			System.out.println("LibNet.ntpdate, " + exception.toString());
		}

		if (date == null)
		{
			inetAddress = null;

			try
			{
				inetAddress = InetAddress.getByName(googleDnsLookup(ntpHost));
				timeInfo = timeClient.getTime(inetAddress);
				returnTime = timeInfo.getMessage().getTransmitTimeStamp().getTime();
				date = new Date(returnTime);
			}
			catch (Exception exception)
			{
				System.out.println("LibNet.ntpdate, " + exception.toString());
			}
		}

		// The UDP client is closed on every path; the result is null if both attempts fail.
		timeClient.close();

		return date;
	}

	public static String getDomainParent(String a_value)
	{
		// "a.b.com" gives "b.com". A name with no dot comes back whole, because indexOf gives -1
		// and the substring starts at 0.
		return a_value.substring(a_value.indexOf('.') + 1);
	}

	public static String getUrlOrigin(String a_value)
	{
		// find the position after protocol
		int slash = a_value.indexOf('/', 8);

		if (slash > -1)
			return a_value.substring(0, slash);

		return a_value;
	}

	public static boolean downloadFile(String a_value, String a_target, int openTimeoutSeconds, int readTimeoutSeconds, long a_maxlength, boolean a_verbose)
	{
		URL url = null;
		HttpURLConnection conn = null;

		try
		{
			url = new URL(a_value);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(1000 * openTimeoutSeconds);
			conn.setReadTimeout(1000 * readTimeoutSeconds);
			conn.setRequestProperty("User-Agent", userAgent);

			if (url.getUserInfo() != null)
				conn.setRequestProperty("Authorization", "Basic " + new String(new Base64().encode(url.getUserInfo().getBytes())));
		}
		catch (Exception exception)
		{
			return false;
		}

		InputStream is = null;
		OutputStream os = null;
		int read = 0;
		int counter = 0;
		long totalRead = 0;
		byte[] buffer = new byte[1024];

		try
		{
			is = conn.getInputStream();
			// The target file is created or overwritten before the first byte arrives.
			os = new FileOutputStream(new File(a_target));

			while ((read = is.read(buffer)) != -1)
			{
				os.write(buffer, 0, read);
				totalRead += read;

				// a_maxlength is in bytes and is checked after each write of up to 1024 bytes, so
				// the file may pass it by up to one buffer. Stopping there still returns true, and
				// finally closes both streams.
				if (a_maxlength > 0 && totalRead >= a_maxlength)
					return true;

				// One '#' every 50 reads, so at most every 50 KB.
				if (++counter % 50 == 0 && a_verbose)
					System.out.print('#');
			}

			if (a_verbose)
				System.out.println("");
		}
		catch (Exception exception)
		{
			return false;
		}
		finally
		{
			try
			{
				if (is != null)
					is.close();
			}
			catch (Exception exception)
			{
			}

			try
			{
				if (os != null)
					os.close();
			}
			catch (Exception exception)
			{
			}
		}

		return true;
	}

	public static int getHttpStatus(String a_value, int a_openTimeout, int a_readTimeout, String a_userAgent)
	{
		HttpURLConnection connection = null;

		try
		{
			URL u = new URL(a_value);
			connection = (HttpURLConnection) u.openConnection();
			connection.setConnectTimeout(1000 * a_openTimeout);
			connection.setReadTimeout(1000 * a_readTimeout);

			if (StringUtil.isNotBlank(a_userAgent))
				connection.setRequestProperty("User-Agent", a_userAgent);
			else
				connection.setRequestProperty("User-Agent", userAgent);

			connection.connect();

			// Returns the HTTP status code; any failure prints the stack trace and returns 0.
			int status = connection.getResponseCode();

			connection.disconnect();

			return status;
		}
		catch (Exception exception)
		{
			if (connection != null)
				connection.disconnect();

			exception.printStackTrace();
		}

		return 0;
	}

	public static String getLocalIp()
	{
		try
		{
			return InetAddress.getLocalHost().getHostAddress();
		}
		catch (Exception exception)
		{
		}

		// Returns the loopback address text when the local host cannot be resolved.
		return "127.0.0.1";
	}

	public static String getLocalHostName()
	{
		try
		{
			return InetAddress.getLocalHost().getHostName();
		}
		catch (Exception exception)
		{
		}

		// Falls back to the loopback address text, not to a host name.
		return "127.0.0.1";
	}

	public static boolean isPrivateReverseDns(String a_value)
	{
		// Reverse names list octets backwards, so 10/8 ends in ".10.in-addr.arpa" and 192.168/16
		// ends in ".168.192.in-addr.arpa".
		if (a_value.endsWith(".10.in-addr.arpa") || a_value.endsWith(".168.192.in-addr.arpa"))
			return true;

		if (a_value.endsWith(".172.in-addr.arpa"))
		{
			String[] shards = a_value.split("\\.");

			if (shards.length < 4)
				return false;

			// "5.4.20.172.in-addr.arpa" splits into [5,4,20,172,in-addr,arpa], and index length-4
			// gives 20, the second octet; 16 to 31 counts as private.
			int second172 = StringUtil.toInt(shards[shards.length - 4]);

			return second172 >= 16 && second172 <= 31;
		}

		return false;
	}

	public static String takeLastError()
	{
		String error = lastError;

		lastError = "";

		return error;
	}

	public static String normalizeIp(String a_value)
	{
		String[] shards = a_value.split("\\.");
		StringBuilder buf = new StringBuilder();

		for (int i = 0; i < shards.length; i++)
		{
			if (i > 0)
				buf.append('.');

			buf.append(String.format("%03d", StringUtil.toInt(shards[i])));
		}

		return buf.toString();
	}

	// Sets JVM network properties from a list such as "java.net.preferIPv4Stack=true"; a name
	// without a value is set to "true".
	public static void applyNetOption(String a_value)
	{
		// Splits on commas, semicolons and whitespace; "a=1, b" sets a to "1" and b to "true".
		for (String option : a_value.trim().split("[,;\\s]+"))
		{
			// A leading comma or semicolon survives trim and yields an empty first token, which is
			// skipped here.
			if (option.isEmpty())
				continue;

			// Splits only at the first '=', so the value itself may contain '='.
			int pos = option.indexOf('=');

			if (pos < 0)
				System.setProperty(option, "true");
			else
				System.setProperty(option.substring(0, pos), option.substring(pos + 1));
		}
	}

	public static boolean isLocalPortInUse(int port)
	{
		// True when something accepts connections on that loopback port.
		return isLocalhostReachable(port);
	}

	public static boolean isPortInUse(String host, int port, int timeoutMillis)
	{
		return isPortOpen(host, port, timeoutMillis);
	}

	// This machine's own address, without asking any outside host.
	public static String getDefaultIp()
	{
		return getLocalIp();
	}

	public static boolean isBlank(String value)
	{
		return StringUtil.isBlank(value);
	}

	public static boolean isValidEmail(String value)
	{
		return isEmail(value);
	}

	public static boolean isValidDomain(String value)
	{
		return isPlainDomain(value);
	}

	public static boolean isValidWhitelistDomain(String value)
	{
		return isWildcardDomain(value);
	}

	public static boolean isLocalAddr(String value)
	{
		return isLoopback(value);
	}
}
