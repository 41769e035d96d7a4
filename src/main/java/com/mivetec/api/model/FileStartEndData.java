package com.mivetec.api.model;

/**
 * Marks the start or end of a file recorded on a device. It carries no timestamp of its own, so
 * getTimestamp() is 0.
 */
public class FileStartEndData extends DataItem {
    /**
     * Only the serial number is kept; the file fields passed in are not stored.
     */
    public FileStartEndData(String serial_number, String file_id, String device_id, String file_name, int file_size) {
        super(serial_number, DataType.FILE_START_END, 0L);
    }
}
