package com.mivetec.api.model;

public class GpsQualitySatCountData extends DataItem {
    private final int sat_count;

    public GpsQualitySatCountData(String serial_number, Long timestamp, int sat_count) {
        super(serial_number, DataType.GPS_QUALITY_SAT_COUNT, timestamp);
        this.sat_count = sat_count;
    }

    public int getSat_count() {
        return sat_count;
    }
}
