// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), used only so the
// project builds and runs here; Firebase is not served by any registry this build can reach.
// It has only the calls mkPlayer makes, logs what it is given and sends nothing.
package com.google.firebase.crashlytics;

import android.util.Log;

public final class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static FirebaseCrashlytics instance;

    private FirebaseCrashlytics() {
    }

    /** One instance per process, as with the real library. */
    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    /** Logs the key and value instead of attaching them to crash reports. */
    public void setCustomKey(String key, String value) {
        Log.d(TAG, "setCustomKey " + key + "=" + value);
    }

    public void setCustomKey(String key, int value) {
        Log.d(TAG, "setCustomKey " + key + "=" + value);
    }

    public void setCustomKey(String key, boolean value) {
        Log.d(TAG, "setCustomKey " + key + "=" + value);
    }

    /** Logs the breadcrumb message instead of keeping it for crash reports. */
    public void log(String message) {
        Log.i(TAG, "log " + message);
    }

    /** Logs the non-fatal exception instead of reporting it. */
    public void recordException(Throwable throwable) {
        Log.w(TAG, "recordException", throwable);
    }
}
