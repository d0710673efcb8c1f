// Stand-in for Google Analytics v4: trackers write their hits to the device log.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** The configuration resource is not read; every tracker logs the same way. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
