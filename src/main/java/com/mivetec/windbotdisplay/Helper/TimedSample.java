package com.mivetec.windbotdisplay.Helper;

/**
 * A value paired with the time it was sampled.
 */
public class TimedSample {
    public long timestamp;
    public float value;

    public TimedSample(long t, float v)
    {
        timestamp = t;
        value = v;
    }
}
