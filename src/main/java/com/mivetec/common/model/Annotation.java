package com.mivetec.common.model;

import com.mivetec.windbotdisplay.R;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A note taken at a time: an event type, an optional text and the id of the device it belongs to
 * (-999 when none). The position is filled in when the notes are read back with values.
 */
public class Annotation implements Serializable {

    private final long timestamp;
    private final String data;
    private final AnnotationType type;
    /**
     * Only deviceId and position can change after construction; the other fields are final.
     */
    private int deviceId;
    private GeoPoint position;

    public Annotation(long timestamp, AnnotationType type) {
        // -999 marks a note that belongs to no device.
        this(timestamp, null, type, -999);
    }

    public Annotation(long timestamp, String data, AnnotationType type) {
        this(timestamp, data, type, -999);
    }

    /**
     * A null time throws NullPointerException.
     */
    public Annotation(Date time, String data, AnnotationType type) {
        this(time.getTime(), data, type, -999);
    }

    public Annotation(long timestamp, AnnotationType type, int deviceId) {
        this(timestamp, null, type, deviceId);
    }

    public Annotation(long timestamp, String data, AnnotationType type, int deviceId) {
        this.timestamp = timestamp;
        // A note without text is described by its event.
        this.data = data != null ? data : (type != null ? type.label : "");
        this.type = type;
        this.deviceId = deviceId;
    }

    /** The type stored under a code; an unknown code gives POINT_OF_INTEREST. */
    public static AnnotationType typeFromCode(int code) {
        // This is a linear scan; the first type declared with the code is returned.
        for (AnnotationType t : AnnotationType.values())
            if (t.code == code)
                return t;
        return AnnotationType.POINT_OF_INTEREST;
    }

    /** Same as typeFromCode. */
    public static AnnotationType eventFromCode(int code) {
        return typeFromCode(code);
    }

    /** The drawable shown for an event type. */
    public static int getIconResource(AnnotationType type) {
        if (type == null)
            return R.drawable.annotation_poi;
        switch (type) {
            case START:
                return R.drawable.annotation_start;
            case FINISH:
                return R.drawable.annotation_finish;
            case TIDE_MEASUREMENT:
                return R.drawable.annotation_tide;
            case MARK_ROUNDING:
                return R.drawable.annotation_mark;
            case TACK:
                return R.drawable.annotation_tack;
            case GYBE:
                return R.drawable.annotation_gybe;
            case CROSS:
                return R.drawable.annotation_cross;
            case COMMITTEE_BOAT_PLACED:
            case START_PIN_PLACED:
            case TOP_MARK_PLACED:
            case GENERIC_MARK_PLACED:
                return R.drawable.annotation_mark_placed;
            case TIMER_START:
            case TIMER_STOP:
            case TIMER_RESUMED:
            case TIMER_LAP:
            case COUNTDOWN_TIMER_SNAP:
                return R.drawable.annotation_timer;
            case POINT_OF_INTEREST:
            default:
                return R.drawable.annotation_poi;
        }
    }

    /** The header line of a notes CSV, matching toCsvRow. */
    public static String getCsvHeader() {
        return "Time,Timestamp,Event,Note,Device,Latitude,Longitude";
    }

    /** This note as one CSV line (no line end); the position columns are empty when unknown. */
    public String toCsvRow() {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. It
        // uses the device's default time zone, and Locale.US keeps the digits ASCII.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        StringBuilder row = new StringBuilder();
        row.append(format.format(new Date(timestamp))).append(',');
        row.append(timestamp).append(',');
        // Event and note are quoted with inner quotes doubled: he said "hi" becomes "he said
        // ""hi""".
        row.append(csvField(type != null ? type.label : "")).append(',');
        row.append(csvField(data)).append(',');
        row.append(deviceId).append(',');
        // Both branches yield two position fields, so every row has seven fields, matching the
        // header.
        if (position != null) {
            row.append(position.getLatitude()).append(',').append(position.getLongitude());
        } else {
            row.append(',');
        }
        return row.toString();
    }

    /**
     * null gives an empty unquoted field; any other text is always quoted, even when it has no
     * commas.
     */
    private static String csvField(String s) {
        if (s == null)
            return "";
        return "\"" + s.replace("\"", "\"\"") + "\"";
    }

    public long getTimestamp() {
        return timestamp;
    }

    /** Same as getTimestamp. */
    public long getTime() {
        return timestamp;
    }

    public String getData() {
        return data;
    }

    /** Same as getData. */
    public String getText() {
        return data;
    }

    public AnnotationType getType() {
        return type;
    }

    /** The stored code of the event type. */
    public int getEvent() {
        // A null type reports the POINT_OF_INTEREST code, the same fallback that typeFromCode
        // uses.
        return type != null ? type.code : AnnotationType.POINT_OF_INTEREST.code;
    }

    /** Same as getEvent. */
    public int getTypeCode() {
        return getEvent();
    }

    public int getDeviceId() {
        return deviceId;
    }

    /** Same as getDeviceId. */
    public int getSourceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public void setPosition(GeoPoint position) {
        this.position = position;
    }
}
