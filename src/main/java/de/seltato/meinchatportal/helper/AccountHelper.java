package de.seltato.meinchatportal.helper;

import android.content.Context;

public final class AccountHelper {

	/**
	 * Sets the private account flag in SharedPreferences. If the value is <code>TRUE</code>
	 * all other profiles will not be able to discover the private profile of the account.
	 * 
	 * @param ctx Context
	 * @param mode true / false
	 */
	public static void setPrivateStatus(Context ctx, boolean mode) {
		// commit() writes synchronously and blocks until the value is stored, unlike apply().
		ctx.getSharedPreferences("account_prefs", Context.MODE_PRIVATE).edit()
			.putBoolean("accountPrivate", mode).commit();
	}

}
