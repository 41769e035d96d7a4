/*
 * COG point for a device, returning its constructor value from getCog; null timestamp throws.
 */
package com.mivetec.api.model;

public class CogData extends DataItem {
    private final double cog;

    public CogData(String serial_number, Long timestamp, double cog) {
        super(serial_number, DataType.COG, timestamp);
        this.cog = cog;
    }

    public double getCog() {
        return cog;
    }
}
