/*
 * LapTimer and ClockOffset are shared singletons, so each test resets them first. Assertions
 * compare readings taken while stopped, or bound them by wall-clock times read around the calls.
 */
package com.mivetec.windbotdisplay.Helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mivetec.windbotdisplay.enums.DeviceState;

import org.junit.Test;

/** What TopBarTest does not check through the top bar; nothing here rests on how long a sleep took. */
public class ClockTest
{
    @Test
    public void lapTimerLeavesAPauseOutOfItsTimes() throws Exception
    {
        LapTimer timer = LapTimer.getInstance();
        timer.reset();
        timer.start();
        timer.recordLap();
        timer.stop();
        assertEquals(DeviceState.PAUSED, timer.getState());
        // This reading is taken while paused; the 50 ms sleep must not change it.
        long paused = timer.getElapsedTime();
        Thread.sleep(50);
        assertEquals(paused, timer.getElapsedTime());

        // before and after bracket the second run, so that run cannot have lasted longer than
        // after minus before.
        long before = System.currentTimeMillis();
        timer.start();
        assertEquals(DeviceState.RUNNING, timer.getState());
        timer.recordLap();
        timer.stop();
        long after = System.currentTimeMillis();

        // only the run since the restart is added, and the second lap (across the pause) holds
        // the rest of the first run and the new run
        assertTrue(timer.getElapsedTime() - paused <= after - before);
        assertEquals(2, timer.getCompletedLapCount());
        // Lap 2 is the first run's time after lap 1 (paused minus lap 1) plus the second run, so
        // it is bounded by that sum.
        assertTrue(timer.getLapTime(2) <= paused - timer.getLapTime(1) + after - before);

        timer.reset();
        assertEquals(DeviceState.READY, timer.getState());
        assertEquals(0, timer.getCompletedLapCount());
    }

    @Test
    public void lapRecordedWhilePausedCountsItsRunOnce() throws Exception
    {
        LapTimer timer = LapTimer.getInstance();
        timer.reset();
        timer.start();
        Thread.sleep(20);
        timer.stop();
        long run = timer.getElapsedTime();
        // A lap recorded while paused closes at the paused total. Lap 1 equals the whole run, the
        // elapsed time is unchanged and the new lap starts at zero.
        timer.recordLap();
        assertEquals(run, timer.getLapTime(1));
        assertEquals(run, timer.getElapsedTime());
        assertEquals(0, timer.getCurrentLapElapsed());
    }

    @Test
    public void countdownTakesAnOffsetOnlyWhenReadyAndCountsUpPastIt() throws Exception
    {
        ClockOffset clock = ClockOffset.getInstance();
        clock.reset();
        // setOffset reports whether it was taken; 1000 ms shows as 00:01.000.
        assertTrue(clock.setOffset(1000L));
        assertEquals("00:01.000", clock.getTimeText(true));
        clock.start();
        // An offset is refused while running.
        assertFalse(clock.setOffset(60000L));
        // 1.1 s passes the 1 s offset, so the text switches to counting up with a leading +.
        Thread.sleep(1100);
        clock.stop();
        String past = clock.getTimeText(true);
        assertTrue("past the offset counts up: " + past, past.startsWith("+"));
        Thread.sleep(20);
        assertEquals("a stopped countdown holds", past, clock.getTimeText(true));
        // After reset the clock is ready again and accepts an offset.
        clock.reset();
        assertTrue(clock.setOffset(1000L));
        assertEquals("00:01.000", clock.getTimeText(true));
    }
}
