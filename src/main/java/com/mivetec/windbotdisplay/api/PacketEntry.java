package com.mivetec.windbotdisplay.api;

import net.sf.marineapi.nmea.util.Position;

/**
 * Holds a packet with its source id and time.
 */
class PacketEntry {
    public int sourceId;
    public Position packet;
    public long timestamp;

    public PacketEntry(int sourceId, Position packet, long timestamp){
        this.sourceId = sourceId;
        this.packet = packet;
        this.timestamp = timestamp;
    }
}
