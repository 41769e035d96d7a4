/*
 * GPS_ALTITUDE point for a device; a null timestamp throws NullPointerException on unboxing.
 */
package com.mivetec.api.model;

public class GpsAltitudeData extends DataItem {
    public GpsAltitudeData(String serial_number, Long timestamp, double altitude) {
        super(serial_number, DataType.GPS_ALTITUDE, timestamp);
    }
}
