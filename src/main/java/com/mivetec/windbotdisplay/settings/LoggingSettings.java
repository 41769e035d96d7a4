/*
 * Keeps the log level and the number of the current log file in one saved object and applies the
 * level to Logger. setLogLevel sets the file and logcat levels. The first time it is called with
 * level 1 or 2 on this object, startNewLogFile picks the next free number in LOG_DIRECTORY and
 * writes a version line. Level and index survive restarts through Java serialization, but started
 * is transient, so a loaded object starts a new file again.
 */
package com.mivetec.windbotdisplay.settings;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.mivetec.windbotdisplay.Helper.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Locale;
import java.util.logging.Level;

public class LoggingSettings implements Serializable
{
    // The folder the log files are written to and scanned in for the next index.
    public static final String LOG_DIRECTORY = "sdcard/Mivetec WindBot Display Logs/";

    private static LoggingSettings instance = new LoggingSettings();
    /**
     * Transient, so it is false after loading. It is set once startNewLogFile has run, even if
     * that failed, so a new file is started at most once per object.
     */
    private transient boolean started = false;
    private              int     logLevel = 0; // 0 = off, 1 = low, 2 = high
    /**
     * Number of the current log file, used by getLogFileName. startNewLogFile sets it to one past
     * the highest number found on disk.
     */
    private int logIndex = 0;

    public static LoggingSettings getInstance()
    {
        return instance;
    }

    private LoggingSettings()
    {

    }


    /**
     * The value is stored before it is checked. An unknown level such as 5 is stored first, then
     * the recursive call with 0 overwrites it and turns file logging off. Level 0 still lets
     * severe messages reach logcat.
     */
    public void setLogLevel(int logLevel, Context context)
    {
        this.logLevel = logLevel;
        if (logLevel == 0)
        {
            Log.i("Logging Settings", "Turning logging off");
            Logger.setFileLevel(Level.OFF);
            Logger.setLogcatLevel(Level.SEVERE);
        }
        else if (logLevel == 1)
        {
            if (!started)
            {
                startNewLogFile(context);
            }
            Log.i("Logging Settings", "Setting logging to low");
            Logger.setFileLevel(Level.INFO);
            Logger.setLogcatLevel(Level.INFO);
        }
        else if (logLevel == 2)
        {
            if (!started)
            {
                startNewLogFile(context);
            }
            Log.i("Logging Settings", "Setting logging to high");
            Logger.setFileLevel(Level.ALL);
            Logger.setLogcatLevel(Level.ALL);
        }
        else
        {
            setLogLevel(0, context);
        }
    }

    /**
     * Scans the folder for the highest numeric file name and moves one past it. With 00000003.log
     * and 00000012.log present, the index becomes 13. An empty folder, or a null listing, gives
     * index 1.
     */
    private void startNewLogFile(Context context)
    {
        try
        {
            File dir = new File(LOG_DIRECTORY);
            // if there is no log directory, create it on the sdcard
            if (!dir.exists() && !dir.isDirectory())
            {
                dir.mkdirs();
            }
            int previousMax = 0;
            File[] files = dir.listFiles();

            if (files != null && files.length > 0)
            {
                for (int i = 0; i < files.length; i++)
                {
                    // A name that is not a number once ".log" is removed is logged and skipped, so
                    // other files in the folder don't affect the index.
                    String fileName = files[i].getName().replace(".log", "");

                    try
                    {
                        int fileIndex = Integer.parseInt(fileName);
                        if (fileIndex > previousMax)
                        {
                            previousMax = fileIndex;
                        }
                    }
                    catch (Exception e)
                    {
                        Log.w("Logging Settings", "Failed to parse int in file name:" + fileName);
                    }
                }
            }
            setLogIndex(previousMax);
            incrementLogIndex();
            // The app's version name and code, plus the SDK level, are written through Logger as
            // the header line.
            String version       = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            int    versionNumber = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            Logger.writeToFile(String.format(Locale.getDefault(), "Version: %s (%d). Running on SDK version %d\r\n", version,
                                             versionNumber, Build.VERSION.SDK_INT));
            Log.i("Logging Settings", "New Log File: " + getLogFileName());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Set even after an exception, so later setLogLevel calls on this object do not retry a
        // failed start.
        started = true;
    }

    public void incrementLogIndex()
    {
        this.logIndex++;
    }

    public String getLogFileName()
    {
        // Zero-padded to eight digits, e.g. index 13 gives "00000013.log", which is the form
        // startNewLogFile parses back.
        return String.format(Locale.getDefault(), "%08d.log", logIndex);
    }

    public void setLogIndex(int index)
    {
        logIndex = index;
    }

    public int getLogLevel()
    {
        return logLevel;
    }




    //*************** LOAD/SAVE ****************************//
    public Boolean loadSettings(Context context)
    {
        // A successful read replaces the static instance, but the loaded level is not applied to
        // Logger here; that happens only through setLogLevel. On failure, this object's level and
        // index return to 0 and are saved.
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        Boolean loadSuccessful;
        try
        {
            fis = context.openFileInput("LOGGING_SETTINGS");
            ois = new ObjectInputStream(fis);
            instance = (LoggingSettings) ois.readObject();
            ois.close();
            fis.close();
            loadSuccessful = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            logIndex = 0;
            logLevel = 0;
            saveSettings(context); //this will override the broken save file
            loadSuccessful = false;
            if (ois != null)
            {
                try
                {
                    ois.close();
                }
                catch (Exception ignored)
                {}
            }
            if (fis != null)
            {
                try
                {
                    fis.close();
                }
                catch (Exception ignored)
                {}
            }
        }
        Log.d("Logging Settings", "Loaded logging settings: " + loadSuccessful);
        return loadSuccessful;
    }

    public Boolean saveSettings(Context context)
    {
        Boolean success;
        try
        {
            // Writes the level and index with Java serialization to the private file
            // LOGGING_SETTINGS. started is transient and is not written.
            FileOutputStream fileout = context.openFileOutput("LOGGING_SETTINGS", Context.MODE_PRIVATE);
            ObjectOutputStream objectOut = new ObjectOutputStream(fileout);
            objectOut.writeObject(this);
            objectOut.close();
            fileout.close();
            success = true;
        }
        catch (Exception e)
        {
            Log.e("Logging Settings", "Failed to write settings to file");
            e.printStackTrace();
            success = false;
        }
        Log.d("Logging Settings", "Saved logging settings: " + success);
        return success;
    }
}
