/*
 * A plain stand-in for the crash and usage reporting service, which is not served. It only logs
 * what it is given (android.util.Log); nothing is sent anywhere.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics (stand-in)";

    public Crashlytics() {
    }

    public static void log(int priority, String tag, String msg) {
        Log.i(TAG, "log [" + priority + "] " + tag + ": " + msg);
    }

    public static void logException(Throwable throwable) {
        Log.i(TAG, "logException", throwable);
    }
}
