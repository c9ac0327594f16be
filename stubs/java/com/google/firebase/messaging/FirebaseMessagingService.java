// Stand-in for Firebase Cloud Messaging (not served by any registry here): the base of the app's
// push service. Nothing connects to a push server; a run or a test calls onMessageReceived or
// onNewToken on the started service.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }
}
