package com.mivetec.common.model;

import java.io.Serializable;

/**
 * A position fix: latitude and longitude in decimal degrees, the time it was taken (epoch ms) and
 * the id of the source (device) that reported it. -999 is an unknown source.
 */
public class GeoPoint implements Serializable {

    /**
     * Holds -999 when the point is built without a source id.
     */
    private final int sourceId;
    private final long time;
    private final double latitude;
    private final double longitude;

    public GeoPoint(int sourceId, long time, double latitude, double longitude) {
        this.sourceId = sourceId;
        this.time = time;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public GeoPoint(long time, double latitude, double longitude) {
        this(-999, time, latitude, longitude);
    }

    public int getSourceId() {
        return sourceId;
    }

    /** Same as getSourceId. */
    public int getId() {
        return sourceId;
    }

    public long getTime() {
        return time;
    }

    /** Same as getTime. */
    public long getTimestamp() {
        return time;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** The plain latitude/longitude pair used by the geometry helpers. */
    public com.mivetec.windbotdisplay.Helper.GeoPoint getPosition() {
        // Builds a new object on each call, holding only latitude and longitude. The time and
        // source id are left out.
        return new com.mivetec.windbotdisplay.Helper.GeoPoint(latitude, longitude);
    }
}
