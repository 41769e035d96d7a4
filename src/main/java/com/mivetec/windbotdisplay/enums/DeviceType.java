/*
 * Five device types: three bots, DEMO and OTHER.
 */
package com.mivetec.windbotdisplay.enums;

public enum DeviceType {
    WINDBOT,
    TIDEBOT,
    YACHTBOT,
    DEMO,
    OTHER;
}
