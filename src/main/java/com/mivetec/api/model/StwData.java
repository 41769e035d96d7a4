/*
 * STW point for a device; a null timestamp throws on unboxing.
 */
package com.mivetec.api.model;

public class StwData extends DataItem {
    public StwData(String serial_number, Long timestamp, double stw) {
        super(serial_number, DataType.STW, timestamp);
    }
}
