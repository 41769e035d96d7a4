/*
 * Counts down to a target time held in offset and formats the time left for display, through one
 * shared instance. setOffset accepts a new target only while getState() reports READY, and
 * roundOffsetToMinute shifts it by whole minutes through applyOffset. getTimeText builds its text
 * on each call from offset and getCurrentTime(), so the shown value follows the clock and offset
 * is the only stored state.
 */
package com.mivetec.windbotdisplay.Helper;

import com.mivetec.windbotdisplay.enums.DeviceState;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ClockOffset extends ClockBase {
    /**
     * Created eagerly; the private constructor leaves this as the only instance.
     */
    private static ClockOffset instance = new ClockOffset();
    private long offset;

    public static ClockOffset getInstance() {
        return instance;
    }

    private ClockOffset() {
        // Forbidden
    }

    @Override
    public boolean setOffset(long offset) {
        // Returns false and keeps the old target when the clock isn't READY.
        if (getState() != DeviceState.READY) {
            return false;
        }

        this.offset = offset;

        return true;
    }

    @Override
    public String getTimeText(boolean includeMillis) {
        return formatOffset(includeMillis);
    }

    /**
     * Remove the nearest whole number of minutes from the time remaining until the offset
     *
     * @return whether or not rounding the offset took place.
     */
    public boolean roundOffsetToMinute() {
        long roundedOffset;

        // Only targets at least 30 s ahead are rounded; nearer or past ones return false
        // untouched.
        long timeToOffset = offset - getCurrentTime();
        if (timeToOffset < 30000L) {
            return false;
        }

        // Math.round rounds halves up: 130,000 ms ahead gives 2 minutes and a new target 10 s
        // ahead, while 150,000 ms gives 3 and a new target 30 s in the past.
        long minutesToOffset = Math.round((double) timeToOffset / 60000.0);
        roundedOffset = offset - (minutesToOffset * 60000L);

        applyOffset(roundedOffset);

        return true;
    }

    @Override
    public String getAlternateText(boolean includeMillis) {
        return "";
    }

    /**
     * Get the formatted time remaining until the offset
     *
     * @param showMillis whether to include milliseconds
     * @return formatted offset.
     */
    private String formatOffset(boolean showMillis) {
        long timeFromEpoch = getCurrentTime();
        long toOffset = offset - timeFromEpoch;
        boolean negative = false;

        // Past the target the time since it is shown with a '+' prefix, e.g. 5,000 ms after the
        // target gives +00:00:05, while 5,000 ms before it gives 00:05.
        if (toOffset < 0) {
            negative = true;
        }

        toOffset = Math.abs(toOffset);

        String str;
        if (showMillis) {
            // 3,723,456 ms gives 01:02:03.456, and with zero hours the leading 00: is cut, so
            // 62,500 ms gives 01:02.500; a '+' string doesn't start with 00:, so it keeps its
            // hours.
            str = String.format(
                    Locale.getDefault(),
                    "%s%02d:%02d:%02d.%03d",
                    negative ? "+" : "",
                    TimeUnit.MILLISECONDS.toHours(toOffset),
                    TimeUnit.MILLISECONDS.toMinutes(toOffset) % TimeUnit.HOURS.toMinutes(1),
                    TimeUnit.MILLISECONDS.toSeconds(toOffset) % TimeUnit.MINUTES.toSeconds(1),
                    toOffset % TimeUnit.SECONDS.toMillis(1)
            ).replaceAll("^00:", "");
        } else {
            // Rounds to the nearest 1,000 ms, so 62,400 shows 01:02 and 62,600 shows 01:03; the
            // added 500 ms stays below a whole second, so the shown seconds are those of the
            // rounded value.
            toOffset = (long)org.apache.commons.math3.util.Precision.round((double) toOffset, -3) + 500;
            str = String.format(
                    Locale.getDefault(),
                    "%s%02d:%02d:%02d",
                    negative ? "+" : "",
                    TimeUnit.MILLISECONDS.toHours(toOffset),
                    TimeUnit.MILLISECONDS.toMinutes(toOffset) % TimeUnit.HOURS.toMinutes(1),
                    TimeUnit.MILLISECONDS.toSeconds(toOffset) % TimeUnit.MINUTES.toSeconds(1)
            ).replaceAll("^00:", "");
        }

        return str;
    }
}
