/*
 * Gson model of a server-described action with a type, caption, description and up to two buttons.
 * Each button has its own text, action string and parameter map. Instances can be passed between
 * components as a Parcelable. The getters return the raw values without defaults, so any of them
 * may be null when the JSON lacked the key.
 */
package de.seltato.meinchatportal.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class ActionObject implements Parcelable {
	@SerializedName("type")
	private String mType;
	@SerializedName("caption")
	private String mTitle;
	@SerializedName("description")
	private String mDescription;
	@SerializedName("button_text")
	private String mFirstButtonText;
	@SerializedName("button_action")
	private String mFirstButtonAction;
	/**
	 * Deserialised from a JSON object of string values, and stays null when button_params is
	 * absent.
	 */
	@SerializedName("button_params")
	private HashMap<String,String> mFirstButtonParams;
	@SerializedName("button_second_text")
	private String mSecondButtonText;
	@SerializedName("button_second_action")
	private String mSecondButtonAction;
	@SerializedName("button_second_params")
	private HashMap<String, String> mSecondButtonParams;

	public String getType() {
		return mType;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getFirstButtonText() {
		return mFirstButtonText;
	}

	public String getFirstButtonAction() {
		return mFirstButtonAction;
	}

	public HashMap<String, String> getFirstButtonParams() {
		return mFirstButtonParams;
	}

	public String getSecondButtonText() {
		return mSecondButtonText;
	}

	public String getSecondButtonAction() {
		return mSecondButtonAction;
	}

	public HashMap<String, String> getSecondButtonParams() {
		return mSecondButtonParams;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(mType);
		dest.writeString(mTitle);
		dest.writeString(mDescription);
		dest.writeString(mFirstButtonText);
		dest.writeString(mFirstButtonAction);
		// HashMap is Serializable, so each parameter map travels as one serialized object. A null
		// map is written as null and read back as null.
		dest.writeSerializable(mFirstButtonParams);
		dest.writeString(mSecondButtonText);
		dest.writeString(mSecondButtonAction);
		dest.writeSerializable(mSecondButtonParams);
	}

	/**
	 * Reads in the exact order writeToParcel writes, so reordering either side shifts every later
	 * field. The casts on the maps are unchecked and depend on that order.
	 */
	protected ActionObject(final Parcel in) {
		mType = in.readString();
		mTitle = in.readString();
		mDescription = in.readString();
		mFirstButtonText = in.readString();
		mFirstButtonAction = in.readString();
		mFirstButtonParams = (HashMap<String, String>)in.readSerializable();
		mSecondButtonText = in.readString();
		mSecondButtonAction = in.readString();
		mSecondButtonParams = (HashMap<String, String>)in.readSerializable();
	}

	public ActionObject() {
	}

	public static final Parcelable.Creator<ActionObject> CREATOR = new Parcelable.Creator<ActionObject>() {
		@Override
		public ActionObject createFromParcel(final Parcel source) {
			return new ActionObject(source);
		}

		@Override
		public ActionObject[] newArray(final int size) {
			return new ActionObject[size];
		}
	};
}
