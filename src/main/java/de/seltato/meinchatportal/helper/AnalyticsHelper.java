package de.seltato.meinchatportal.helper;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsHelper {

	/**
	 * Disables or enables analytics
	 * 
	 * @param ctx
	 * @param active
	 *            true / false
	 */
	public static void setState(Context ctx, boolean active) {
		// apply() stores the value asynchronously. The preferences file and the key share the same
		// name.
		ctx.getSharedPreferences("analyticsOption", Context.MODE_PRIVATE).edit()
				.putBoolean("analyticsOption", active).apply();
		Log.d("AnalyticsStateChanged", active ? "enabled" : "disabled");
	}
	
	/**
	 * Whether the user agreed to analytics 
	 * @param ctx
	 * @return true if analytics is enabled, defaults to true
	 */
	public static boolean isAnalyticsEnabled(Context ctx) {
		// A missing value means enabled, so analytics stays on until the user turns it off.
		return ctx.getSharedPreferences("analyticsOption", Context.MODE_PRIVATE)
				.getBoolean("analyticsOption", true);
	}

	/**
	 * Sends a track to analytics
	 * 
	 * @param tracker
	 *            can be null to indicate that analytics disabled
	 * @param screenName
	 *            screen name to track
	 */
	public static void trackScreen(Tracker tracker, String screenName) {
		if (tracker != null) {
			// set screen name
			tracker.setScreenName(screenName);

			// send hit
			tracker.send(new HitBuilders.AppViewBuilder().build());
		}
	}

	/**
	 * Sends tracks for an action
	 * 
	 * @param tracker
	 *            can be null to indicate that analytics disabled
	 * @param category
	 * @param action
	 * @param label
	 * @param value
	 *            can be -1 to indicate that no value should be set
	 */
	public static void trackAction(Tracker tracker, String category, String action, String label,
			long value) {
		if (tracker != null) {
			HitBuilders.EventBuilder build = new HitBuilders.EventBuilder();

			build.setCategory(category).setAction(action).setLabel(label);
			// check for value
			if (value != -1) {
				build.setValue(value);
			}

			tracker.send(build.build());
		}
	}

	/**
	 * Sends tracks for an action and custom dimenstions
	 * 
	 * @param tracker
	 *            can be null to indicate that analytics disabled
	 * @param category
	 * @param action
	 * @param label
	 * @param value
	 *            can be -1 to indicate that no value should be set
	 * @param custom
	 *            can be null to indicate that no custom dimensions shall be set
	 */
	public static void trackActionCustom(Tracker tracker,
			String category,
			String action,
			String label,
			long value,
			String... custom) {
		if (tracker != null) {
			HitBuilders.EventBuilder build = new HitBuilders.EventBuilder();

			build.setCategory(category).setAction(action).setLabel(label);
			// check for value
			if (value != -1) {
				build.setValue(value);
			}
			// check for dimensions
			if (custom != null) {
				for (int i = 0; i < custom.length; i++) {
					// Dimensions are 1-based: custom[0] goes to dimension 1 and custom[2] to
					// dimension 3.
					build.setCustomDimension(i + 1, custom[i]);
				}
			}

			tracker.send(build.build());
		}
	}

}
