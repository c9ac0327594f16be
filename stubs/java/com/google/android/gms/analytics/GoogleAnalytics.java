// Stand-in for Google Play Services analytics (not served by any registry here): hands out
// trackers that record hits in memory only.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public Tracker newTracker(String trackingId) {
        // The tracking id is ignored.
        return new Tracker();
    }
}
