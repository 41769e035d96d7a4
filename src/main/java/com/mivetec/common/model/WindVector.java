/*
 * Wind reading whose frame, time, speed and direction are set once and only read back; no field
 * can change after construction. A vector in the NIL frame carries no valid value, so callers
 * should check getReferenceFrame before trusting speed or direction.
 */
package com.mivetec.common.model;

/**
 * A wind speed and direction at a time, in a reference frame.
 */
public class WindVector {

    private final ReferenceFrame referenceFrame;
    private final long timestamp;
    private final double speed;
    private final double direction;

    public WindVector(ReferenceFrame referenceFrame, long timestamp, double speed, double direction) {
        this.referenceFrame = referenceFrame;
        this.timestamp = timestamp;
        this.speed = speed;
        this.direction = direction;
    }

    public ReferenceFrame getReferenceFrame() {
        return referenceFrame;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public double getSpeed() {
        return speed;
    }

    public double getDirection() {
        return direction;
    }
}
