// Stand-in for Firebase Cloud Messaging (not served by any registry here): the install's identity,
// which gives the current push token. One token per install, as Firebase hands out; a run or a test
// hands the same token to the push service's onNewToken.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String mToken = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        // Never null here, unlike Firebase.
        return mToken;
    }
}
