// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), which is not
// served: recorded exceptions are written to the Android log instead of being reported.
package com.google.firebase.crashlytics;

import android.util.Log;

public final class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable pThrowable) {
        Log.w(TAG, "recorded exception", pThrowable);
    }

    public void setUserId(String pId) {
        Log.d(TAG, "user " + pId);
    }
}
