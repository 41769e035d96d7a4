/*
 * AWS point for a device, returning its constructor value from getAws; null timestamp throws.
 */
package com.mivetec.api.model;

public class AwsData extends DataItem {
    private final double aws;

    public AwsData(String serial_number, Long timestamp, double aws) {
        super(serial_number, DataType.AWS, timestamp);
        this.aws = aws;
    }

    public double getAws() {
        return aws;
    }
}
