/*
 * QUATERNION point for a device, built from w, x, y, z; null timestamp throws.
 */
package com.mivetec.api.model;

public class QuaternionData extends DataItem {
    public QuaternionData(String serial_number, Long timestamp, double w, double x, double y, double z) {
        super(serial_number, DataType.QUATERNION, timestamp);
    }
}
