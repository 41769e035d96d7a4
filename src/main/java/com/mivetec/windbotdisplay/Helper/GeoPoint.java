package com.mivetec.windbotdisplay.Helper;

/**
 * A plain latitude/longitude pair in decimal degrees, used by the geometry in UnitConversion and
 * the map.
 */
public class GeoPoint {

    /**
     * Public and mutable. No range is checked, so any double is stored as given.
     */
    public double latitude;
    public double longitude;

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
