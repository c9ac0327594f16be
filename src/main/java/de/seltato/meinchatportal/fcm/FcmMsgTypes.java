/*
 * Maps a parsed push payload to the Intent its notification should open, or to null when no
 * notification should be shown. It first rejects pushes whose token differs from the stored one,
 * using FcmHelper.fcmTokenMatch. It then chooses the target screen from the message type string
 * and sets the key_notif extra to true on every intent it returns.
 */
package de.seltato.meinchatportal.fcm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.seltato.meinchatportal.ABaseActivity;
import de.seltato.meinchatportal.OtherProfileActivity;
import de.seltato.meinchatportal.PrivateChatActivity;

public class FcmMsgTypes {

    /**
     * gets corresponding intent to given new_message
     * @param data message received from server
     * @param context application context
     * @return corresponding intent to new_message
     */
    public static Intent getIntent(final FcmObject data, final Context context) throws Exception {
        final Intent intent;
        if(!FcmHelper.fcmTokenMatch(context, data.getToken())){
            intent = null;
            Log.d(FcmMsgTypes.class.getSimpleName(), "this push not for this device");
        } else {
            final String messageType = data.getType();
            // Private messages open the chat for the thread id and nickname, so thread_id must be
            // present for toString().
            if (messageType.equals("new_private_message")) {
                intent = PrivateChatActivity.getNewChatFromIdAndNickname(context, data
                        .getThreadId().toString(), data.getNickname());
            } else if (messageType.equals("new_wink_message") || messageType.equals("new_visitor") || messageType
                    .equals("new_favorite_profile_picture") || messageType.equals("new_favorite_gallery_picture")) {
                // Winks, visitors and favourite-picture events all open the profile given by
                // user_id.
                intent = OtherProfileActivity.getOtherProfileIntent(context,
                        data.getUserId().toString());
            } else if (messageType.equals("new_present")) {
                // new_present and the admin, global and rejection group each pass a different
                // fixed id to getIntentForNotificationStart.
                intent = ABaseActivity.getIntentForNotificationStart(context, 2131558655);
            } else if (messageType.equals("admin_message") || messageType.equals("global_message") || messageType
                    .equals("gallery_picture_rejected") || messageType.equals("profile_picture_rejected") || messageType.equals("about_text_rejected")) {
                intent = ABaseActivity.getIntentForNotificationStart(context,
                        2131558504);
            } else {
                // Unknown types yield null, so the caller builds no notification.
                intent = null;
            }
            if(intent != null){
                intent.putExtra("key_notif", true);
            }
        }

        return intent;
    }
}
