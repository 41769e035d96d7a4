package com.mivetec.api.model;

public class TorqueData extends DataItem {
    private final double torque;

    public TorqueData(String serial_number, Long timestamp, double torque) {
        super(serial_number, DataType.TORQUE, timestamp);
        this.torque = torque;
    }

    public double getTorque() {
        return torque;
    }
}
