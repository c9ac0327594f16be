/*
 * Receives pushes from Firebase Cloud Messaging and turns the data payload into a system
 * notification, but only while the app process is not in the foreground. onNewToken saves each new
 * token and registers it with the server when a user id is stored. sendNotification parses the
 * JSON under the data key into an FcmObject and asks FcmMsgTypes for the target intent. It then
 * posts a notification that opens that intent. A parse failure, a token mismatch or an unknown
 * type ends without a notification.
 */
package de.seltato.meinchatportal.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import de.seltato.meinchatportal.R;
import de.seltato.meinchatportal.helper.RequestHelper;

import java.util.Map;
import java.util.Random;

public final class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        Log.d(TAG, "onMessageReceived: From " + remoteMessage.getFrom());

            // Check if message contains a notification payload.
            if (remoteMessage.getNotification() != null) {
                // A notification payload is only logged; the notification built below uses the
                // data map alone.
                Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            }

            // Only show an own notification while the app is in the background.
            if(FcmHelper.isAppInBackground(getApplicationContext())) {
                sendNotification(remoteMessage.getData());
            }
    }

    /**
     * Called when the push service hands out a new token: stores it and registers it with the
     * server for a logged-in user.
     */
    @Override
    public void onNewToken(final String token) {
        FcmHelper.setFcmToken(getApplicationContext(), token);
        // Without a stored user id the token is only saved, not sent to the server.
        if (RequestHelper.getUserId(getApplicationContext()) != null) {
            FcmHelper.sendRegistrationToServer(getApplicationContext());
        }
    }

    /**
     * Create and show a notification containing the received FCM message.
     *
     * @param msgDataMap received FCM message data
     */
    private void sendNotification(final Map<String, String> msgDataMap) {

        // The payload is expected as a JSON string under the data key, while the visible text
        // comes from the separate message key used below.
        final String jsonMsgStr = msgDataMap.get("data");
        FcmObject data;
        if(jsonMsgStr != null) {
            final Gson gson = new Gson();
            try {
                Log.d(TAG, "sendNotification: " + msgDataMap.get("data"));
                data = gson.fromJson(msgDataMap.get("data"), FcmObject.class);
                Log.d(TAG, msgDataMap.toString());
            } catch (JsonSyntaxException e) {
                Log.e(TAG, "sendNotification: " + e.getClass().getSimpleName(), e);
                data = null;
            }
        } else{
            data = null;
        }

        if(data != null) {
            // One Random supplies both the PendingIntent request code and the notification id. A
            // new push therefore almost always gets a distinct id rather than replacing an earlier
            // notification, and FLAG_ONE_SHOT lets each PendingIntent fire only once.
            final Random random = new Random();

            Intent intent = null;
            try {
                intent = FcmMsgTypes.getIntent(data, getApplicationContext());
            } catch (Exception e) {
                Log.e(TAG, "sendNotification: " + e.getClass().getSimpleName(), e);
            }
            if(intent != null) {

                // The light stays on for 500 ms and off for 1500 ms in the notificationArgb
                // colour, and setAutoCancel removes the notification once it is tapped.
                final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this).setSmallIcon(R
                        .drawable.ic_notification)
                        .setContentTitle("MeinChatPortal")
                        .setContentText(msgDataMap.get("message"))
                        .setAutoCancel(true)
                        .setLights(ContextCompat.getColor(getApplicationContext(), R.color.notificationArgb), 500, 1500)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setContentIntent(PendingIntent.getActivity(getApplicationContext(), random.nextInt(), intent, PendingIntent.FLAG_ONE_SHOT));

                final NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(
                        Context
                                .NOTIFICATION_SERVICE);

                notificationManager.notify(random.nextInt(), notificationBuilder.build());
            }
        }

    }
}
