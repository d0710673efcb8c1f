/*
 * Starts crash reporting, Firebase Analytics, Google Analytics and the Facebook SDK when the
 * process starts, and hands out one shared Google Analytics tracker. onCreate must set analytics
 * before any screen calls getGlobalTracker.
 */
package com.velreria.marhabarewards;

import android.app.Application;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class AnalyticsApplication extends Application {

    public static boolean debugLogging;

    private static Tracker globalTracker;
    private static GoogleAnalytics analytics;


    /**
     * Synchronized so that two first calls made together still build only one tracker. The static
     * field then keeps that tracker for the life of the process.
     */
    public synchronized Tracker getGlobalTracker() {
        if (globalTracker == null) {
            // The tracker is configured from the global_tracker.xml resource.
            globalTracker = analytics.newTracker(R.xml.global_tracker);
        }
        return globalTracker;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Attach the stored user detail to crash reports.
        FirebaseCrashlytics.getInstance().setUserId(PrefsStore.getUserDetails(getApplicationContext())[2]);

        FirebaseAnalytics.getInstance(this);
        analytics = GoogleAnalytics.getInstance(this);
        debugLogging = false;
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);
    }

}
