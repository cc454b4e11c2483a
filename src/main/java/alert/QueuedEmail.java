/*
 * Carries one email's subject, HTML body, addresses and semicolon-separated copy list from
 * queueEmail to the PostBox sending thread.
 */
package alert;

class QueuedEmail {
	public String subject = null;
	public String body = null;
	public String toAddress = null;
	public String fromAddress = null;
	public String ccAddresses = null;

	public QueuedEmail(String subject, String body, String toAddress, String fromAddress, String ccAddresses) {
		this.subject = subject;
		this.body = body;
		this.toAddress = toAddress;
		this.fromAddress = fromAddress;
		this.ccAddresses = ccAddresses;
	}
	
}
