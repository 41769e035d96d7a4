/*
 * BATTERY_LEVEL point for a device; a null timestamp throws NullPointerException on unboxing.
 */
package com.mivetec.api.model;

public class BatteryLevelData extends DataItem {
    public BatteryLevelData(String serial_number, Long timestamp, double battery_level) {
        super(serial_number, DataType.BATTERY_LEVEL, timestamp);
    }
}
