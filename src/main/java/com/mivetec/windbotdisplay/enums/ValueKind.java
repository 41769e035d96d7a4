/*
 * Seven value kinds: NIL, direction, time, distance, speed, position, time span.
 */
package com.mivetec.windbotdisplay.enums;

public enum ValueKind {
    NIL,
    DIRECTION,
    TIME,
    DISTANCE,
    SPEED,
    POSITION,
    TIME_SPAN;
}
