package com.mivetec.windbotdisplay.Helper.timer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.mivetec.windbotdisplay.Helper.Logger;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide driver of the registered countdown timers. It runs on the main looper, so every
 * TimerCallback.onTick runs on the main thread; one pass is posted for the earliest next tick.
 */
public class TimerScheduler {
    private static TimerScheduler instance;

    /**
     * Copy-on-write lets a callback register or unregister timers during a pass. The loop keeps
     * iterating its own snapshot.
     */
    private final CopyOnWriteArrayList<CountdownTimer> timers = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable pass = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.uptimeMillis();
            for (CountdownTimer timer : timers) {
                try {
                    timer.tick(now);
                } catch (Exception e) {
                    Logger.logSevere("TimerScheduler", e, "Timer tick failed");
                }
            }
            // The pass is posted once, not repeated. Without this call, ticking stops after the
            // first pass.
            reschedule();
        }
    };

    public static synchronized TimerScheduler getInstance() {
        if (instance == null) {
            instance = new TimerScheduler();
        }
        return instance;
    }

    private TimerScheduler() {

    }

    /**
     * Arms the timer from now and starts ticking it; a timer already registered is left as it is.
     */
    public void register(CountdownTimer timer) {
        // A duplicate is not rearmed, so registering twice does not push its next tick back.
        if (timer == null || timers.contains(timer)) {
            return;
        }
        // Armed before it is added, so no pass can see the time left over from construction.
        timer.start(SystemClock.uptimeMillis());
        timers.add(timer);
        reschedule();
    }

    /**
     * Stops ticking the timer. Null (a timer that was never built) is ignored.
     */
    public void unregister(CountdownTimer timer) {
        if (timer == null) {
            return;
        }
        timers.remove(timer);
        reschedule();
    }

    /**
     * Posts the next pass for the earliest next tick of the registered timers, replacing any pass
     * already posted.
     */
    void reschedule() {
        // Removing first keeps at most one pass pending, however many times this is called.
        handler.removeCallbacks(pass);
        if (timers.isEmpty()) {
            return;
        }

        long next = Long.MAX_VALUE;
        for (CountdownTimer timer : timers) {
            next = Math.min(next, timer.getNextTickTime());
        }
        // Timer times are uptime ms, the same base postAtTime uses. A time already past runs on
        // the next loop turn.
        handler.postAtTime(pass, next);
    }
}
