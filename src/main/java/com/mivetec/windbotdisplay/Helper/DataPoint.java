/*
 * Pairs an integer reading with the graph library's point for it, plus the field type and units
 * inherited from DataValue; the no-argument constructor leaves value at -999 and point null.
 */
package com.mivetec.windbotdisplay.Helper;

import com.mivetec.common.model.Unit;
import com.mivetec.windbotdisplay.enums.DataField;

public class DataPoint extends DataValue {
    public int value = -999;
    public com.jjoe64.graphview.series.DataPoint point;

    public DataPoint() {

    }

    public DataPoint(int value, com.jjoe64.graphview.series.DataPoint point, DataField type, Unit units) {
        super();
        this.value = value;
        this.point = point;
        this.type = type;
        this.units = units;
    }

    public int getValue() {
        return value;
    }

    public com.jjoe64.graphview.series.DataPoint getPoint() {
        return point;
    }
}
