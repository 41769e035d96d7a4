/*
 * GPS_QUALITY_INDICATOR point built from an int; a null timestamp throws NullPointerException on
 * unboxing.
 */
package com.mivetec.api.model;

public class GpsQualityIndicatorData extends DataItem {
    public GpsQualityIndicatorData(String serial_number, Long timestamp, int indicator) {
        super(serial_number, DataType.GPS_QUALITY_INDICATOR, timestamp);
    }
}
