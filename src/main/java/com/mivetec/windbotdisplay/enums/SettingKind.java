/*
 * Six setting kinds, NIL first, then numerical, graph, map, notes, WCT.
 */
package com.mivetec.windbotdisplay.enums;

public enum SettingKind {
    NIL,
    NUMERICAL,
    GRAPH,
    MAP,
    NOTES,
    WCT;
}
