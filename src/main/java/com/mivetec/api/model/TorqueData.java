/*
 * TORQUE point for a device; a null timestamp throws on unboxing.
 */
package com.mivetec.api.model;

public class TorqueData extends DataItem {
    public TorqueData(String serial_number, Long timestamp, double torque) {
        super(serial_number, DataType.TORQUE, timestamp);
    }
}
