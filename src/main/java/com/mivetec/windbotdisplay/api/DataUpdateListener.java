/*
 * Callbacks for device data: one for each changed field with its UTC time, and one each when a
 * device is registered or unregistered.
 */
package com.mivetec.windbotdisplay.api;

import com.mivetec.windbotdisplay.Helper.Device;
import com.mivetec.windbotdisplay.enums.DataField;

public interface DataUpdateListener {
    void onValueChanged(Device device, DataField data, long utcTime);
    void onRegistered(Device device);
    void onUnregistered(Device device);
}
