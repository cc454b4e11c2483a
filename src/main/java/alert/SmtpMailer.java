/*
 * Sends one email per call through JavaMail. The constructor turns host, port, encryption choice
 * and credentials into session properties once. Each send builds a MIME message with one sender,
 * one recipient and any copies, then hands it to Transport. The four public send methods differ
 * only in plain text versus HTML body and in whether a copy list is passed.
 */
package alert;

import java.security.Security;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import app.file.StringUtil;

//--------------------------------------------------------------------------------------------------------------------------------------------
public class SmtpMailer {

	//--------------------------------------------------------------------------------------------------------------------------------------------
	public static final int ENC_NONE = 0;
	public static final int ENC_SSL = 1;
	public static final int ENC_STARTTLS = 2;
	/**
	 * In seconds; converted to milliseconds for the connection timeout property, 16 * 1000 =
	 * 16000.
	 */
	private static final int CONNECT_TIMEOUT = 16; // 16 seconds
	//
	private Session session = null;
	private Properties properties = null;
	//--------------------------------------------------------------------------------------------------------------------------------------------

	public SmtpMailer(String host, int port, int encType, String user, String password) {
		super();
		this.properties = new Properties();
		this.properties.setProperty("mail.smtp.host", host);
		this.properties.setProperty("mail.smtp.port", port + ""); // 465 or 587, SSL - 465, TLS - 587.
		// Authentication is always requested, so the authenticator's credentials are used with
		// every server.
		this.properties.setProperty("mail.smtp.auth", "true");
		this.properties.setProperty("mail.smtp.connectiontimeout", (CONNECT_TIMEOUT * 1000) + "");
		// SSL connects through an SSL socket factory; STARTTLS upgrades a plain connection.
		if (encType == ENC_SSL) {
			this.properties.setProperty("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
			this.properties.setProperty("mail.smtp.ssl.protocols", "TLSv1.2");
		} else if (encType == ENC_STARTTLS) {
			this.properties.setProperty("mail.smtp.starttls.enable", "true");
			this.properties.setProperty("mail.smtp.ssl.protocols", "TLSv1.2");
		}
		// Session.getInstance builds a new session rather than the shared default one, so each
		// SmtpMailer keeps its own host and credentials.
		this.session = Session.getInstance(this.properties, new SmtpAuthenticator(user, password));
	}
	// --------------------------------------------------------------------------------------------------------------------------------------------

	private void send(String subject, String body, String toAddress, String fromAddress, String ccAddresses, boolean html) throws MessagingException {
		MimeMessage message = new MimeMessage(this.session);
		// InternetAddress rejects a malformed address with an AddressException, which is a
		// MessagingException, before anything is sent.
		message.setFrom(new InternetAddress(fromAddress));
		message.addRecipient(Message.RecipientType.TO, new InternetAddress(toAddress));
		if (StringUtil.isNotEmpty(ccAddresses)) {
			// The copy list is split on semicolons, so "a@x;b@y" yields two CC recipients; an
			// empty list adds none.
			for (String ccAddress : ccAddresses.split(";")) {
				message.addRecipient(Message.RecipientType.CC, new InternetAddress(ccAddress));
			}
		}
		message.setSubject(subject, "UTF-8");
		// Plain text goes through setText with UTF-8, while HTML sets the content type explicitly
		// so the body renders as markup.
		if (!html) {
			message.setText(body, "UTF-8");
		} else {
			message.setContent(body, "text/html; charset=UTF-8");
		}
		// Transport.send connects with the session properties, sends the message and closes the
		// connection, once per call.
		Transport.send(message);
	}
	// --------------------------------------------------------------------------------------------------------------------------------------------

	public void sendText(String subject, String body, String toAddress, String fromAddress, String ccAddresses) throws MessagingException {
		this.send(subject, body, toAddress, fromAddress, ccAddresses, false);
	}
	// --------------------------------------------------------------------------------------------------------------------------------------------

	public void sendHtml(String subject, String body, String toAddress, String fromAddress, String ccAddresses) throws MessagingException {
		this.send(subject, body, toAddress, fromAddress, ccAddresses, true);
	}
	// --------------------------------------------------------------------------------------------------------------------------------------------

	public void sendText(String subject, String body, String toAddress, String fromAddress) throws MessagingException {
		// Passes an empty copy list, which send skips.
		this.send(subject, body, toAddress, fromAddress, "", false);
	}
	// --------------------------------------------------------------------------------------------------------------------------------------------

	public void sendHtml(String subject, String body, String toAddress, String fromAddress) throws MessagingException {
		this.send(subject, body, toAddress, fromAddress, "", true);
	}
	// --------------------------------------------------------------------------------------------------------------------------------------------
	
	public static void main(String[] args) {

		// Clears the JDK's list of disabled TLS algorithms for this process before the sample
		// send.
		Security.setProperty("jdk.tls.disabledAlgorithms", "");
		// Sample run: SSL on port 465, with two copy addresses separated by a semicolon.
		SmtpMailer smtpMailer = new SmtpMailer(
				"mail.example",
				465,
				ENC_SSL,
				"sender@mail.example",
				"PASSWORD");

		try {
			smtpMailer.sendHtml("Sample SSL Test email..", "한글 <font color='red'>내용</font>..", "recipient@mail.example", "sender@mail.example"
					, "copy1@mail.example;copy2@mail.example");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
