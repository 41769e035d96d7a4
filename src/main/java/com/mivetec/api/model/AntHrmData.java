/*
 * ANT_HRM point for a device; passing a null timestamp throws NullPointerException.
 */
package com.mivetec.api.model;

public class AntHrmData extends DataItem {
    public AntHrmData(String serial_number, Long timestamp, int sensor_id, int rr, int bpm) {
        super(serial_number, DataType.ANT_HRM, timestamp);
    }
}
