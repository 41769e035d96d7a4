/*
 * Feeds three bytes through a pipe into a RateLimitedInputStream limited to one byte a second,
 * then reads them back through the limiter.
 */
package com.mivetec.windbotdisplay.Helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;

public class RateLimitedInputStreamTest
{
    @Test
    public void holdsBytesWaitingPastTheLimitAndEndsWhereTheSourceEnds() throws Exception
    {
        PipedOutputStream feed = new PipedOutputStream();
        PipedInputStream source = new PipedInputStream(feed);
        RateLimitedInputStream in = new RateLimitedInputStream(source);
        in.setRateLimit(1);
        feed.write(new byte[] {1, 2, 3});
        // Closing the writer lets the pipe report end of stream once its bytes are read, which the
        // final -1 checks.
        feed.close();

        // one byte a second: at 1.5 s the third byte still waits in the source
        Thread.sleep(1500);
        // A source still holding bytes shows the limiter has not drained it ahead of the rate.
        assertTrue("bytes left in the source: " + source.available(), source.available() > 0);

        assertEquals(1, in.read());
        assertEquals(2, in.read());
        assertEquals(3, in.read());
        assertEquals(-1, in.read());
    }
}
