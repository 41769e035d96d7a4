/*
 * HDGM point for a device, returning its constructor value from getHdgm; a null timestamp throws.
 */
package com.mivetec.api.model;

public class HdgmData extends DataItem {
    private final double hdgm;

    public HdgmData(String serial_number, Long timestamp, double hdgm) {
        super(serial_number, DataType.HDGM, timestamp);
        this.hdgm = hdgm;
    }

    public double getHdgm() {
        return hdgm;
    }
}
