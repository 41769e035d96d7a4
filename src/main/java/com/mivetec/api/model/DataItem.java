package com.mivetec.api.model;

/**
 * One data point from the API for one device, identified by its serial number. Subclasses keep
 * the values the app reads; the types that it decodes but does not store keep none.
 */
public abstract class DataItem {
    private final String serial_number;
    private final DataType datatype;
    private final long timestamp;

    /**
     * The timestamp is a primitive long. Subclasses pass a Long, which is unboxed on the way in,
     * so a null one throws NullPointerException.
     */
    protected DataItem(String serial_number, DataType datatype, long timestamp) {
        this.serial_number = serial_number;
        this.datatype = datatype;
        this.timestamp = timestamp;
    }

    public String getSerial_number() {
        return serial_number;
    }

    public DataType getDatatype() {
        return datatype;
    }

    /**
     * Milliseconds since the epoch, UTC.
     */
    public long getTimestamp() {
        return timestamp;
    }
}
