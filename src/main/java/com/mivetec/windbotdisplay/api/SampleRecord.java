package com.mivetec.windbotdisplay.api;

import com.mivetec.common.model.Unit;
import com.mivetec.windbotdisplay.enums.DataField;

/**
 * One value read from one source, with its unit, time and data field.
 */
class SampleRecord {

    public int sourceId;
    public double value;
    public Unit payload;
    public long timestamp;
    public DataField channel;

    public SampleRecord(int sourceId, double value, Unit payload, long timestamp, DataField c){
        this.sourceId = sourceId;
        this.value = value;
        this.payload = payload;
        this.timestamp = timestamp;
        this.channel = c;
    }
}
