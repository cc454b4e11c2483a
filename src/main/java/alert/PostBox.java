/*
 * Delivers alert emails on a dedicated thread. queueEmail puts a QueuedEmail on a bounded queue,
 * and run takes them one at a time and sends each through a new SmtpMailer built from the current
 * AlertConfig. Queued mail is delivered only while run executes on a started thread, whereas
 * sendEmail and sendTestEmail send on the caller's thread. Settings are read when an email is
 * sent, not when it is queued. As a result, an email is dropped if the SMTP setup is still
 * incomplete when the email is taken from the queue.
 */
package alert;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import javax.mail.MessagingException;

import app.file.StringUtil;
import app.config.VersionInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//--------------------------------------------------------------------------------------------------------------------------------------------
public class PostBox extends Thread {

	// --------------------------------------------------------------------------------------------------------------------------------------------
	private static PostBox instance = null;
	private Logger logger = null;
	private AlertConfig alertConfig = null;
	private BlockingQueue<QueuedEmail> emailQueue = null;
	private VersionInfo versionInfo = null;
	// --------------------------------------------------------------------------------------------------------------------------------------------

	private PostBox() {
		super();
		this.logger = LoggerFactory.getLogger(this.getClass());
		this.alertConfig = AlertConfig.getInstance();
		// Holds at most 1024 waiting emails.
		this.emailQueue = new ArrayBlockingQueue<>(1024);
		this.versionInfo = VersionInfo.getInstance();
	}
	// --------------------------------------------------------------------------------------------------------------------------------------------

	public static synchronized PostBox getInstance() {
		if (instance == null) {
			instance = new PostBox();
		}
		return instance;
	}
	// --------------------------------------------------------------------------------------------------------------------------------------------

	private void sendQueuedEmail(QueuedEmail email) {
		// Without a host and an admin address the email is logged and discarded, not put back on
		// the queue.
		if (!this.alertConfig.hasAlertSetup()) {
			this.logger.info("PostBox.sendEmail, An email discarded as the alert email setup inactive! - {}.", email.subject);
			return;
		}
		// /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
		SmtpMailer smtpMailer = new SmtpMailer(this.alertConfig.smtpHost, this.alertConfig.smtpPort, this.alertConfig.smtpEncType, this.alertConfig.smtpUser, this.alertConfig.smtpPasswd);
		// Every subject is prefixed with the application name followed by a comma and a space.
		String subject = this.versionInfo.getAppName() + ", " + email.subject;
		
		try {
			smtpMailer.sendHtml(subject, email.body, email.toAddress, email.fromAddress, email.ccAddresses);
			this.logger.info("PostBox.sendEmail, An alert email has been sent, {}.", email.subject);			
		} catch (Exception e) {
			this.logger.error("PostBox.sendEmail, {}", e.toString());
		}
		
		
	}
	// --------------------------------------------------------------------------------------------------------------------------------------------

	public void queueEmail(String subject, String body, String toAddress, String fromAddress, String ccAddresses) {
		try {
			// add throws IllegalStateException when all 1024 slots are taken. The catch logs it
			// and that email is lost, so callers are never blocked by a full queue.
			this.emailQueue.add(new QueuedEmail(subject, body, toAddress, fromAddress, ccAddresses));
			this.logger.info("PostBox.addEmail, An email added, {}.", subject);
		} catch (Exception e) {
			this.logger.error("PostBox.addEmail, {}", e.toString());
		}
		
	}
	// --------------------------------------------------------------------------------------------------------------------------------------------

	public void sendEmail(String subject, String body, String toAddress, String fromAddress, String ccAddresses) {
		try {
			// Uses the same setup check and send path as queued mail, but runs on the caller's
			// thread.
			this.sendQueuedEmail(new QueuedEmail(subject, body, toAddress, fromAddress, ccAddresses));
			this.logger.info("PostBox.sendEmail, An email has been sent, {}.", subject);
		} catch (Exception e) {
			String message = e.toString();
			if (StringUtil.isEmpty(message)) {
				message = e.toString();
			}
			this.logger.error("PostBox.sendEmail, {}", message);
		}
	}
	// --------------------------------------------------------------------------------------------------------------------------------------------

	public void sendTestEmail() throws MessagingException {
		// Settings are reloaded first so the test uses what was just saved. The setup check is
		// skipped, so missing values show up as an SMTP error.
		this.alertConfig.loadFromDatabase();
		String subject = "Test email for alert email setup.";
		String body = "This is a test email.";
		subject = this.versionInfo.getAppName() + ", " + subject;
		SmtpMailer smtpMailer = new SmtpMailer(this.alertConfig.smtpHost, this.alertConfig.smtpPort, this.alertConfig.smtpEncType, this.alertConfig.smtpUser, this.alertConfig.smtpPasswd);
		try {
			smtpMailer.sendHtml(subject, body, this.alertConfig.adminEmail, this.alertConfig.adminEmail, this.alertConfig.adminCc);
			this.logger.info("PostBox.test, A test email has been sent.");
		} catch (Exception e) {
			String message = e.toString();
			if (StringUtil.isEmpty(message)) {
				message = e.toString();
			}
			this.logger.error("PostBox.test, {}", message);
			// The exception is rethrown after logging so the caller sees the failure. Rethrowing a
			// caught Exception compiles under throws MessagingException because the try block
			// throws only that checked type.
			throw e;
		}
	}
	// --------------------------------------------------------------------------------------------------------------------------------------------

	@Override
	public void run() {
		while (true) {
			try {
				// take blocks until an email is queued, so the thread stays idle while nothing is
				// waiting; an interrupt is ignored and the loop waits again.
				QueuedEmail email = this.emailQueue.take();
				this.sendQueuedEmail(email);
			} catch (InterruptedException e) {
			}
		}
	}
	// --------------------------------------------------------------------------------------------------------------------------------------------
}
