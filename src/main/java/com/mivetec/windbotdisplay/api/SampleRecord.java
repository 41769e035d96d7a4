/*
 * Holds one numeric reading with its unit, the id of the source it came from, a timestamp and the
 * DataField channel it belongs to, all set by the constructor.
 */
package com.mivetec.windbotdisplay.api;

import com.mivetec.common.model.Unit;
import com.mivetec.windbotdisplay.enums.DataField;

class SampleRecord {

    public int sourceId;
    public double value;
    public Unit unit;
    public long timestamp;
    public DataField channel;

    public SampleRecord(int sourceId, double value, Unit unit, long timestamp, DataField channel){
        this.sourceId = sourceId;
        this.value = value;
        this.unit = unit;
        this.timestamp = timestamp;
        this.channel = channel;
    }
}
