package com.mivetec.api.model;

/**
 * A device known to the API account.
 */
public class ApiDevice {
    private String name;
    private String serial_number;

    /**
     * There are no setters; a new instance has a null name and serial number.
     */
    public ApiDevice() {
    }

    public String getName() {
        return name;
    }

    public String getSerial_number() {
        return serial_number;
    }
}
