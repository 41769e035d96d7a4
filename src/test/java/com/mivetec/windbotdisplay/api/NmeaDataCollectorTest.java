package com.mivetec.windbotdisplay.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;

import com.mivetec.windbotdisplay.Activities.Home;
import com.mivetec.windbotdisplay.Activities.MainActivity;
import com.mivetec.windbotdisplay.Helper.Device;
import com.mivetec.windbotdisplay.enums.DataField;
import com.mivetec.windbotdisplay.host.MainLooper;
import com.mivetec.windbotdisplay.host.NmeaDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NmeaDataCollectorTest
{
    @Test
    public void aDroppedStreamIsReportedAndTheMainScreenReconnects() throws Exception
    {
        NmeaDevice sensor = BluetoothManagerTest.pairSensor();
        Device[] device = new Device[1];
        Home home = BluetoothManagerTest.home(device);
        Intent main = BluetoothManagerTest.start(home);
        Robolectric.buildActivity(MainActivity.class, main).setup();
        Readings hdg = Readings.of(device[0].getId(), DataField.HDG);
        MainLooper.idleUntil("first connection", 2000, () -> sensor.getConnections() == 1);

        sensor.drop();
        // The parser reports the stream lost 5 s after its last sentence; the main screen shows
        // "Reconnecting to device" and connects again.
        MainLooper.idleUntil("reconnecting notice", 10000, () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Dialog notice = ShadowDialog.getLatestDialog();
        MainLooper.idleUntil("second connection", 5000, () -> sensor.getConnections() == 2);
        MainLooper.idleUntil("readings after reconnect", 5000, () -> hdg.values.size() == 1);
        assertEquals(123.4, hdg.last(), 1e-9);
        assertTrue(BluetoothManager.getInstance().isConnected());
        assertFalse(notice.isShowing());
    }
}
