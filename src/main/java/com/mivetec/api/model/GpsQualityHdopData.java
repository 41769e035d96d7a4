/*
 * GPS_QUALITY_HDOP point for a device; a null timestamp throws NullPointerException on unboxing.
 */
package com.mivetec.api.model;

public class GpsQualityHdopData extends DataItem {
    public GpsQualityHdopData(String serial_number, Long timestamp, double hdop) {
        super(serial_number, DataType.GPS_QUALITY_HDOP, timestamp);
    }
}
