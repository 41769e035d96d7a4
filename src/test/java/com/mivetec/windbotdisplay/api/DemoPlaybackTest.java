/*
 * Runs a fresh install through the Home screen with only the demo device. It starts the settings,
 * the store and the device list in the splash screen's order, then presses Start and cancels the
 * progress dialog. The demo keeps playing: SOG readings arrive on the clock, one second apart and
 * never early. A second Start then leads straight to MainActivity.
 */
package com.mivetec.windbotdisplay.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;

import com.mivetec.windbotdisplay.Activities.Home;
import com.mivetec.windbotdisplay.Activities.MainActivity;
import com.mivetec.windbotdisplay.Helper.Device;
import com.mivetec.windbotdisplay.R;
import com.mivetec.windbotdisplay.enums.DataField;
import com.mivetec.windbotdisplay.enums.DeviceType;
import com.mivetec.windbotdisplay.host.MainLooper;
import com.mivetec.windbotdisplay.settings.DeviceSettings;
import com.mivetec.windbotdisplay.settings.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DemoPlaybackTest
{
    @Test
    public void cancelLeavesTheDemoPlayingInStepWithTheClockAndStartThenOpensTheMainScreen() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        Settings.getInstance().initialize(context);
        DataStore.getInstance().startSource(context);
        DeviceSettings.getInstance().refreshDevices();  // as the splash screen does
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // A fresh install's session holds the demo device only.
        Device demo = DeviceSettings.getInstance().getSortedDevices().get(0);
        assertEquals(DeviceType.DEMO, demo.getDeviceType());
        // Subscribed before Start, so the first demo reading is captured.
        Readings sog = Readings.of(demo.getId(), DataField.SOG);
        long started = System.currentTimeMillis();

        home.findViewById(R.id.start_button).performClick();
        // Runs the click handler's queued work so the progress dialog is shown.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        progress.findViewById(R.id.cancel_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(progress.isShowing());

        // The connection asked for goes on: the demo plays its asset, moved onto the clock and paced by it.
        MainLooper.idleUntil("three seconds of the demo", 8000, () -> sog.values.size() >= 3);
        assertNull("Cancel tells Home nothing more", shadowOf(home).peekNextStartedActivity());
        assertEquals(6.2, sog.values.get(0)[1], 1e-9);
        // The recorded time is moved onto the clock, so it lies between the moment before Start
        // and now.
        assertTrue(sog.values.get(0)[0] >= started && sog.values.get(0)[0] <= System.currentTimeMillis());
        for (int i = 1; i < 3; i++)
        {
            double[] reading = sog.values.get(i);
            assertEquals("a second apart, as recorded", sog.values.get(i - 1)[0] + 1000, reading[0], 0);
            // reading[2] is the wall-clock time at delivery, which may be at most 50 ms ahead of
            // the reading's own timestamp.
            assertTrue("an RMC is not handed on before its time", reading[2] >= reading[0] - 50);
        }

        // Start again: the demo is connected already, so Home goes straight to the main screen.
        assertEquals(MainActivity.class.getName(), BluetoothManagerTest.start(home).getComponent().getClassName());
    }
}
