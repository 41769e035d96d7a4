/*
 * SOG point for a device, returning its constructor value from getSog; null timestamp throws.
 */
package com.mivetec.api.model;

public class SogData extends DataItem {
    private final double sog;

    public SogData(String serial_number, Long timestamp, double sog) {
        super(serial_number, DataType.SOG, timestamp);
        this.sog = sog;
    }

    public double getSog() {
        return sog;
    }
}
