/*
 * Input stream that throttles another stream. A background thread started by the constructor
 * copies the source one byte at a time into a pipe. After every rateLimit bytes it sleeps until a
 * second has passed since the window began. read takes bytes from the other end of the pipe.
 * closeStreams stops the copy loop after its current byte and closes both pipe ends.
 */
package com.mivetec.windbotdisplay.Helper;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

public class RateLimitedInputStream extends InputStream
{
    private boolean running = false;
    /**
     * Bytes allowed per second; 0 turns the limit off.
     */
    private int rateLimit = 2048;

    private PipedInputStream pipeIn;
    private PipedOutputStream pipeOut;
    private InputStream source;

    public RateLimitedInputStream(InputStream source)
    {
        try
        {
            this.source = source;

            pipeIn = new PipedInputStream();
            pipeOut = new PipedOutputStream(pipeIn);
            new ReaderThread().start();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void setRateLimit(int rate)
    {
        rateLimit = rate;

        Logger.logInfo("Rate Limited IO Stream", "Rate limiting data to "+ rate);
    }

    public void closeStreams()
    {
        running = false;

        try
        {
            pipeOut.flush();
            pipeOut.close();
            pipeIn.close();
        }
        catch (Exception e)
        {
            Logger.logSevere("Rate Limited IO Stream", "Failed to close or flush io streams", e);
        }

    }
    private void copyRateLimited()
    {
        long start = System.currentTimeMillis();
        byte[] buffer = new byte[4098];
        int bytesCopied = 0;
        int bytes = 0;
        running = true;

        try
        {
            while(running)
            {
                // Reading a single byte lets the limit check run after every byte.
                bytes = source.read(buffer, 0, 1);
                if(bytes == -1)
                {
                    // Closing the pipe gives the reader its end of stream.
                    pipeOut.close();
                    return;
                }

                pipeOut.write(buffer, 0, bytes);
                bytesCopied += bytes;

                // once the limit is reached, wait out the rest of the second
                if(bytesCopied >= rateLimit && rateLimit != 0)
                {
                    long elapsed = System.currentTimeMillis()-start;
                    // With a 2048 limit reached 300 ms into the window, the thread sleeps 700 ms;
                    // after a second or more, or if the clock moved backwards, it continues at
                    // once.
                    if(elapsed >= 0 && elapsed < 1000)
                        Thread.sleep(Math.max(1000-elapsed, 0));
                    start = System.currentTimeMillis();
                    bytesCopied = 0;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private class ReaderThread extends Thread
    {
        @Override
        public void run()
        {
            Thread.currentThread().setName("RLInputStream");
            copyRateLimited();
        }
    }

    @Override
    public int read() throws IOException
    {
        return pipeIn.read();
    }

    @Override
    public void close() throws IOException
    {
        // Stops the copy loop and closes the pipe ends before the base close.
        closeStreams();
        super.close();
    }
}
