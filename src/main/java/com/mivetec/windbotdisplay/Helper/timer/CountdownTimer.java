package com.mivetec.windbotdisplay.Helper.timer;

/**
 * A repeating countdown driven by TimerScheduler: once registered it counts down its start delay,
 * calls its callback, then counts down its period again, for as long as it stays registered.
 */
public interface CountdownTimer {

    /**
     * Called on the main thread each time the countdown runs out.
     */
    interface TimerCallback {
        /**
         * Runs on the main thread between the other timers' ticks, so a slow callback delays all
         * of them.
         */
        void onTick();
    }

    /**
     * Runs the callback at once and starts the countdown again from its start delay (the e-ink
     * clean button: a flash now, the next one a full count later).
     */
    void reset();

    /**
     * Arms the countdown from the given uptime; used by TimerScheduler on register.
     */
    void start(long now);

    /**
     * Uptime in milliseconds at which the countdown next runs out.
     */
    long getNextTickTime();

    /**
     * Runs the callback if the countdown has run out by the given uptime, and arms the next period.
     */
    void tick(long now);
}
