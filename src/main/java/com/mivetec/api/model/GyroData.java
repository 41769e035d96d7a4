/*
 * GYRO point for a device; a null timestamp throws on unboxing.
 */
package com.mivetec.api.model;

public class GyroData extends DataItem {
    public GyroData(String serial_number, Long timestamp, double x, double y, double z) {
        super(serial_number, DataType.GYRO, timestamp);
    }
}
