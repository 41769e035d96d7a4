/*
 * Singleton stopwatch that measures total run time and per-lap time across pauses, and formats
 * both as text. The current run segment is lastStartTime to now while running, or lastStartTime to
 * lastStopTime while paused; earlier segments are already summed in totalElapsed, and in
 * lapElapsed for the share since the last recordLap. start folds the paused segment into both
 * sums, stop only stamps the stop time, and recordLap moves the lap share into lapTimes and
 * restarts the lap from zero. reset returns every field to its start value.
 */
package com.mivetec.windbotdisplay.Helper;

import com.mivetec.windbotdisplay.enums.DeviceState;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Provides lap timer control and functionality
 */
public class LapTimer extends ClockBase
{
    /**
     * Created eagerly with the class; the private constructor makes getInstance the only way to
     * reach it.
     */
    private static LapTimer instance = new LapTimer();

    private long lastStartTime = 0;
    private long lastStopTime = 0;
    private long totalElapsed = 0;
    private long lapElapsed = 0;

    /**
     * Number of the lap in progress, so it is always one more than the entries in lapTimes.
     */
    private int lapCount = 1;
    private boolean running = false;

    /**
     * Completed lap durations in milliseconds; entry i holds lap i + 1.
     */
    private ArrayList<Long> lapTimes = new ArrayList<>();

    private LapTimer()
    {
    }

    /**
     * @return Singleton instance
     */
    public static LapTimer getInstance()
    {
        return instance;
    }

    /**
     * Running returns the last known state of the timer
     *
     * @return true = Timer is running (not paused or stopped)
     */
    public boolean isRunning()
    {
        return running;
    }

    public boolean isPaused()
    {
        // Paused needs both a start and a stop recorded; after reset both are 0, so a stopped
        // timer reads as READY instead.
        return !running && (lastStartTime != 0 && lastStopTime != 0);
    }

    @Override
    public DeviceState getState()
    {
        return isRunning()
                ? DeviceState.RUNNING
                : isPaused()
                ? DeviceState.PAUSED
                : DeviceState.READY;
    }

    @Override
    public boolean reset()
    {
        lastStartTime = 0;
        lastStopTime = 0;
        totalElapsed = 0;
        lapElapsed = 0;
        lapCount = 1;
        running = false;
        lapTimes.clear();

        return true;
    }

    @Override
    public boolean start()
    {
        // The last run segment, from lastStartTime to lastStopTime, is added to the totals here, at
        // the next start, unless a lap recorded while paused took it. On the first start both are
        // 0 and nothing is added.
        totalElapsed += lastStopTime - lastStartTime;
        lapElapsed += lastStopTime - lastStartTime;
        // Example: start at 1000, stop at 4000, start again at 10000; both sums gain 3000 and the
        // new segment is measured from 10000.
        lastStartTime = System.currentTimeMillis();
        running = true;
        return true;
    }

    @Override
    public boolean stop()
    {
        // Only the stop time is stamped; the segment is added to the sums by the next start or
        // recordLap, which keeps getElapsedTime correct while paused.
        lastStopTime = System.currentTimeMillis();

        running = false;

        return true;
    }

    public void recordLap()
    {
        // Running: the live segment from lastStartTime to now closes the lap, and lastStartTime
        // moves to now so the next lap starts at zero. Example: lapElapsed 2000, started at 5000,
        // now 8000 records a 5000 ms lap and adds 3000 to totalElapsed.
        if (running)
        {
            final long now = System.currentTimeMillis();
            lapTimes.add(lapElapsed + (now - lastStartTime));

            totalElapsed += (now - lastStartTime);
            lapElapsed = 0;

            lastStartTime = now;
        }
        else
        {
            lapTimes.add(lapElapsed + (lastStopTime - lastStartTime));

            totalElapsed += (lastStopTime - lastStartTime);
            lapElapsed = 0;

            // The paused segment now sits in the totals, so it is emptied to be counted only once.
            lastStartTime = lastStopTime;
        }

        lapCount++;
    }

    public int getCompletedLapCount()
    {
        return lapCount - 1;
    }

    /**
     * Laps start counting at 1.
     *
     * @return Current lap number (e.g. 1 at start of race), uncompleted/in progress lap
     */
    public int getCurrentLapNumber()
    {
        return lapCount;
    }

    /**
     * lap is 1-based. A lap past the completed count throws here; a lap of 0 or less reaches get
     * with a negative index, which ArrayList rejects with IndexOutOfBoundsException.
     */
    public long getLapTime(int lap)
    {
        if (lap > lapTimes.size())
        {
            throw new IllegalArgumentException("Lap " + lap + " has not been completed yet");
        }

        return lapTimes.get(lap - 1);
    }

    @Override
    public long getElapsedTime()
    {
        // Paused time is excluded: while stopped, the last segment ends at lastStopTime, not at
        // the current clock.
        return running
                ? totalElapsed + (System.currentTimeMillis() - lastStartTime)
                : totalElapsed + (lastStopTime - lastStartTime);
    }

