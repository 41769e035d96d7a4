package com.mivetec.windbotdisplay.api;

import net.sf.marineapi.nmea.util.Position;

/**
 * Holds a position with its source id and time.
 */
class PacketEntry {
    public int sourceId;
    public Position position;
    public long timestamp;

    public PacketEntry(int sourceId, Position position, long timestamp){
        this.sourceId = sourceId;
        this.position = position;
        this.timestamp = timestamp;
    }
}
