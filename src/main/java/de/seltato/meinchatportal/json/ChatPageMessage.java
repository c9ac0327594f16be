/*
 * Gson model of one chat message with a nickname, HTML text and two numeric colour codes. It also
 * holds enums that pair colour constants with colour resource ids.
 */
package de.seltato.meinchatportal.json;

import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import com.google.gson.annotations.SerializedName;

import de.seltato.meinchatportal.R;

public class ChatPageMessage {

	@SerializedName("id")
	private Number mId;
	@SerializedName("nickname")
	private String mNickname;
	@SerializedName("text")
	private String mMessageText;
	@SerializedName("color_nickname")
	private Number mColorNickname;
	@SerializedName("color_text")
	private Number mColorMessageText;

	public Number getId() {
		return mId;
	}

	public Spanned getNickname() {
		// Converts the HTML markup into styled text, and a missing nickname becomes an empty
		// Spanned rather than null.
		return mNickname == null ? new SpannableStringBuilder("") : Html.fromHtml(mNickname);
	}

	public Spanned getMessageText() {
		return mMessageText == null ? new SpannableStringBuilder("") : Html.fromHtml(mMessageText);
	}

	public Number getColorNickname() {
		return mColorNickname;
	}

	public Number getColorMessageText() {
		return mColorMessageText;
	}

	public enum ColorNickname {
		/**
		 * DEFAULT holds 0, which is never a valid resource id, so it names no colour resource.
		 */
		DEFAULT(0),
		GREEN(R.color.light_green),
		TURQUOISE(R.color.light_cyan),
		RED(R.color.red),
		GREEN_TURQUOIS(R.color.light_green_cyan),
		MAGENTA(R.color.magenta);

		private final int mColorResId;

		ColorNickname(final int colorResid) {
			mColorResId = colorResid;
		}

		public int getColorResId() {
			return mColorResId;
		}
	}

	public enum ColorText {
		DEFAULT(0),
		RED(R.color.red),
		/**
		 * The NO_ constants also hold 0 like DEFAULT, so none of them maps to a colour resource.
		 */
		NO_1(0),
		NO_2(0),
		NO_3(0),
		MAGENTA(R.color.magenta),
		CYAN(R.color.cyan),
		NO_4(0);

		private final int mColorResId;

		ColorText(final int colorResid) {
			mColorResId = colorResid;
		}

		public int getColorResId() {
			return mColorResId;
		}
	}

}
