package com.mivetec.windbotdisplay.Helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks the system whether a network connection is up, for the API devices.
 */
public class ConnectionChecker {

    /**
     * Static helpers only; no instances.
     */
    private ConnectionChecker() {

    }

    /**
     * True when the active network is connected; false without one or when the system service is
     * unavailable.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }

        // Without an active network this is null, for example in airplane mode.
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
