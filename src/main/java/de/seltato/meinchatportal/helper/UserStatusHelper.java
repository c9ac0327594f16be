package de.seltato.meinchatportal.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import de.seltato.meinchatportal.json.PaymentPackage;
import de.seltato.meinchatportal.json.UserStatus;

/**
 * Helps with setting the current users status.
 */
public final class UserStatusHelper {

    /**
     * The tag is taken from UserStatus, so this helper logs under that name.
     */
    private static final String TAG = UserStatus.class.getSimpleName();

    /**
     * Sets the given status for the current logged in user.
     */
    public static void setCurrentStatus(Context ctx, final UserStatus currentStatus){
        // A null status or context changes nothing.
        if(currentStatus != null && ctx != null){
            // Counters are zeroed in a separate edit; the next edit overwrites them, so the zeros
            // remain only when it is not applied.
            ctx.getSharedPreferences(RequestHelper.getUserId(ctx), Context.MODE_PRIVATE).edit().putInt("unreadNews", 0).putInt("unreadPrivatChatCount", 0).apply();
            ctx.getSharedPreferences(RequestHelper.getUserId(ctx), Context.MODE_PRIVATE).edit()
                    .putInt("balance", currentStatus.getBalance().intValue())
                    .putInt("unreadNews", currentStatus.getUnreadNewsCount().intValue())
                    .putInt("unreadPrivatChatCount", currentStatus.getUnreadPrivateMsgCount().intValue())
                    .putBoolean("allowOneToOne", currentStatus.isOneToOneAllowed())
                    .putBoolean("lbsActivated", currentStatus.isLbsActivated())
                    .putBoolean("dummyMSISDN", currentStatus.isDummyMSISDN())
                    .apply();
        }
    }

    /**
     * Negative values are ignored; zero is stored.
     */
    public static void setCurrentBalance(Context ctx, int balance){
        Log.d(TAG, "setCurrentBalance called");
        if(balance > -1 && ctx != null){
            ctx.getSharedPreferences(RequestHelper.getUserId(ctx), Context.MODE_PRIVATE).edit().putInt("balance", balance).apply();
        }
    }

    public static void setCurrentBalanceFree(Context ctx, int balanceFree){
        Log.d(TAG, "setCurrentBalanceFree called");
        if(balanceFree > -1 && ctx != null){
            ctx.getSharedPreferences(RequestHelper.getUserId(ctx), Context.MODE_PRIVATE).edit().putInt("balance.free", balanceFree).apply();
        }
    }

    public static void setCurrentRemainToLimit(Context ctx, int remainToLimit){
        Log.d(TAG, "setCurrentRemainToLimit called");
        if(remainToLimit > -1 && ctx != null){
            ctx.getSharedPreferences(RequestHelper.getUserId(ctx), Context.MODE_PRIVATE).edit().putInt("balance.remaining.to.limit", remainToLimit).apply();
        }
    }

    /**
     * Null or empty is ignored. The value must be a FlatrateType name, since getFlatrate parses it
     * with valueOf.
     */
    public static void setCurrentFlat(Context ctx, String flatOwned){
        Log.d(TAG, "setCurrentFlat called");
        if(!TextUtils.isEmpty(flatOwned) && ctx != null){
            ctx.getSharedPreferences(RequestHelper.getUserId(ctx), Context.MODE_PRIVATE).edit().putString("flatrate.owned", flatOwned).apply();
        }
    }

    /**
     * Yields "0" when nothing is stored. The getters, unlike the setters, do not check ctx for
     * null.
     */
    public static String getBalance(Context ctx){
        return String.valueOf(ctx.getSharedPreferences(RequestHelper.getUserId(ctx), Context.MODE_PRIVATE).getInt("balance", 0));
    }

    public static int getBalanceAsNumber(Context ctx){
        return ctx.getSharedPreferences(RequestHelper.getUserId(ctx), Context.MODE_PRIVATE).getInt("balance", 0);
    }

