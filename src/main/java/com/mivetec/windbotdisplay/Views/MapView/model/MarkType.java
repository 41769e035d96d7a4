package com.mivetec.windbotdisplay.Views.MapView.model;

/**
 * Types are compared by identity; adding values keeps existing ones intact, but reordering changes
 * ordinals.
 */
public enum MarkType
{
    COMMITTEE_BOAT,        // tag for committee boat
    TOP_MARK,              // tag for top mark
    GENERIC,               // tag for generic marks
    PIN,                   // tag for pin marks
    DEVICE,                // tag for devices
    IDEAL_COMMITTEE_BOAT,  // tag for ideal committee boat position
    REFERENCE_MARK,        // tag for reference mark
    MIDDLE_OF_START_LINE,  // tag for middle of the start line
    CLOSEST_POINT_ON_START_LINE, // tag for closest point on start line
    DISTANCE_TO_START_LINE // tag for distance to start line
}
