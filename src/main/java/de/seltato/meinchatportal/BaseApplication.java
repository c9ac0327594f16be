package de.seltato.meinchatportal;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import de.seltato.meinchatportal.helper.AnalyticsHelper;

/**
 * Application: starts the image loader, hands out the analytics tracker and keeps whether the
 * subscriptions were checked in this session.
 */
public class BaseApplication extends Application {

    /**
     * Created on the first request and reused for the rest of the process.
     */
    private Tracker mTracker;
    /**
     * Held in memory only, so it is false again after every process start.
     */
    private boolean mSubscriptionStatusChecked;

    @Override
    public void onCreate() {
        super.onCreate();
        // These options apply to every image the shared loader shows unless a call passes its own.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        // The loader is a process-wide singleton and must be set up here before any screen
        // displays an image.
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(options)
                .build());
    }

    /**
     * The app's analytics tracker, or null when the user switched analytics off in the privacy
     * settings (or no context is given).
     */
    public static Tracker getTrackerInstance(Context ctx) {
        // Also null when the application is not this class, so callers must handle null in every
        // case.
        if (ctx == null || !(ctx.getApplicationContext() instanceof BaseApplication)
                || !AnalyticsHelper.isAnalyticsEnabled(ctx)) {
            return null;
        }
        return ((BaseApplication) ctx.getApplicationContext()).getTracker();
    }

    /**
     * Synchronized so that two threads asking at once never create two trackers.
     */
    private synchronized Tracker getTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.analytics_tracking_id));
        }
        return mTracker;
    }

    public boolean isSubscriptionStatusChecked() {
        return mSubscriptionStatusChecked;
    }

    public void setSubscriptionStatusChecked(boolean checked) {
        mSubscriptionStatusChecked = checked;
    }
}
