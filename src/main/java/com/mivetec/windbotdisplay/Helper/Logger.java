/*
 * Static logging facade that formats a printf-style message once and sends it to logcat when its
 * level passes logcatLevel. Warning and severe messages also go to Crashlytics. Every message is
 * then handed to publish, which writes it to a file when it passes fileLevel. File output goes
 * through writeToFile to a LogWriterThread that is started on demand and restarted whenever the
 * previous one has ended. Both thresholds start at OFF, so nothing reaches logcat or the file
 * until the setters lower them.
 */
package com.mivetec.windbotdisplay.Helper;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.mivetec.windbotdisplay.settings.LoggingSettings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;

public class Logger {

    /**
     * Thresholds use java.util.logging values: a message passes when the threshold's intValue is
     * at or below the message level's, so OFF blocks everything and INFO lets INFO, WARNING and
     * SEVERE through but not FINE.
     */
    private static Level fileLevel = Level.OFF;
    private static Level logcatLevel = Level.OFF;

    private static boolean debugEnabled = false;

    /**
     * Current writer thread, replaced by writeToFile once it has died.
     */
    private static LogWriterThread logWriter = null;

    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    public static void setFileLevel(Level fileLevel) {
        Logger.fileLevel = fileLevel;
    }

    public static void setLogcatLevel(Level logcatLevel) {
        Logger.logcatLevel = logcatLevel;
    }

    /**
     * The object overloads format the message here and pass the finished text on as the argument
     * of "%s", so a '%' in the result is not parsed a second time.
     */
    public static void logFine(Object object, String message, Object ... params) {
        String resultMsg = new Formatter().format(message, params).toString();
        logFine(tagOf(object), "%s", resultMsg);
    }

    private static String tagOf(Object object) {
        // Class.toString gives "class" plus the full name, so splitting on dots keeps the simple
        // name, e.g. "class com.mivetec.windbotdisplay.Helper.SaveSettingsTask" gives
        // "SaveSettingsTask"; the fallback covers a split that yields no tokens.
        Object[] token = object.getClass().toString().split("\\.");
        if (token.length == 0)
            token = new String[] {object.getClass().toString()};

        return (token[token.length - 1]).toString();
    }

    public static void logFine(String tag, String message, Object ... params)
    {
        String resultMsg = new Formatter().format(message, params).toString();
        if (logcatLevel.intValue() <= Level.FINE.intValue()) {
            // FINE maps to logcat's verbose level, while FINEST maps to debug.
            Log.v(threadTag(tag), resultMsg);
        }

        publish(Level.FINE, tag, "%s", resultMsg);
    }

    public static void logFinest(String tag, String message, Object ... params)
    {
        String resultMsg = new Formatter().format(message, params).toString();
        if (logcatLevel.intValue() <= Level.FINEST.intValue()) {
            Log.d(threadTag(tag), resultMsg);
        }

        publish(Level.FINEST, tag, "%s", resultMsg);
    }

    public static void logFinest(Object object, String message, Object ... params) {
        String resultMsg = new Formatter().format(message, params).toString();
        logFinest(tagOf(object), "%s", resultMsg);
    }

    public static void logInfo(Object object, String message, Object ... params) {
        String resultMsg = new Formatter().format(message, params).toString();
        logInfo(tagOf(object), "%s", resultMsg);
    }

    public static void logInfo(String tag, String message, Object ... params)
    {
        String resultMsg = new Formatter().format(message, params).toString();
        if (logcatLevel.intValue() <= Level.INFO.intValue()) {
            Log.i(threadTag(tag), resultMsg);
        }

        publish(Level.INFO, tag, "%s", resultMsg);
    }

    public static void logWarning(String tag, String message, Object ... params)
    {
        String resultMsg = new Formatter().format(message, params).toString();
        if (logcatLevel.intValue() <= Level.WARNING.intValue()) {
            Log.w(threadTag(tag), resultMsg);
        }
        // Crashlytics receives warnings whatever the logcat threshold.
        Crashlytics.log(Level.WARNING.intValue(), tag, resultMsg);

        publish(Level.WARNING, tag, "%s", resultMsg);
    }

