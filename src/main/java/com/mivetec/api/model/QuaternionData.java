package com.mivetec.api.model;

public class QuaternionData extends DataItem {
    private final double w;
    private final double x;
    private final double y;
    private final double z;

    public QuaternionData(String serial_number, Long timestamp, double w, double x, double y, double z) {
        super(serial_number, DataType.QUATERNION, timestamp);
        this.w = w;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getW() {
        return w;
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
