package com.mivetec.windbotdisplay.settings;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.mivetec.windbotdisplay.Helper.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LoggingSettingsTest
{
    private static File waitForFile(String name) throws InterruptedException
    {
        File file = new File(LoggingSettings.LOG_DIRECTORY, name);
        for (int i = 0; i < 100 && !file.exists(); i++)
        {
            Thread.sleep(20);
        }
        return file;
    }

    @Test
    public void aPercentSignInAnArgumentIsLoggedAsGiven()
    {
        Logger.logInfo("LoggingSettingsTest", "progress %s", "50%");
        Logger.logInfo(this, "progress %s", "50%");
    }

    @Test
    public void eachRunWritesANewLogFile() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        LoggingSettings.getInstance().setLogLevel(1, context);
        String first = LoggingSettings.getInstance().getLogFileName();
        LoggingSettings.getInstance().saveSettings(context);
        assertTrue(waitForFile(first).exists());
        // the log writer lets go of its file after two idle seconds
        Thread.sleep(2300);

        // the next run loads the saved settings afresh
        LoggingSettings.getInstance().loadSettings(context);
        LoggingSettings.getInstance().setLogLevel(1, context);
        String second = LoggingSettings.getInstance().getLogFileName();
        assertNotEquals(first, second);
        Logger.logInfo("LoggingSettingsTest", "second run");
        File secondFile = waitForFile(second);
        Thread.sleep(200);
        assertTrue(new String(Files.readAllBytes(secondFile.toPath())).contains("second run"));
    }
}
