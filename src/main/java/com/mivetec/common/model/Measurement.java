package com.mivetec.common.model;

/**
 * A water current measurement: bearing and speed with their errors, taken between an initial and
 * a final time, by a source (-999 when unknown). The positions at both ends are filled in by the
 * data store when it has them.
 */
public class Measurement {

    /**
     * Nothing checks that finalTimestamp follows initialTimestamp, or that the errors are
     * non-negative.
     */
    private final int sourceId;
    private final double bearing;
    private final double bearingError;
    private final double speed;
    private final double speedError;
    private final long initialTimestamp;
    private final long finalTimestamp;

    /**
     * Public and mutable, unlike the other fields. No constructor sets them, so both stay null
     * until the data store fills them, and readers must check for null.
     */
    public GeoPoint startPosition;
    public GeoPoint endPosition;

    /**
     * The source defaults to -999, the unknown source.
     */
    public Measurement(double bearing, double bearingError, double speed, double speedError, long initialTimestamp, long finalTimestamp) {
        this(-999, bearing, bearingError, speed, speedError, initialTimestamp, finalTimestamp);
    }

    public Measurement(int sourceId, double bearing, double bearingError, double speed, double speedError, long initialTimestamp, long finalTimestamp) {
        this.sourceId = sourceId;
        this.bearing = bearing;
        this.bearingError = bearingError;
        this.speed = speed;
        this.speedError = speedError;
        this.initialTimestamp = initialTimestamp;
        this.finalTimestamp = finalTimestamp;
    }

    public int getSourceId() {
        return sourceId;
    }

    public double getBearing() {
        return bearing;
    }

    /** Same as getBearing. */
    public double getDirection() {
        return bearing;
    }

    public double getBearingError() {
        return bearingError;
    }

    /** Same as getBearingError. */
    public double getDirectionSpread() {
        return bearingError;
    }

    public double getSpeed() {
        return speed;
    }

    public double getSpeedError() {
        return speedError;
    }

    /** Same as getSpeedError. */
    public double getSpeedSpread() {
        return speedError;
    }

    public long getInitialTimestamp() {
        return initialTimestamp;
    }

    /** Same as getInitialTimestamp. */
    public long getStartTime() {
        return initialTimestamp;
    }

    /** Same as getInitialTimestamp. */
    public long getStartReference() {
        return initialTimestamp;
    }

    public long getFinalTimestamp() {
        return finalTimestamp;
    }

    /** Same as getFinalTimestamp. */
    public long getEndTime() {
        return finalTimestamp;
    }

    /** Same as getFinalTimestamp. */
    public long getEndReference() {
        return finalTimestamp;
    }

    /** The time of the measurement, which is its final time. */
    public long getTime() {
        // Returns the final time, not the initial one. With initial 1000 and final 61000, this
        // gives 61000.
        return finalTimestamp;
    }
}
