/*
 * Stand-in for the MailChimp API client's merge fields (rsg.mailchimp.api.lists), which no
 * registry serves. Only what BluSensorMailManager uses.
 */
package rsg.mailchimp.api.lists;

import java.util.LinkedHashMap;
import java.util.Map;

public class MergeFieldListUtil {

	private final Map<String, String> fields = new LinkedHashMap<String, String>();

	public void addEmail(String email) {
		fields.put("EMAIL", email);
	}

	public void addField(String name, String value) {
		fields.put(name, value);
	}

	public Map<String, String> getFields() {
		return fields;
	}
}
