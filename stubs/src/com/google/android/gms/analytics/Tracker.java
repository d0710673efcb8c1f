// Stand-in for Google Analytics v4's Tracker: a hit is written to the log with the screen name.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        // This only logs; the real tracker sends the hit to Google Analytics.
        Log.i("Analytics", screenName + " " + hit);
    }
}
