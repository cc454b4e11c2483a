/*
 * Runs a single-threaded TCP server on the login port that reads one command line per connection
 * and updates user login state. The accept loop hands each socket to _dealClientSocket, which
 * picks a handler by the line's prefix. Most handlers split the line on whitespace and then go
 * through _dealLogin, which records the login in DomainStore, looks the user up and reports new
 * sessions to UdpTalkie. Only /PING, /LNX and /LM can write a reply; the other commands answer
 * nothing, and the connection is closed after the single line. The client's own address is used as
 * the IP unless the command carries one.
 */
package nxd.listener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import admin.AppConfig;
import log.async.LogWriter;
import nxd.filter.ReasonNames;
import nxd.filter.Session;
import dns.resolver.HostResolver;
import app.welvito.DomainStore;
import app.welvito.TokenGenerator;
import app.policy.UserRecord;
import app.file.LibNet;
import app.file.StringUtil;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginListener extends Thread {
	private Logger logger = null;
	private AppConfig config = null;
	private DomainStore userStore = null;
	private TokenGenerator tokenGenerator = null;
	private LogWriter dispatcher = null;
	private HostResolver hostResolver = null;

	public LoginListener() {
		setName("LoginListener");
		logger = LoggerFactory.getLogger(getClass());
		config = AppConfig.getInstance();
		userStore = DomainStore.getInstance();
		tokenGenerator = TokenGenerator.getInstance();
		dispatcher = LogWriter.getInstance();
		hostResolver = HostResolver.getInstance();
	}

	/**
	 * The login is recorded first and the user looked up afterwards, so a null result means the
	 * store had no user for this IP and name. The azure flag only lowers a lookup miss from error
	 * to debug. A new session, as opposed to a refresh, is also passed to UdpTalkie.addNewLogin.
	 */
	private UserRecord _dealLogin(String uname, String ip, String src, boolean azure) {
		final boolean isLoginUpdated = userStore.login(ip, uname);
		UserRecord user = userStore.findUser(ip, uname);
		if (user == null) {
			if (azure) {
				logger.debug("LoginListener._dealLogin, Couldn't find an Azure user for {}, {}, agentName = {}.", ip, uname, src);
			} else {
				logger.error("LoginListener._dealLogin, Couldn't find the user {}, {}, agentName = {}.", ip, uname, src);
			}
		} else {
			if (isLoginUpdated) {
				logger.info("LoginListener._dealLogin, New login session by {} request for {}, {}.", src, ip, user.username);
				UdpTalkie.getInstance().addNewLogin(ip, user.username);
			} else {
				logger.debug("LoginListener._dealLogin, Login session refreshed by {} request for {}, {}.", src, ip, user.username);
			}
		}
		return user;
	}

	private UserRecord _dealLoginDefault(String uname, String ip, String src) {
		return _dealLogin(uname, ip, src, false);
	}
	
	private void _dealLoginRequest(String uname, String ip, String src) {
		// The whole trimmed line is used as the user name, so an unrecognised command, such as
		// "/LHU" without a trailing space, lands here as a name.
		uname = uname.trim();
		_dealLoginDefault(uname, ip, src);
	}

	private void _dealNxLogin(String line, String ip, PrintWriter out) {
		// Request from nxclient
		String uname = line.replaceFirst("/LNX ", "").trim(); // <username> 
		UserRecord user =_dealLoginDefault(uname, ip, "NxClient");
		
		if (user == null) {
			out.println("/ERR"); // couldn't find the ip/uname pair
			return;
		}
		out.println("/OK");
	}

	private void _dealHostUser(String line) {
		// /LHU <host> <username>
		// host and ip are interchangeable
		final String DELIM = "\\s+";
		line = line.replaceFirst("/LHU ", "").trim();
		String[] array = line.split(DELIM);
		// Exactly two tokens are required; "/LHU pc01 alice extra" has three, so it is logged and
		// dropped.
		if (array.length != 2) {
			logger.error("LoginListener.dealHostUser, Protocol error! - {}", line);
			return;
		}

		String host = array[0];
		String uname = array[1];
		String ip = host;

		// A non-IPv4 host, such as a host name or an IPv6 literal, is resolved first; an empty
		// result stops the login below.
		if (!LibNet.isIpv4(host)) {
			ip = hostResolver.resolve(host);
		}

		if (StringUtil.isEmpty(ip)) {
			logger.error("LoginListener.dealHostUser, Couldn't find the IP address! - {}", host);
			return;
		}

		_dealLoginDefault(uname, ip, "NxMapper");
	}

	private void _dealHostLogout(String line) {
		// /LHO <ip> <username>
		final String DELIM = "\\s+";
		line = line.replaceFirst("/LHO ", "").trim();

		String[] a = line.split(DELIM);
		if (a.length != 2) {
			logger.error("LoginListener.dealHostLogout, Protocol error! - {}", line);
			return;
		}
		String ip = a[0];
		String uname = a[1];
		// Unlike /LHU, no resolution is done here, so the first token must already be an IPv4
		// address.
		if (!LibNet.isIpv4(ip)) {
			logger.error("LoginListener.dealHostLogout, Not a valid IP! - {}", ip);
			return;
		}

		// The name only has to exist in the store. The logout below is passed just the IP, not the
		// name.
		UserRecord user = userStore.findUserByName(uname);
		if (user == null) {
			logger.error("LoginListener.dealHostLogout, Couldn't find the user {}, {}", ip, uname);
			return;
		}

		_dealLogout(ip);
	}

	private void _dealLogout(String ip) {
		String uname = userStore.logout(ip);
		// The name returned by logout is logged only when it is non-empty.
		if (!StringUtil.isEmpty(uname)) {
			logger.info("LoginListener.dealLogout, User logout, {}, {}", ip, uname);
		}
		// On a slave node the logout is also forwarded through UdpTalkie.
		if (config.isSlaveNode) {
			UdpTalkie.getInstance().logout(ip);
		}
	}

	private void _dealAzureLogin(String line, String ip) {
		// AL <id> <username>
		if (config.isSlaveNode) return;
		final String DELIM = "\\s+";
		line = line.replaceFirst("/AL ", "").trim();
		String[] array = line.split(DELIM);
		// A line with fewer than two tokens is ignored; extra tokens are accepted.
		if (array.length < 2) return;
		String id = array[0];
		String uname = array[1];
		// The user is found by the connecting IP, not by the name in the line; that name goes only
		// into agentName.
		UserRecord user = userStore.findUserByIp(ip);
		if (user == null) {
			logger.info("LoLdAL, Couldn't find a user associated to {}", ip);
		} else {
			// No login is performed here. The session object is built only as a record and queued
			// on the LogWriter.
			Session session = new Session();
			session.active = true;
			session.agentName = uname;
			session.cltIp = ip;
			session.user = user;
			// The token is derived from the user attribute named by loginKeyColumn.
			session.token = tokenGenerator.generate(session.user.getAttribute(config.loginKeyColumn));
			session.reasonId = 121;
			session.reasonText = ReasonNames.getName(session.reasonId);
			session.serverName = config.serverName;
			dispatcher.enqueueRecord(session);
		}
	}

	private void _dealCxLogon(String dom, String usr, String machine, String ip, String azureDomain,
			String privateKeyAttributeName) {
		
		UserRecord user = null;
		logger.debug("LoginListener._dealCxlogon, uname = {}, azUname = {}.", usr, privateKeyAttributeName);
		
		// try the Azure domain first when one is given
		if (StringUtil.isNotEmpty(azureDomain)) {
			// When an Azure domain is given, the name is first tried as user@domain, so alice with
			// corp becomes alice@corp; a miss there is logged only at debug level.
			user = _dealLogin(usr + "@" + azureDomain, ip, "CxLogon-" + machine, true);
		}

		// then search the cx domain
		if (user == null) {
			user = _dealLoginDefault(usr, ip, "CxLogon-" + machine);
		}
		// If both lookups miss and Azure is enabled, a login request is created under the
		// configured Azure domain and the plain lookup is retried. Otherwise a request is created
		// with the machine name and is logged only if creation reports true.
		if (user == null) {
			if (config.azureEnabled) {
				DomainStore.getInstance().createLoginRequest(usr, ip, config.azureDomainName);
				// we need to search again
				_dealLoginDefault(usr, ip, "CxLogon-" + machine);
			} else {
				if (userStore.createLoginRequest(usr, ip, machine)) {
					logger.info("LoginListener._dealCxlogon, We created a login request for {}.", usr);
				}
			}
		}
	}

	private void _dealCxLogonRequest(String line, String ip) {
		// CXL domain user machine
		final String DELIM = "\\s+";
		line = line.replaceFirst("/CXL ", "").trim();
		String[] array = line.split(DELIM);
		// Exactly three tokens are required; any other count is dropped with no reply. The empty
		// Azure domain passed below skips the Azure lookup.
		if (array.length != 3) return;
		String domain = array[0];
		String username = array[1];
		String machine = array[2];
		_dealCxLogon(domain, username, machine, ip, "", "");
	}
	private void _dealCxLogonBase64(String line, String ip) {
		// CXB domain base64(user) machine [azureDomain] [base64(privateKeyAttributeName)]
		final String DELIM = "\\s+";
		line = line.replaceFirst("/CXB ", "").trim();
		String[] array = line.split(DELIM);
		// At least three tokens are needed; the fourth (Azure domain) and fifth (encoded key name)
		// are optional.
		if (array.length < 3) return;
		String domain = array[0];
		String username = array[1];
		String machine = array[2];
		
		String azureDomain = "";
		if (array.length > 3) {
			// the MD5 of an empty string stands for no domain
			if (!array[3].equals("d41d8cd98f00b204e9800998ecf8427e")) {
				azureDomain = array[3];
			}
		}
		// With no fifth token the key name stays empty, and decoding it yields an empty string.
		String encodedKeyName = "";
		if (array.length > 4) {
			encodedKeyName = array[4];
		}
		// The user name arrives Base64-encoded and is decoded as UTF-8 before lookup; the domain
		// and machine are used as sent.
		_dealCxLogon(domain, new String(Base64.decodeBase64(username.getBytes()), StandardCharsets.UTF_8), 
				machine, ip, azureDomain, new String(Base64.decodeBase64(encodedKeyName.getBytes()), StandardCharsets.UTF_8));
	}
	
	private void _dealLoginCheck(String line, PrintWriter out) {
		// LM <ip> <auth code>
		final String DELIM = "\\s+";
		line = line.replaceFirst("/LM ", "").trim();
		String[] array = line.split(DELIM);
		// A malformed line gets no reply at all, so a caller waiting for /OK or /ERR reads end of
		// stream when the socket closes.
		if (array.length != 2) return;
		String ip = array[0];
		String authCode = array[1];
		// The auth code is passed in the user-name slot, so the lookup is by IP and code.
		UserRecord user = _dealLoginDefault(authCode, ip, "Login-page");
		if (user != null) {
			out.println("/OK");
		} else {
			out.println("/ERR");
		}
	}

	private void _dealClientSocket(Socket s) {
		BufferedReader in = null;
		PrintWriter out = null;
		try {
			in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true);
			// Only the first line is read. The 2-second socket timeout makes a silent client raise
			// an exception here, which ends in the catch below.
			String line = in.readLine();
			if (line != null) {
				logger.debug("LoLdCS, {}", line);
				// The peer's address is the IP used by commands that do not carry one.
				String ip = s.getInetAddress().getHostAddress();
				line = line.trim();

				// /LO must match exactly, but /PING is tested without a trailing space, so
				// "/PINGX" also counts as a ping. Any line that matches none of the tests is taken
				// as a bare user name.
				if (line.equals("/LO")) {
					// logout
					_dealLogout(ip);
				} else if (line.startsWith("/LHU ")) {
					_dealHostUser(line);
				} else if (line.startsWith("/LHO ")) {
					_dealHostLogout(line);
				} else if (line.startsWith("/AL ")) {
					_dealAzureLogin(line, ip);
					// There's no response.
				} else if (line.startsWith("/PING")) {
					// health check
					out.println("/OK");
				} else if (line.startsWith("/LNX ")) {
					// nx login
					_dealNxLogin(line, ip, out);
				} else if (line.startsWith("/CXL ")) {
					// CXL dom user machine
					_dealCxLogonRequest(line, ip);
				} else if (line.startsWith("/CXB ")) {
					// CXB dom base64 user machine [azureDomain] [base64 key]
					_dealCxLogonBase64(line, ip);
				} else if (line.startsWith("/LM ")) {
					// machine login
					_dealLoginCheck(line, out);
				} else {
					// login request with uname
					_dealLoginRequest(line, ip, "NxLogon");
				}
			}
		} catch (Exception e) {
			// Any failure, including a read timeout, is printed, and the finally block still
			// closes the connection.
			System.out.println("LoLr, dealCltSock: " + e);
		} finally {
			// The streams and the socket are closed on every path, so each connection carries
			// exactly one command.
			try {
				if (in != null) in.close();
				if (out != null) out.close();
				s.close();
			} catch (Exception e) {
				// ignored
			}
		}
	}

	@Override
	public void run() {
		ServerSocket ss = null;
		try {
			// The backlog is 5; if the bind fails, the thread ends at once.
			ss = new ServerSocket(config.loginPort, 5, InetAddress.getByName(config.bindAddress));
		} catch (Exception e) {
			System.out.println("LoLr, " + e);
			return;
		}
		while (true) {
			try {
				// Connections are served one after another on this thread, so a slow client can
				// delay the next one by up to the 2-second read timeout.
				Socket s = ss.accept();
				s.setSoTimeout(2000); // 2 secs
				_dealClientSocket(s);
			} catch (Exception e) {
				// Per-connection errors are printed and the accept loop goes on.
				System.out.println("LoLr, " + e);
			}
		}
	}
}
