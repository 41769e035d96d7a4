package com.mivetec.windbotdisplay.Helper;

import android.content.Context;
import android.content.Intent;

import com.mivetec.windbotdisplay.Activities.Devices.LoginListener;
import com.mivetec.windbotdisplay.Activities.LoginActivity;
import com.mivetec.windbotdisplay.api.ApiSession;

/**
 * Starts the API login screen, or ends the API session, and reports a logout to the listener. The
 * result of a login is read by the listener itself when its screen resumes.
 */
public class LoginOrScanLauncher {
    private LoginListener listener;

    public LoginOrScanLauncher(LoginListener listener) {
        this.listener = listener;
    }

    public void login(Context context) {
        Logger.logInfo("LoginOrScanLauncher", "Opening login");
        Intent intent = new Intent(context, LoginActivity.class);
        // No task flag is added, so the context should be an activity. Starting an activity from a
        // non-activity context requires FLAG_ACTIVITY_NEW_TASK.
        context.startActivity(intent);
    }

    /**
     * Clears the stored credentials and API devices and restarts the API connection without them.
     */
    public void logout(Context context) {
        Logger.logInfo("LoginOrScanLauncher", "Logging out");
        ApiSession.getInstance().reset();
        // Reported as soon as reset() returns. The listener must not be null.
        listener.showLogoutSuccess();
    }
}
