package com.mivetec.windbotdisplay.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;

import com.mivetec.windbotdisplay.Activities.Home;
import com.mivetec.windbotdisplay.Activities.MainActivity;
import com.mivetec.windbotdisplay.Helper.Device;
import com.mivetec.windbotdisplay.R;
import com.mivetec.windbotdisplay.enums.DataField;
import com.mivetec.windbotdisplay.host.MainLooper;
import com.mivetec.windbotdisplay.host.NmeaDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class NmeaDataCollectorTest
{
    @Test
    public void vtgGivesCourseAndSpeedAndADroppedStreamReconnectsAfterASecondStart() throws Exception
    {
        // A sensor whose course and speed come in VTG only; its HDG gives the variation, 1.5 W.
        NmeaDevice sensor = new NmeaDevice("NMEA sensor", "00:11:22:33:44:55", Paths.get("src/test/resources/nmea/vtg.nmea"), 20);
        Device[] device = new Device[1];
        Home home = BluetoothManagerTest.home(device);
        Readings cog = Readings.of(device[0].getId(), DataField.COG);
        Readings sog = Readings.of(device[0].getId(), DataField.SOG);

        // Start, Cancel in the connecting dialog while the connection goes on, then Start again.
        home.findViewById(R.id.start_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button).performClick();
        MainLooper.idleUntil("first connection", 5000, () -> BluetoothManager.getInstance().isConnected());
        Intent main = BluetoothManagerTest.start(home);
        Robolectric.buildActivity(MainActivity.class, main).setup();
        MainLooper.idleUntil("set up again", 3000, () -> BluetoothManager.getInstance().getState() == BluetoothManager.ConnectionState.SETUP);
        MainLooper.idleUntil("VTG readings", 5000, () -> sog.values.size() > 0 && cog.values.size() > 1);
        // The magnetic course (126.5 M) with the variation and the true course agree.
        for (double[] course : cog.values)
        {
            assertEquals(125.0, course[1], 1e-9);
        }
        assertEquals(5.5, sog.last(), 1e-9);

        int before = cog.values.size();
        sensor.drop();
        // The parser reports the stream lost 5 s after its last sentence; the main screen shows
        // "Reconnecting to device" and connects again.
        MainLooper.idleUntil("reconnecting notice", 10000, () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Dialog notice = ShadowDialog.getLatestDialog();
        MainLooper.idleUntil("second connection", 5000, () -> sensor.getConnections() == 2);
        MainLooper.idleUntil("readings after reconnect", 5000, () -> cog.values.size() > before);
        assertTrue(BluetoothManager.getInstance().isConnected());
        assertFalse(notice.isShowing());
    }
}
