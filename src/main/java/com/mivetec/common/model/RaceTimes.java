package com.mivetec.common.model;

/**
 * A start line for a time window: the pin (first point) and the committee boat (second point),
 * each with the id of the source that tracks it and whether its position is fixed. The line
 * expires at its end time.
 */
public class RaceTimes {

    /**
     * Nothing checks that startTime comes before endTime.
     */
    private final long startTime;
    private final long endTime;
    private final GeoPoint pin;
    private final GeoPoint committeeBoat;
    /**
     * The fixed flags are kept as given, even when the matching point is null.
     */
    private final boolean pinFixed;
    private final boolean committeeBoatFixed;

    /**
     * pinId and committeeBoatId are kept only inside their points. When a point is null, its id is
     * lost.
     */
    public RaceTimes(long startTime, long endTime, int pinId, int committeeBoatId, GeoPoint pin, GeoPoint committeeBoat, boolean pinFixed, boolean committeeBoatFixed) {
        this.startTime = startTime;
        this.endTime = endTime;
        // The points are read back from storage without a source id; they carry the line's ids so
        // that the trackers can follow each source.
        this.pin = pin == null ? null : new GeoPoint(pinId, pin.getTime(), pin.getLatitude(), pin.getLongitude());
        // Same as for the pin: a null committee boat stays null, and committeeBoatId is dropped.
        this.committeeBoat = committeeBoat == null ? null : new GeoPoint(committeeBoatId, committeeBoat.getTime(), committeeBoat.getLatitude(), committeeBoat.getLongitude());
        this.pinFixed = pinFixed;
        this.committeeBoatFixed = committeeBoatFixed;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /** The time after which the line is no longer used: its end time. */
    public long getExpiry() {
        return endTime;
    }

    /** Same as getExpiry. */
    public long getExpiryTime() {
        return endTime;
    }

    /**
     * Returns the copy made in the constructor, which carries pinId, not the argument. May be
     * null.
     */
    public GeoPoint getPin() {
        return pin;
    }

    /** Same as getPin. */
    public GeoPoint getFirstPoint() {
        return pin;
    }

    /** Same as getPin. */
    public GeoPoint getFirstSource() {
        return pin;
    }

    public GeoPoint getCommitteeBoat() {
        return committeeBoat;
    }

    /** Same as getCommitteeBoat. */
    public GeoPoint getSecondPoint() {
        return committeeBoat;
    }

    /** Same as getCommitteeBoat. */
    public GeoPoint getSecondSource() {
        return committeeBoat;
    }

    public boolean isFirstFixed() {
        return pinFixed;
    }

    /** Same as isFirstFixed. */
    public boolean isFirstPointLocked() {
        return pinFixed;
    }

    public boolean isSecondFixed() {
        return committeeBoatFixed;
    }

    /** Same as isSecondFixed. */
    public boolean isSecondPointLocked() {
        return committeeBoatFixed;
    }
}
