package com.mivetec.common.model;

/**
 * Units a value can be held in: speeds (KN, MS, KPH, MPH, MMIN), distances (M, NMI), directions
 * (TRUE, MAG), times (TIME_LOCAL, TIME_UTC, SECONDS, MILLISECONDS) and positions (LATLON). NIL is
 * "no unit".
 */
public enum Unit {
    NIL,
    KN,
    MS,
    KPH,
    MPH,
    MMIN,
    M,
    NMI,
    /**
     * A direction unit, separate from ReferenceFrame.TRUE.
     */
    TRUE,
    MAG,
    TIME_LOCAL,
    TIME_UTC,
    SECONDS,
    MILLISECONDS,
    LATLON
}
