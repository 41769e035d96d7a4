package com.mivetec.windbotdisplay.Helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mivetec.windbotdisplay.enums.DeviceState;

import org.junit.Test;

public class ClockTest
{
    @Test
    public void lapTimerKeepsLapAndTotalTimesAcrossAPause() throws Exception
    {
        LapTimer timer = LapTimer.getInstance();
        timer.reset();
        timer.start();
        Thread.sleep(120);
        timer.recordLap();
        Thread.sleep(60);
        timer.stop();
        assertEquals(DeviceState.PAUSED, timer.getState());
        Thread.sleep(100);
        timer.start();
        Thread.sleep(60);
        timer.recordLap();
        timer.stop();

        assertEquals(2, timer.getCompletedLapCount());
        long first = timer.getLapTime(1);
        long second = timer.getLapTime(2);
        assertTrue("first lap " + first, first >= 120 && first < 200);
        // the pause between the two halves of the second lap does not count
        assertTrue("second lap " + second, second >= 120 && second < 200);
        long total = timer.getElapsedTime();
        assertTrue("total " + total, total >= first + second && total < first + second + 40);

        timer.reset();
        assertEquals(DeviceState.READY, timer.getState());
        assertEquals(0, timer.getCompletedLapCount());
    }

    @Test
    public void countdownTakesAnOffsetOnlyWhenReadyAndCountsDownToIt() throws Exception
    {
        ClockOffset clock = ClockOffset.getInstance();
        clock.reset();
        assertTrue(clock.setOffset(5 * 60000L));
        assertEquals("05:00.000", clock.getTimeText(true));
        clock.start();
        assertFalse(clock.setOffset(60000L));
        Thread.sleep(50);
        clock.stop();
        assertTrue(clock.getTimeText(true).startsWith("04:59."));

        // snapping puts the time left on the nearest whole minute
        assertTrue(clock.roundOffsetToMinute());
        assertEquals("05:00.000", clock.getTimeText(true));
        clock.reset();
        assertTrue(clock.setOffset(1000L));
        clock.start();
        Thread.sleep(1100);
        String past = clock.getTimeText(true);
        assertTrue("past the offset counts up: " + past, past.startsWith("+00:00:00."));
        clock.reset();
    }
}
