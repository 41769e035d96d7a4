/*
 * Operations the devices presenter calls to show the merged device list, dialogs, login label and
 * loading indicator.
 */
package com.mivetec.windbotdisplay.Activities.Devices;

import android.app.Dialog;

import com.mivetec.windbotdisplay.Helper.Device;

import java.util.List;

interface DevicesView {

    void showDevices(List<Device> devices);

    void showDialog(Dialog dialog);

    void redrawDevices();

    void closeScreen();

    void setLoginState(String text, String mode);

    void setLoading(boolean loading);
}
