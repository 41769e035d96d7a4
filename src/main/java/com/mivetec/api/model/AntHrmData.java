package com.mivetec.api.model;

public class AntHrmData extends DataItem {
    private final int sensor_id;
    private final int rr;
    private final int bpm;

    public AntHrmData(String serial_number, Long timestamp, int sensor_id, int rr, int bpm) {
        super(serial_number, DataType.ANT_HRM, timestamp);
        this.sensor_id = sensor_id;
        this.rr = rr;
        this.bpm = bpm;
    }

    public int getSensor_id() {
        return sensor_id;
    }

    public int getRr() {
        return rr;
    }

    public int getBpm() {
        return bpm;
    }
}
