package com.mivetec.api.model;

public class BatteryLevelData extends DataItem {
    private final double battery_level;

    public BatteryLevelData(String serial_number, Long timestamp, double battery_level) {
        super(serial_number, DataType.BATTERY_LEVEL, timestamp);
        this.battery_level = battery_level;
    }

    public double getBattery_level() {
        return battery_level;
    }
}
