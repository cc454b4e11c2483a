/*
 * Both ends of the login, logout, user and error-lookup commands. The client helpers send one
 * command over any TalkChannel and read one reply line. The handle methods parse a received line,
 * consult the DomainStore or ErrorStore singletons and write the reply to the peer. Client helpers
 * return false or null when the channel fails or the reply is missing.
 */
package nxd.listener;

import java.io.PrintWriter;

import nxd.filter.ErrorRecord;
import nxd.filter.ErrorStore;
import app.welvito.DomainStore;
import app.policy.UserRecord;

import org.slf4j.Logger;

public class TalkUtil {

	public static boolean login(final TalkChannel talkie,
	                final String ip, final String user) {

		String lip = ip;
		if (ip.startsWith("0:0:0:0:0:0:0:1"))
			lip = "127.0.0.1";

		String line = null;

		if (talkie.open() && talkie.sendLine(String.format("/L %s %s", lip, user)))
			line = talkie.readLine();
		else
			talkie.close();

		// The channel is closed after the command only when it reports itself unavailable;
		// otherwise the connection stays open for reuse.
		if (!talkie.isAvailable())
			talkie.close();

		return (null != line && line.equals("/OK")) ? true : false;
	}

	public static boolean loginTimed(final TalkChannel talkie,
	                final String ip, final String user) {

		String lip = ip;
		if (ip.startsWith("0:0:0:0:0:0:0:1"))
			lip = "127.0.0.1";

		String line = null;

		if (talkie.open() && talkie.sendLine(String.format("/LT %s %s", lip, user)))
			line = talkie.readLine();
		else
			talkie.close();

		if (!talkie.isAvailable())
			talkie.close();

		return (null != line && line.equals("/OK")) ? true : false;
	}

	/**
	 * ErrLookup Command
	 * 
	 * Send: [/E ip domain] Reply: [error record | /NOTFOUND]
	 */
	public static ErrorRecord lookupErr(final TalkChannel talkie,
	                final String ip, final String domain) {

		String line = null;
		if (talkie.open() && talkie.sendLine(String.format("/E %s %s", ip, domain)))
			line = talkie.readLine();
		else
			talkie.close();

		if (!talkie.isAvailable())
			talkie.close();

		// /NOTFOUND and a lost connection both map to null, so a caller cannot tell them apart.
		if (null == line || line.equals("/NOTFOUND"))
			return null;

		return ErrorRecord.parse(line);
	}

	public static void handleLogin(final Logger logger, final String line,
	                final PrintWriter writer) {

		final String msg = line.replaceFirst("/L ", "").trim();
		final String[] arr = msg.split("\\s+", 2);

		if (arr.length == 2) {
			final String ip = arr[0];
			final String user = arr[1];

			final DomainStore store = DomainStore.getInstance();
			// login reports whether a new session was created; either way the reply is /OK only if
			// findUser then returns a record, else /ERR.
			final boolean isNewSession = store.login(ip, user);
			final UserRecord ur = store.findUser(ip, user);

			if (null != ur) {
				if (isNewSession) {
					logger.info(
					                "TalkUtil.dealLogin, New login session for {}, {}",
					                ip, ur.username);
				} else {
					logger.debug(
					                "TalkUtil.dealLogin, Login session refreshed for {}, {}",
					                ip, ur.username);
				}

				writer.println("/OK");
				return;
			}

			logger.error(
			                "TalkUtil.dealLogin, Couldn't find the user {}, {}",
			                ip, user);
		}

		writer.println("/ERR");
	}

	public static void handleLogout(final Logger logger, final String line) {
		final String user = line.replaceFirst("/LO ", "").trim();
		final DomainStore store = DomainStore.getInstance();
		final String session = store.logout(user);

		if (null != session) {
			logger.info(
			                "TalkUtil.dealLogout, User logout, {}, {}",
			                user, session);
		}
	}

	public static void handleErrLookup(final String line,
	                final PrintWriter writer) {

		final String msg = line.replaceFirst("/E ", "").trim();
		ErrorRecord err = null;

		final String[] arr = msg.split("\\s+");

		// The lookup runs only with exactly an ip and a domain; any other token count replies
		// /NOTFOUND.
		if (arr.length == 2)
			err = ErrorStore.getInstance().find(arr[0], arr[1]);

		if (null == err)
			writer.println("/NOTFOUND");
		else
			writer.println(err.serialize());
	}

	public static void handleUserQuery(final String line,
	                final PrintWriter writer) {

		final String ip = line.replaceFirst("/FU ", "").trim();

		final DomainStore store = DomainStore.getInstance();
		final UserRecord ur = store.findUserByIp(ip);

		if (null != ur) {
			writer.println(ur.username);
		} else {
			writer.println("/NOTFOUND");
		}
	}
}
