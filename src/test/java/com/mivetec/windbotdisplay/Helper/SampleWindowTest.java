/*
 * Each pass builds a window of 1000 with one sample of 100 at time 1000 and five samples of 10 at
 * 3000 to 3004. It then calls one of three statistics and expects the mean to be 10, so the old
 * sample must be left out whichever read came first.
 */
package com.mivetec.windbotdisplay.Helper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SampleWindowTest
{
    @Test
    public void meanLeavesOutSamplesThatAnyStatisticDroppedFromTheWindow()
    {
        for (int read = 0; read < 3; read++)
        {
            SampleWindow window = new SampleWindow(1000);
            window.addSample(1000, 100);
            for (long time = 3000; time < 3005; time++)
            {
                window.addSample(time, 10);
            }
            if (read == 0) window.getAverage();
            else if (read == 1) window.getMedianRange();
            else window.getStatistics();
            assertEquals("mean after read " + read, 10.0, window.getAveragePoint().getY(), 1e-9);
        }
    }
}
