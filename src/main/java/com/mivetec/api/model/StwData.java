package com.mivetec.api.model;

public class StwData extends DataItem {
    private final double stw;

    public StwData(String serial_number, Long timestamp, double stw) {
        super(serial_number, DataType.STW, timestamp);
        this.stw = stw;
    }

    public double getStw() {
        return stw;
    }
}
