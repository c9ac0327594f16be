/*
 * Stores and checks string tokens by key in one private SharedPreferences file. saveToken writes
 * synchronously with commit, so hasToken sees the key as soon as saveToken returns.
 */
package de.seltato.meinchatportal.helper;

import android.content.Context;

public class PurchaseHelper {
    public static boolean hasToken(Context ctx, String key) {
        return ctx.getSharedPreferences("tokenVaultFancyStyle", Context.MODE_PRIVATE).contains(key);
    }

    public static void saveToken(Context ctx, String key, String token) {
        ctx.getSharedPreferences("tokenVaultFancyStyle", Context.MODE_PRIVATE).edit().putString(key, token).commit();
    }
}
