/*
 * A plain stand-in for the crash and usage reporting service, which is not served. It only logs
 * what it is given (android.util.Log); nothing is sent anywhere.
 */
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {

    private static final String TAG = "Answers (stand-in)";
    private static final Answers instance = new Answers();

    private Answers() {
    }

    public static Answers getInstance() {
        return instance;
    }

    public void logContentView(ContentViewEvent event) {
        Log.i(TAG, "logContentView " + event);
    }

    public void logCustom(CustomEvent event) {
        Log.i(TAG, "logCustom " + event);
    }
}
