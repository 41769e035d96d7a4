package com.mivetec.api.model;

public class AntCbstData extends DataItem {
    private final double cbst;

    public AntCbstData(String serial_number, Long timestamp, double cbst) {
        super(serial_number, DataType.ANT_CBST, timestamp);
        this.cbst = cbst;
    }

    public double getCbst() {
        return cbst;
    }
}
