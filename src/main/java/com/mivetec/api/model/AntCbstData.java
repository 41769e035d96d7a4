/*
 * ANT_CBST point for a device; a null timestamp throws on unboxing.
 */
package com.mivetec.api.model;

public class AntCbstData extends DataItem {
    public AntCbstData(String serial_number, Long timestamp, double cbst) {
        super(serial_number, DataType.ANT_CBST, timestamp);
    }
}