    public static void logWarningException(String tag, Throwable throwable)
    {
        // Goes only to logcat, with the bare tag and regardless of logcatLevel, and to
        // Crashlytics; nothing is written to the file.
        Log.w(tag, throwable);
        Crashlytics.logException(throwable);
    }

    public static void logSevere(Object object, String message, Object ... params) {
        String resultMsg = new Formatter().format(message, params).toString();
        logSevere(tagOf(object), "%s", resultMsg);
    }

    public static void logSevere(String tag, String message, Object ... params)
    {
        String resultMsg = new Formatter().format(message, params).toString();
        if (logcatLevel.intValue() <= Level.SEVERE.intValue()) {
            Log.e(threadTag(tag), resultMsg);
        }
        Crashlytics.log(Level.SEVERE.intValue(), tag, resultMsg);

        publish(Level.SEVERE, tag, "%s", resultMsg);
    }

    public static void logSevere(Object object, Throwable throwable, String message, Object ... params) {
        String resultMsg = new Formatter().format(message, params).toString();
        logSevere(tagOf(object), throwable, "%s", resultMsg);
    }

    public static void logSevere(String tag, Throwable throwable, String message, Object ... params)
    {
        String resultMsg = new Formatter().format(message, params).toString();
        if (logcatLevel.intValue() <= Level.SEVERE.intValue()) {
            Log.e(threadTag(tag), resultMsg, throwable);
        }
        Crashlytics.log(Level.SEVERE.intValue(), tag, resultMsg);
        // The file line carries only the message text; the throwable reaches logcat and
        // Crashlytics alone.
        Crashlytics.logException(throwable);

        publish(Level.SEVERE, tag, "%s", resultMsg);
    }

    private static String threadTag(String tag)
    {
        // Prefixes the tag with the calling thread's id and name, padded so logcat columns line
        // up.
        String threadId = String.format(Locale.getDefault(),
                "[%d:%s]", Thread.currentThread().getId(), Thread.currentThread().getName());
        return String.format(Locale.getDefault(),
                "WINDBOT: %-32s : %-25s :", threadId, tag);
    }

    private static void publish(Level level, String tag, String message, Object ... params) {
        String resultMsg = new Formatter().format(message, params).toString();
        // The Level.ALL check lets a message logged at ALL into the file even when fileLevel is
        // higher.
        if ((fileLevel.intValue() <= level.intValue()) || (level.intValue() == Level.ALL.intValue()))
        {
            // Levels without a letter here, such as FINER, are written with a blank in the level
            // column.
            int levelChar = ' ';
            if (level.intValue() == Level.CONFIG.intValue()) levelChar = 'C';
            else if (level.intValue() == Level.WARNING.intValue()) levelChar = 'W';
            else if (level.intValue() == Level.INFO.intValue()) levelChar = 'I';
            else if (level.intValue() == Level.SEVERE.intValue()) levelChar = 'E';
            else if (level.intValue() == Level.FINEST.intValue()) levelChar = 'D';
            else if (level.intValue() == Level.FINE.intValue()) levelChar = 'V';

            Date date = new Date();
            timestampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String timestamp = timestampFormat.format(date);
            String threadTag = String.format(Locale.getDefault(),
                    "[%d:%s]", Thread.currentThread().getId(), Thread.currentThread().getName());
            // Produces lines like "<UTC timestamp> - I - [12:main] - SaveSettingsTask : Settings
            // saved", with thread and tag padded to 32 and 25 columns and a CRLF ending.
            writeToFile(String.format(Locale.getDefault(),
                "%s - %s - %-32s - %-25s : %s\r\n",
                timestamp, (char) levelChar, threadTag, tag, resultMsg));
        }
    }

    public static void writeToFile(String msg)
    {
        // A writer exits after two idle seconds, so the next message starts a fresh thread that
        // reopens the file in append mode before the message is queued.
        if (logWriter == null || !logWriter.isAlive())
        {
            logWriter = new LogWriterThread(LoggingSettings.LOG_DIRECTORY, LoggingSettings.getInstance().getLogFileName());
            try
            {
                logWriter.start();
            }
            catch (IllegalThreadStateException e)
            {
                e.printStackTrace();
            }
        }
        if (logWriter != null)
        {
            logWriter.enqueue(msg);
        }
    }
}
