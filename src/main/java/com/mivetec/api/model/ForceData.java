package com.mivetec.api.model;

public class ForceData extends DataItem {
    private final double x;
    private final double y;
    private final double z;

    public ForceData(String serial_number, Long timestamp, double x, double y, double z) {
        super(serial_number, DataType.FORCE, timestamp);
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }
}
