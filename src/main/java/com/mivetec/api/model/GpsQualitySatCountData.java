/*
 * GPS_QUALITY_SAT_COUNT point built from an int; a null timestamp throws NullPointerException on
 * unboxing.
 */
package com.mivetec.api.model;

public class GpsQualitySatCountData extends DataItem {
    public GpsQualitySatCountData(String serial_number, Long timestamp, int sat_count) {
        super(serial_number, DataType.GPS_QUALITY_SAT_COUNT, timestamp);
    }
}
