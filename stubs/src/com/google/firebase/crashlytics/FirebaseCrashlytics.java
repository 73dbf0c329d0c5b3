// Stand-in for Firebase Crashlytics' FirebaseCrashlytics (the app's Firebase project configuration is missing):
// keeps the user id and logs it instead of reporting.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    private volatile String userId;

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setUserId(String identifier) {
        userId = identifier;
        Log.i("FirebaseCrashlytics", "setUserId " + identifier);
    }
}
