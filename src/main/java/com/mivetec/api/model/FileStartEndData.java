package com.mivetec.api.model;

/**
 * Marks the start or end of a file recorded on a device. It carries no timestamp of its own, so
 * getTimestamp() is 0.
 */
public class FileStartEndData extends DataItem {
    private final String file_id;
    private final String device_id;
    private final String file_name;
    private final int file_size;

    public FileStartEndData(String serial_number, String file_id, String device_id, String file_name, int file_size) {
        super(serial_number, DataType.FILE_START_END, 0L);
        this.file_id = file_id;
        this.device_id = device_id;
        this.file_name = file_name;
        this.file_size = file_size;
    }

    public String getFile_id() {
        return file_id;
    }

    public String getDevice_id() {
        return device_id;
    }

    public String getFile_name() {
        return file_name;
    }

    public int getFile_size() {
        return file_size;
    }
}
