package com.mivetec.windbotdisplay.Helper;

import com.mivetec.windbotdisplay.enums.DeviceState;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Common base of the app's clocks (the lap timer and the countdown). It keeps a running time that
 * starts at zero, runs from start(), holds on stop() and goes back to zero on reset(), with the
 * matching READY, RUNNING and PAUSED states. Subclasses may replace any of this.
 */
public abstract class ClockBase {

    /**
     * A new clock is READY with nothing stored, so it reads 0 until start().
     */
    private DeviceState state = DeviceState.READY;
    private long startedAt = 0;
    private long elapsedBeforeStart = 0;

    public DeviceState getState() {
        return state;
    }

    /**
     * Starting from PAUSED resumes: the stored time is kept and only startedAt moves. Refusing a
     * second start while running keeps startedAt from being overwritten, which would drop the time
     * run so far.
     */
    public boolean start() {
        if (state == DeviceState.RUNNING) {
            return false;
        }
        startedAt = System.currentTimeMillis();
        state = DeviceState.RUNNING;
        return true;
    }

    public boolean stop() {
        if (state != DeviceState.RUNNING) {
            return false;
        }
        // Folds this run into the stored time. For example, 5000 ms run, a pause, then 2000 ms
        // more reads 7000.
        elapsedBeforeStart += System.currentTimeMillis() - startedAt;
        state = DeviceState.PAUSED;
        return true;
    }

    /**
     * Works from any state, even while running, and always succeeds.
     */
    public boolean reset() {
        elapsedBeforeStart = 0;
        startedAt = 0;
        state = DeviceState.READY;
        return true;
    }

    /**
     * A clock that takes an offset overrides this; the others refuse it.
     *
     * @return whether the offset was taken
     */
    public boolean setOffset(long offset) {
        return false;
    }

    public long getElapsedTime() {
        return getCurrentTime();
    }

    /** The main readout; by default the total time. */
    public String getTimeText(boolean includeMillis) {
        return getTotalTimeText(includeMillis);
    }

    /** The second readout; by default the current lap time. */
    public String getAlternateText(boolean includeMillis) {
        return getCurrentLapTimeText(includeMillis);
    }

    public String getTotalTimeText(boolean includeMillis) {
        long elapsed = getElapsedTime();
        // Hours are not wrapped, so 25 hours reads 25:00:00. The millisecond field is elapsed %
        // 1000: 65432 ms gives 00:01:05.432.
        String duration = includeMillis
                ? String.format(Locale.getDefault(), "%02d:%02d:%02d.%03d",
                        TimeUnit.MILLISECONDS.toHours(elapsed),
                        TimeUnit.MILLISECONDS.toMinutes(elapsed) % 60,
                        TimeUnit.MILLISECONDS.toSeconds(elapsed) % 60,
                        elapsed % 1000)
                : String.format(Locale.getDefault(), "%02d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(elapsed),
                        TimeUnit.MILLISECONDS.toMinutes(elapsed) % 60,
                        TimeUnit.MILLISECONDS.toSeconds(elapsed) % 60);
        // Only a zero hours field is dropped. 00:01:05.432 shows as 01:05.432, while 01:00:00
        // keeps all three fields.
        return duration.replaceAll("^00:", "");
    }

    /** A clock without laps has one lap, the whole run. */
    public String getCurrentLapTimeText(boolean includeMillis) {
        return getTotalTimeText(includeMillis);
    }

    /** The clock's own running time, in ms since it was started, not counting pauses. */
    protected long getCurrentTime() {
        return state == DeviceState.RUNNING
                ? elapsedBeforeStart + (System.currentTimeMillis() - startedAt)
                : elapsedBeforeStart;
    }

    /** Sets the running time to the given value, in ms; a running clock carries on from there. */
    protected void applyOffset(long time) {
        // A running clock also restarts startedAt, so the time it ran before the offset is not
        // added on top.
        elapsedBeforeStart = time;
        if (state == DeviceState.RUNNING) {
            startedAt = System.currentTimeMillis();
        }
    }
}
