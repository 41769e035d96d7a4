package com.mivetec.api.model;

public class GpsAltitudeData extends DataItem {
    private final double altitude;

    public GpsAltitudeData(String serial_number, Long timestamp, double altitude) {
        super(serial_number, DataType.GPS_ALTITUDE, timestamp);
        this.altitude = altitude;
    }

    public double getAltitude() {
        return altitude;
    }
}
