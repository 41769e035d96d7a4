/*
 * Mutable pair of a time stamp and a float sample value.
 */
package com.mivetec.windbotdisplay.Helper;

public class TimedSample {
    public long timestamp;
    public float value;

    public TimedSample(long timestamp, float value)
    {
        this.timestamp = timestamp;
        this.value = value;
    }
}
