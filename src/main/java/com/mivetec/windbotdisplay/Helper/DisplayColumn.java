/*
 * Mutable holder for one display column: data field, unit, label, index, order and alignment.
 */
package com.mivetec.windbotdisplay.Helper;

import com.mivetec.common.model.Unit;
import com.mivetec.windbotdisplay.enums.DataField;

public class DisplayColumn {
    public DataField type;
    public int index;
    public int order;
    public Unit unit;
    public String label;
    public String alignment;

    public DisplayColumn(int newIndex, int newOrder, DataField newType, Unit newUnit, String newLabel) {
        this.index = newIndex;
        this.order = newOrder;
        this.type = newType;
        this.unit = newUnit;
        // Every new column starts right-aligned, and callers change alignment afterwards through
        // the public field.
        this.alignment = "RIGHT";
        this.label = newLabel;
    }
}
