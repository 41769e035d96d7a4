/*
 * Holds one map mark: its source id, timestamp, position, type, label and flags, plus an optional
 * speed and heading estimate and the latest latitude and longitude data points. Visibility
 * combines the visible flag with a coordinate range check. Freshness compares the data points' x
 * values with the data store's clock.
 */
package com.mivetec.windbotdisplay.Views.MapView.model;

import com.mivetec.windbotdisplay.Helper.GeoPoint;
import com.mivetec.windbotdisplay.api.DataStore;
import com.jjoe64.graphview.series.DataPoint;

public class MapMark
{
    private int id, sourceId;
    private long timestamp;
    /**
     * Estimates start at 0.0 rather than -999.9, so hasEstimate is true until clearEstimate runs.
     */
    private double latitude, longitude, estimatedSpeed, estimatedHeading;
    private MarkType type;
    private boolean selected = true, visible = true, active = true, checkFreshness = true;
    private String label;
    private DataPoint latSeries, lonSeries;

    public MapMark(int sourceId, long timestamp, double latitude, double longitude, MarkType type, String label, boolean active)
    {
        this.sourceId = sourceId;
        this.timestamp = timestamp;
        this.latitude = latitude;
        this.longitude = longitude;
        this.type = type;
        this.label = label;
        this.active = active;
    }

    public GeoPoint getPosition()
    {
        return new GeoPoint(latitude, longitude);
    }

    public boolean hasEstimate()
    {
        // -999.9 is the "no estimate" value that clearEstimate writes, and both heading and speed
        // must differ from it.
        return (estimatedHeading != -999.9) && (estimatedSpeed != -999.9);
    }

    public void clearEstimate()
    {
        estimatedHeading = -999.9;
        estimatedSpeed = -999.9;
    }

    public double getEstimatedHeading() {
        return estimatedHeading;
    }

    public void setEstimatedHeading(double estimatedHeading) {
        this.estimatedHeading = estimatedHeading;
    }

    public double getEstimatedSpeed() {
        return estimatedSpeed;
    }

    public void setEstimatedSpeed(double estimatedSpeed) {
        this.estimatedSpeed = estimatedSpeed;
    }

    public void setId(int id) {
        this.id = id;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setPosition(double latitude, double longitude)
    {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getLabel() {
        return label;
    }

    public MarkType getType() {
        return type;
    }

    public boolean isVisible()
    {
        // Bounds are exclusive at ±90 for latitude and ±180 for longitude.
        boolean isOnMap = !(latitude <= -90 || latitude >= 90 || longitude <= -180 || longitude >= 180);
        // A mark at latitude 90 or longitude -180 is hidden even when visible is true.
        return isOnMap && visible;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public DataPoint getLatSeries() {
        return latSeries;
    }

    public void setLatSeries(DataPoint latSeries) {
        this.latSeries = latSeries;
    }

    public DataPoint getLonSeries() {
        return lonSeries;
    }

    public void setLonSeries(DataPoint lonSeries) {
        this.lonSeries = lonSeries;
    }

    public boolean isFresh() {

        // Without both data points, this returns false.
        if(checkFreshness && latSeries != null && lonSeries != null)
        {
            // The data store's clock is used first, and a zero time falls back to the device
            // clock.
            long now = DataStore.getInstance().getDateTime().getTime();
            if(now == 0)
            {
                now = System.currentTimeMillis();
            }
            // Data point x values are read as millisecond times, and both must be under 25000 ms
            // old. With now at 100000 and x values of 80000 and 70000, the ages are 20000 and
            // 30000, so the mark is not fresh.
            long freshness = 25000;
            long latAge = now - (long)latSeries.getX();
            long lonAge = now - (long)lonSeries.getX();
            if (latAge < freshness && lonAge < freshness)
            {
                return true;
            }
        }

        return false;
    }

    public int getSourceId() {
        return sourceId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public String toString()
    {
        // The string includes only id, position and type; label and flags are left out.
        return "MapMark{" +
                "id=" + id +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", type=" + type +
                '}';
    }
}
