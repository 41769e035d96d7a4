/*
 * A plain stand-in for the crash and usage reporting service, which is not served. It only logs
 * what it is given (android.util.Log); nothing is sent anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class Fabric {

    private static final String TAG = "Fabric (stand-in)";

    private Fabric() {
    }

    public static Fabric with(Context context, Crashlytics... kits) {
        Log.i(TAG, "with " + (context != null ? context.getClass().getName() : "null") + ", " + kits.length + " kit(s)");
        return new Fabric();
    }
}
