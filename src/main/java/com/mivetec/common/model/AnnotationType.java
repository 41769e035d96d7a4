package com.mivetec.common.model;

/**
 * The kind of event an annotation records. Each kind has a fixed code, which is what is stored.
 */
public enum AnnotationType {
    /**
     * Reordering the constants changes ordinal() but not code, so code is what is kept.
     */
    START(0, "Start"),
    FINISH(1, "Finish"),
    TIDE_MEASUREMENT(2, "Tide measurement"),
    POINT_OF_INTEREST(3, "Point of interest"),
    MARK_ROUNDING(4, "Mark rounding"),
    TACK(5, "Tack"),
    GYBE(6, "Gybe"),
    CROSS(7, "Cross"),
    COMMITTEE_BOAT_PLACED(8, "Committee boat placed"),
    START_PIN_PLACED(9, "Start pin placed"),
    TOP_MARK_PLACED(10, "Top mark placed"),
    GENERIC_MARK_PLACED(11, "Mark placed"),
    TIMER_START(12, "Timer started"),
    TIMER_STOP(13, "Timer stopped"),
    TIMER_RESUMED(14, "Timer resumed"),
    TIMER_LAP(15, "Lap"),
    COUNTDOWN_TIMER_SNAP(16, "Countdown snapped");

    /**
     * The stored value. Codes must stay unique and unchanged, or saved annotations read back as a
     * different kind.
     */
    final int code;
    final String label;

    AnnotationType(int code, String label) {
        this.code = code;
        this.label = label;
    }
}
