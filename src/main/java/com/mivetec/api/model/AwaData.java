/*
 * AWA point for a device, returning its constructor value from getAwa; null timestamp throws.
 */
package com.mivetec.api.model;

public class AwaData extends DataItem {
    private final double awa;

    public AwaData(String serial_number, Long timestamp, double awa) {
        super(serial_number, DataType.AWA, timestamp);
        this.awa = awa;
    }

    public double getAwa() {
        return awa;
    }
}
