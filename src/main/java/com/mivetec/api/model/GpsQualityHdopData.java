package com.mivetec.api.model;

public class GpsQualityHdopData extends DataItem {
    private final double hdop;

    public GpsQualityHdopData(String serial_number, Long timestamp, double hdop) {
        super(serial_number, DataType.GPS_QUALITY_HDOP, timestamp);
        this.hdop = hdop;
    }

    public double getHdop() {
        return hdop;
    }
}
