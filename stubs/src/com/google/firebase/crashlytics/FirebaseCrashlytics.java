// Stand-in for Firebase Crashlytics (a crash-report service): reports go to the log.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        Log.w("Crashlytics", throwable);
    }

    public void log(String message) {
        Log.i("Crashlytics", message);
    }

    public void setUserId(String id) {
        Log.i("Crashlytics", "user " + id);
    }
}