    public static PaymentPackage.FlatrateType getFlatrate(Context ctx){
        // Defaults to Basic; a stored value that is no enum name makes valueOf throw
        // IllegalArgumentException.
        return PaymentPackage.FlatrateType.valueOf(ctx.getSharedPreferences(RequestHelper.getUserId(ctx), Context.MODE_PRIVATE).getString("flatrate.owned", PaymentPackage.FlatrateType.Basic.name()));
    }


    public static int getBalanceFreeAsNumber(Context ctx){
        // The free balance counts only for Basic; every other flatrate gives 0.
        return getFlatrate(ctx) == PaymentPackage.FlatrateType.Basic ? ctx.getSharedPreferences(RequestHelper.getUserId(ctx), Context.MODE_PRIVATE).getInt("balance.free", 0) : 0;
    }

    public static void setUnreadNewsCount(Context ctx, int unreadMsg){
        if(ctx != null){
            ctx.getSharedPreferences(RequestHelper.getUserId(ctx), Context.MODE_PRIVATE).edit().putInt("unreadNews", unreadMsg).apply();
        }
    }

    public static String getUnreadNewsCount(Context ctx){
        return String.valueOf(ctx.getSharedPreferences(RequestHelper.getUserId(ctx), Context.MODE_PRIVATE).getInt("unreadNews", 0));
    }

    public static String getUnreadPrivateChatMsgCount(Context ctx){
        return String.valueOf(ctx.getSharedPreferences(RequestHelper.getUserId(ctx), Context.MODE_PRIVATE).getInt("unreadPrivatChatCount", 0));
    }

    public static void setIsDummyMSISDN(Context ctx, boolean isDummyMSISDN){
        if(ctx != null){
            ctx.getSharedPreferences(RequestHelper.getUserId(ctx), Context.MODE_PRIVATE).edit().putBoolean("dummyMSISDN", isDummyMSISDN).apply();
        }
    }

    public static boolean isDummyMSISDN(Context ctx){
        // Defaults to true until the status is stored.
        return ctx.getSharedPreferences(RequestHelper.getUserId(ctx), Context.MODE_PRIVATE).getBoolean("dummyMSISDN", true);
    }

    public static boolean isOneToOneAllowed(Context ctx){
        // Defaults to true until the status is stored.
        return ctx.getSharedPreferences(RequestHelper.getUserId(ctx), Context.MODE_PRIVATE).getBoolean("allowOneToOne", true);
    }

    public static void setIsOneToOneAllowed(Context ctx, boolean isOneToOneAllowed){
        if(ctx != null){
            ctx.getSharedPreferences(RequestHelper.getUserId(ctx), Context.MODE_PRIVATE).edit().putBoolean("allowOneToOne", isOneToOneAllowed).apply();
        }
    }

    public static boolean isFirstTimeAfterLogin(Context ctx){
        // Kept in a fixed file rather than the per-user one, so it is shared by all users on the
        // device. True until setFirstTimeAfterLoginOver runs.
        return ctx.getSharedPreferences("3fc0e1dc815694b056bca8e7b1d45f1d", Context.MODE_PRIVATE).getBoolean("fa10720002eee9a45a0aa6efb4f618c9", true);
    }

    public static void setFirstTimeAfterLoginOver(Context ctx){
        if(ctx != null){
            ctx.getSharedPreferences("3fc0e1dc815694b056bca8e7b1d45f1d", Context.MODE_PRIVATE).edit().putBoolean("fa10720002eee9a45a0aa6efb4f618c9", false).apply();
        }
    }

    /**
     * The same per-user file all other accessors here read and write.
     */
    public static SharedPreferences getCurrentUsersSharedPreferences(Context ctx){
        return ctx.getSharedPreferences(RequestHelper.getUserId(ctx), Context.MODE_PRIVATE);
    }


}
