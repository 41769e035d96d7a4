package com.mivetec.windbotdisplay.api;

/**
 * Holds a packet with its source id and time.
 */
class PacketEntry {
    public int sourceId;
    public c.a.a.a.e.k packet;
    public long timestamp;

    public PacketEntry(int sourceId, c.a.a.a.e.k packet, long timestamp){
        this.sourceId = sourceId;
        this.packet = packet;
        this.timestamp = timestamp;
    }
}
