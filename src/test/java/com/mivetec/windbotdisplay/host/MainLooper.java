package com.mivetec.windbotdisplay.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the app's main looper (local broadcasts, posted dialog work) while background threads work. */
public final class MainLooper
{
    private MainLooper() {}

    /** Idles the main looper until the condition holds; fails after timeoutMs. */
    public static void idleUntil(String what, long timeoutMs, BooleanSupplier condition) throws InterruptedException
    {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true)
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
            {
                return;
            }
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
