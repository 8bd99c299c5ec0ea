/*
 * Stand-in for the MailChimp API client's exception (rsg.mailchimp.api), which no registry serves.
 * Only what BluSensorMailManager uses.
 */
package rsg.mailchimp.api;

public class MailChimpApiException extends Exception {

	public MailChimpApiException(String message) {
		super(message);
	}
}
