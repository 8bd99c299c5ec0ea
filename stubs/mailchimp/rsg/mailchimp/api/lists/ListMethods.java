/*
 * Stand-in for the MailChimp API client's list methods (rsg.mailchimp.api.lists), which no
 * registry serves. It keeps each list's subscribers in this process, and fails as the service
 * does: code 214 for an address already on the list, code 502 for an invalid address.
 */
package rsg.mailchimp.api.lists;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import rsg.mailchimp.api.MailChimpApiException;

public class ListMethods {

	private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

	private static final Map<String, Map<String, MergeFieldListUtil>> LISTS = new HashMap<String, Map<String, MergeFieldListUtil>>();

	public ListMethods(String apiKey) {
	}

	public boolean listSubscribe(String listId, String email, MergeFieldListUtil merge) throws MailChimpApiException {
		if (email == null || !EMAIL.matcher(email).matches()) {
			throw new MailChimpApiException("listSubscribe failed: code 502: Invalid Email Address: " + email);
		}
		synchronized (LISTS) {
			Map<String, MergeFieldListUtil> members = LISTS.get(listId);
			if (members == null) {
				members = new HashMap<String, MergeFieldListUtil>();
				LISTS.put(listId, members);
			}
			String key = email.toLowerCase();
			if (members.containsKey(key)) {
				throw new MailChimpApiException("listSubscribe failed: code 214: " + email + " is already subscribed to list " + listId);
			}
			members.put(key, merge);
		}
		return true;
	}
}
