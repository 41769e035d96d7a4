package com.mivetec.windbotdisplay.Helper.timer;

import android.os.SystemClock;

/**
 * Counts down startDelay milliseconds, then ticks every period milliseconds. Times are uptime
 * milliseconds (SystemClock.uptimeMillis), the clock the scheduler's handler runs on.
 */
public class CountdownTimerImpl implements CountdownTimer {
    private final long startDelay;
    /**
     * Must be positive. With zero, every pass ticks and the next tick is due at once.
     */
    private final long period;
    private final TimerCallback callback;

    private long nextTickTime;

    public CountdownTimerImpl(long startDelay, TimerCallback callback, long period) {
        this.startDelay = startDelay;
        this.callback = callback;
        this.period = period;
        // Armed from construction time. TimerScheduler.register() arms it again, so a registered
        // timer counts from registration.
        this.nextTickTime = SystemClock.uptimeMillis() + startDelay;
    }

    @Override
    public void reset() {
        // Rearmed before reschedule() so the scheduler reads the new next tick. The callback runs
        // last, after the timing is settled.
        start(SystemClock.uptimeMillis());
        // A registered timer now runs out later than the pass the scheduler has posted.
        TimerScheduler.getInstance().reschedule();
        callback.onTick();
    }

    @Override
    public void start(long now) {
        nextTickTime = now + startDelay;
    }

    @Override
    public long getNextTickTime() {
        return nextTickTime;
    }

    @Override
    public void tick(long now) {
        if (now < nextTickTime) {
            return;
        }

        // The next tick keeps to the period's grid; after a long stall it restarts from now
        // instead of catching up with a burst of ticks.
        nextTickTime += period;
        if (nextTickTime <= now) {
            nextTickTime = now + period;
        }

        // The next tick is set before the callback runs, so a callback that throws still waits a
        // full period.
        callback.onTick();
    }
}
