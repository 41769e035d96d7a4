/*
 * HDG point for a device, returning its constructor value from getHdg; null timestamp throws.
 */
package com.mivetec.api.model;

public class HdgData extends DataItem {
    private final double hdg;

    public HdgData(String serial_number, Long timestamp, double hdg) {
        super(serial_number, DataType.HDG, timestamp);
        this.hdg = hdg;
    }

    public double getHdg() {
        return hdg;
    }
}
