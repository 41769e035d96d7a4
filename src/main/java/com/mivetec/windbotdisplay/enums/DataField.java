/*
 * Eighteen data fields, NIL first and ERROR last; Java serializes enum constants by name, so
 * renaming one breaks stored values.
 */
package com.mivetec.windbotdisplay.enums;

import java.io.Serializable;

public enum DataField implements Serializable {
    NIL,
    COG,
    SOG,
    HDG,
    TWS,
    TWD,
    AWS,
    AWD,
    SWD,
    SWS,
    WCT_SPEED,
    WCT_DIRECTION,
    TIME,
    ANNOTATION,
    POSITION,
    DISTANCE_TO_LINE,
    TIME_TO_LINE,
    ERROR

}
