/*
 * The four ways the device list can be filtered.
 */
package com.mivetec.windbotdisplay.Activities.Devices;

public enum DeviceFilter
{
    FAVORITE,
    ALL,
    BLUETOOTH,
    MIVETEC_API
}
