package com.mivetec.api.model;

public class GpsQualityIndicatorData extends DataItem {
    private final int indicator;

    public GpsQualityIndicatorData(String serial_number, Long timestamp, int indicator) {
        super(serial_number, DataType.GPS_QUALITY_INDICATOR, timestamp);
        this.indicator = indicator;
    }

    public int getIndicator() {
        return indicator;
    }
}
