package com.mivetec.api.model;

/**
 * The kinds of data the API serves. The id is the numeric field id used by the websocket frames
 * and by the REST history items.
 */
public enum DataType {
    GPS_LAT_LONG(1),
    GPS_QUALITY_INDICATOR(2),
    GPS_QUALITY_SAT_COUNT(3),
    GPS_QUALITY_HDOP(4),
    GPS_ALTITUDE(5),
    COG(6),
    HDGM(7),
    HDG(8),
    SOG(9),
    STW(10),
    AWA(11),
    AWS(12),
    ANT_HRM(13),
    ANT_CBST(14),
    BATTERY_LEVEL(15),
    FILE_START_END(16),
    QUATERNION(17),
    ACCELERATION(18),
    GYRO(19),
    FORCE(20),
    TORQUE(21);

    /**
     * The ids run 1 to 21 in declaration order, so each id equals ordinal() + 1 while no constant
     * is inserted.
     */
    private final int id;

    DataType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
