/*
 * Stores one constant-line setting for a graph: its type, value, a timeout length and whether it
 * raises an alarm and shows on the display. The fields are set only by the constructor, with no
 * setters, and the class is Serializable so it can be stored and restored whole.
 */
package com.mivetec.windbotdisplay.Helper;

import com.mivetec.windbotdisplay.enums.ConstantType;

import java.io.Serializable;

public class GraphConstant implements Serializable {
    private ConstantType type;
    private boolean alarmed;
    private boolean showsDisplay;
    private float value;
    private float timeoutLength;

    /**
     * The argument order puts timeoutLength before the two flags.
     */
    public GraphConstant(ConstantType type, float value, float timeoutLength, boolean alarmed, boolean showsDisplay) {
        this.alarmed = alarmed;
        this.showsDisplay = showsDisplay;
        this.type = type;
        this.value = value;
        this.timeoutLength = timeoutLength;
    }

    public boolean isAlarmed() {
        return alarmed;
    }

    public boolean isShowingDisplay() {
        return showsDisplay;
    }

    public ConstantType getType() {
        return type;
    }

    public float getValue() {
        return value;
    }

    public float getTimeoutLength() {
        return timeoutLength;
    }

    @Override
    public String toString() {
        return "GraphConstant{" +
                "type=" + type +
                ", isAlarmed=" + alarmed +
                ", showsDisplay=" + showsDisplay +
                ", value=" + value +
                ", timeoutLength=" + timeoutLength +
                '}';
    }
}
