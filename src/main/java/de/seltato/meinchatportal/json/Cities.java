package de.seltato.meinchatportal.json;

import com.google.gson.annotations.SerializedName;

/**
 * A city the server offers when a zipcode is ambiguous.
 */
public class Cities {
	/**
	 * Set by Gson from the JSON key "name"; the Java field name does not matter for parsing.
	 */
	@SerializedName("name")
	private String mName;

	public String getName() {
		return mName;
	}
}
