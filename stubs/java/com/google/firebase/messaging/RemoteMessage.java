// Stand-in for Firebase Cloud Messaging (not served by any registry here): a push message as the
// push service delivers it; a run or a test builds one and hands it to the app's service.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final String mFrom;
    private final Map<String, String> mData;
    private final Notification mNotification;

    /**
     * Firebase's own constructor takes a Bundle, not these arguments.
     */
    public RemoteMessage(String from, Map<String, String> data, String notificationBody) {
        mFrom = from;
        mData = new HashMap<>(data);
        mNotification = notificationBody == null ? null : new Notification(notificationBody);
    }

    public String getFrom() {
        return mFrom;
    }

    public Map<String, String> getData() {
        return mData;
    }

    public Notification getNotification() {
        return mNotification;
    }

    public static class Notification {
        private final String mBody;

        Notification(String body) {
            mBody = body;
        }

        public String getBody() {
            return mBody;
        }
    }
}
