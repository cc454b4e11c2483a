/*
 * Supplies the fixed SMTP user name and password that SmtpMailer passes in, so the mail session
 * can log in whenever the server asks for authentication.
 */
package alert;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

//--------------------------------------------------------------------------------------------------------------------------------------------
class SmtpAuthenticator extends Authenticator {
	//--------------------------------------------------------------------------------------------------------------------------------------------
	final String username;
	final String password;
	//--------------------------------------------------------------------------------------------------------------------------------------------

	SmtpAuthenticator(String username, String password) {
		super();
		this.username = username;
		this.password = password;
	}
	//--------------------------------------------------------------------------------------------------------------------------------------------

	protected PasswordAuthentication getPasswordAuthentication() {
		// JavaMail calls this while connecting, because SmtpMailer turns authentication on; each
		// call returns a new object holding the same two values.
		return new PasswordAuthentication(this.username, this.password);
	}
	//--------------------------------------------------------------------------------------------------------------------------------------------

}
