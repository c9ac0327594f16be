/*
 * Gson model holding only a chat thread's numeric id.
 */
package de.seltato.meinchatportal.json;

import com.google.gson.annotations.SerializedName;

public class ChatThread {
	@SerializedName("id")
	private Number mThreadId;

	public Number getThreadId() {
		return mThreadId;
	}
}
