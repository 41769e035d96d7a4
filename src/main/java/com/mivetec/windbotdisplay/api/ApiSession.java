/*
 * Keeps the login state for the API manager on top of AccountSettings. submit stores new account
 * details and resets the manager so it rebuilds its API object with the new token. isLoggedIn is
 * not read-only: each time it finds no login, it clears stored credentials and removes API
 * devices. getToken inherits that behaviour through its own check.
 */
package com.mivetec.windbotdisplay.api;

import com.mivetec.api.model.AccountDetails;
import com.mivetec.windbotdisplay.settings.AccountSettings;
import com.mivetec.windbotdisplay.settings.DeviceSettings;

import java.util.Date;

public class ApiSession {
    private static ApiSession instance = new ApiSession();
    private AccountSettings connectionManager = AccountSettings.getInstance();

    public static ApiSession getInstance() {
        return instance;
    }

    private ApiSession() {

    }

    public void submit(AccountDetails acc, String token, Date expires) {
        connectionManager.updateFromUser(acc, token, expires);
        ApiConnectionManager.getInstance().reset();
    }

    public void reset() {
        restartLogin();
        ApiConnectionManager.getInstance().reset();
    }

    public boolean isLoggedIn() {
        if (!connectionManager.isLoggedIn()) {

            restartLogin();
            return false;
        }
        return true;
    }
    /**
     * Returns an empty string when not logged in, after the clearing that isLoggedIn does.
     */
    public String getToken()
    {
        if(!isLoggedIn())
            return "";
        return  connectionManager.getToken();
    }

    private void restartLogin() {
        connectionManager.clearCredentials();
        DeviceSettings.getInstance().removeApiDevices();
    }

}
