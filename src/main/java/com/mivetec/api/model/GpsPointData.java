/*
 * GPS_LAT_LONG point holding latitude and longitude as given. The constructor takes latitude
 * first, so the API decoder passes JSON key "2" before key "1".
 */
package com.mivetec.api.model;

public class GpsPointData extends DataItem {
    private final double latitude;
    private final double longitude;

    public GpsPointData(String serial_number, Long timestamp, double latitude, double longitude) {
        super(serial_number, DataType.GPS_LAT_LONG, timestamp);
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
