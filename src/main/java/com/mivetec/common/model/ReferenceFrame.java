package com.mivetec.common.model;

/**
 * The frame a wind vector is measured in. NIL marks a vector with no valid value.
 */
public enum ReferenceFrame {
    /**
     * Check for NIL before using a vector's speed or direction.
     */
    NIL,
    TRUE,
    SAILING
}