    public long getCurrentLapElapsed()
    {
        // Same segment rule as getElapsedTime, but added to lapElapsed, the part of this lap
        // before the last resume or lap mark.
        return running
                ? ((System.currentTimeMillis() - lastStartTime) + lapElapsed)
                : (lastStopTime - lastStartTime) + lapElapsed;
    }

    @Override
    public String getTotalTimeText(boolean includeMillis)
    {
        return formatElapsed(includeMillis);
    }

    @Override
    public String getCurrentLapTimeText(boolean includeMillis)
    {
        return formatCurrentLap(includeMillis);
    }

    private String formatElapsed(boolean includeMillis)
    {
        long elapsed = getElapsedTime();

        String duration;

        if (includeMillis)
        {
            // Hours are not wrapped, while minutes, seconds and milliseconds are taken modulo 60,
            // 60 and 1000; the default locale decides the digits used.
            duration = String.format(Locale.getDefault(), "%02d:%02d:%02d.%03d",
                    TimeUnit.MILLISECONDS.toHours(elapsed),
                    TimeUnit.MILLISECONDS.toMinutes(elapsed) % TimeUnit.HOURS.toMinutes(1),
                    TimeUnit.MILLISECONDS.toSeconds(elapsed) % TimeUnit.MINUTES.toSeconds(1),
                    elapsed % TimeUnit.SECONDS.toMillis(1));

            // Drops only a leading zero hours field, e.g. 65432 ms gives 00:01:05.432 and then
            // 01:05.432; from one hour on the hours stay.
            duration = duration.replaceAll("^00:", "");
        }
        else
        {
            // Round the number
            elapsed = (long) org.apache.commons.math3.util.Precision.round((double) elapsed, -3);
            // Precision.round with scale -3 rounds to whole seconds, e.g. 65432 to 65000; adding
            // 500 keeps the value inside that same second, so the shown seconds are 65 and the
            // text is 01:05. A value of 65600 rounds up to 66000 and shows 01:06.
            elapsed = elapsed + 500;

            duration = String.format(Locale.getDefault(), "%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(elapsed),
                    TimeUnit.MILLISECONDS.toMinutes(elapsed) % TimeUnit.HOURS.toMinutes(1),
                    TimeUnit.MILLISECONDS.toSeconds(elapsed) % TimeUnit.MINUTES.toSeconds(1));

            duration = duration.replaceAll("^00:", "");
        }

        return duration;
    }

    /**
     * @param lap           Lap number
     * @param includeMillis Include flag
     * @return Lap time duration
     */
    public String getLapTimeText(int lap, boolean includeMillis)
    {
        // Formats a completed lap with the same rules as formatElapsed, and throws through
        // getLapTime for a lap not yet completed.
        long elapsed = getLapTime(lap);
        String duration;

        if (includeMillis)
        {
            duration = String.format(Locale.getDefault(), "%02d:%02d:%02d.%03d",
                    TimeUnit.MILLISECONDS.toHours(elapsed),
                    TimeUnit.MILLISECONDS.toMinutes(elapsed) % TimeUnit.HOURS.toMinutes(1),
                    TimeUnit.MILLISECONDS.toSeconds(elapsed) % TimeUnit.MINUTES.toSeconds(1),
                    elapsed % TimeUnit.SECONDS.toMillis(1));

            duration = duration.replaceAll("^00:", "");
        }
        else
        {
            // Round the number
            elapsed = (long) org.apache.commons.math3.util.Precision.round((double) elapsed, -3);
            elapsed = elapsed + 500;

            duration = String.format(Locale.getDefault(), "%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(elapsed),
                    TimeUnit.MILLISECONDS.toMinutes(elapsed) % TimeUnit.HOURS.toMinutes(1),
                    TimeUnit.MILLISECONDS.toSeconds(elapsed) % TimeUnit.MINUTES.toSeconds(1));

            duration = duration.replaceAll("^00:", "");
        }

        return duration;
    }

    private String formatCurrentLap(boolean includeMillis)
    {
        // Same formatting as formatElapsed, applied to the lap in progress.
        long elapsed = getCurrentLapElapsed();
        String duration;

        if (includeMillis)
        {
            duration = String.format(Locale.getDefault(), "%02d:%02d:%02d.%03d",
                    TimeUnit.MILLISECONDS.toHours(elapsed),
                    TimeUnit.MILLISECONDS.toMinutes(elapsed) % TimeUnit.HOURS.toMinutes(1),
                    TimeUnit.MILLISECONDS.toSeconds(elapsed) % TimeUnit.MINUTES.toSeconds(1),
                    elapsed % TimeUnit.SECONDS.toMillis(1));

            duration = duration.replaceAll("^00:", "");
        }
        else
        {
            // Round the number
            elapsed = (long) org.apache.commons.math3.util.Precision.round((double) elapsed, -3);
            elapsed = elapsed + 500;

            duration = String.format(Locale.getDefault(), "%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(elapsed),
                    TimeUnit.MILLISECONDS.toMinutes(elapsed) % TimeUnit.HOURS.toMinutes(1),
                    TimeUnit.MILLISECONDS.toSeconds(elapsed) % TimeUnit.MINUTES.toSeconds(1));

            duration = duration.replaceAll("^00:", "");
        }

        return duration;
    }
}
