/*
 * Callbacks reporting login and logout outcomes and requests to show user info.
 */
package com.mivetec.windbotdisplay.Activities.Devices;

public interface LoginListener {
    void showLoginSuccess();

    void showLoginError(String error);

    void showLoginCancelled();

    void showLogoutSuccess();

    void showUserInfo();
}
