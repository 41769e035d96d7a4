/*
 * Background writer that appends queued log lines to one file. Producers call enqueue from any
 * thread, and run opens the file in append mode and drains the queue line by line. It flushes when
 * the queue runs dry and sleeps 100 ms when nothing is pending. The thread closes the file and
 * exits once two seconds pass with no line written, so writing resumes only with a new instance.
 */
package com.mivetec.windbotdisplay.Helper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

class LogWriterThread extends Thread
{
    /**
     * Lines waiting to be written; offer and poll are both wrapped in the same lock.
     */
    private Queue<String> pending = new ConcurrentLinkedQueue<>();
    private final Object lock = new Object();
    private String directory;
    private String fileName;

    LogWriterThread(String directory, String fileName)
    {
        this.directory = directory;
        this.fileName = fileName;
    }

    void enqueue(String msg)
    {
        synchronized (lock) {
            pending.offer(msg);
        }
    }

    private String dequeue()
    {
        synchronized (lock)
        {
            return pending.poll();
        }
    }

    @Override
    public void run()
    {
        Thread.currentThread().setName("LogThread");

        BufferedWriter out;
        File dir = new File(directory);
        if ((dir.exists() || dir.isDirectory() || dir.mkdirs()))
        {
            // The path is a plain concatenation, so the directory must end with a separator for
            // the file to land inside it.
            File file = new File(directory + fileName);
            if (!file.exists())
            {
                try
                {
                  // If the file cannot be created, or appeared meanwhile, the thread exits without
                  // writing; an IOException is only printed and opening is still tried.
                  if (!file.createNewFile()) return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            boolean dirty = false;
            // Starts the idle clock, so a thread that receives no line in its first two seconds
            // exits without writing.
            long timeStamp = System.currentTimeMillis();
            out = null;
            try
            {
                out = new BufferedWriter(new FileWriter(file, true));
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            if (out != null)
            {
                // the thread ends after two seconds without new messages
                while ((System.currentTimeMillis() - timeStamp) < 2000)
                {
                    String line = dequeue();
                    if (line != null)
                    {
                        try
                        {
                            out.append(line);
                            dirty = true;
                            timeStamp = System.currentTimeMillis();
                        } catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    } else //traffic is slow
                    {
                        // Flushes once after a burst and skips the sleep, so the next poll comes
                        // right away; dirty then stays false until another line is appended.
                        if (dirty)
                        {
                            try
                            {
                                out.flush();
                                dirty = false;
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                        } else//nothing to write
                        {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                try
                {
                    out.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
}
