/*
 * Runs the Bluetooth path end to end under Robolectric. home() loads settings and the data store,
 * opens Home, waits for the Bluetooth manager to reach SETUP and puts the first paired device into
 * the session. Pressing Start shows a progress dialog, the manager connects to an NmeaDevice fed
 * from sensor.nmea, and Home opens the main screen. Parsed readings then reach the store's
 * consumers, and the test checks each field's value and time. Finally it checks that a device
 * without the serial port service is given up on, then reconnected once the service returns.
 */
package com.mivetec.windbotdisplay.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;
import android.widget.ListView;
import android.widget.TextView;

import com.mivetec.common.model.GeoPoint;
import com.mivetec.common.model.Unit;
import com.mivetec.windbotdisplay.Activities.Home;
import com.mivetec.windbotdisplay.Activities.MainActivity;
import com.mivetec.windbotdisplay.Helper.Device;
import com.mivetec.windbotdisplay.Helper.UnitConversion;
import com.mivetec.windbotdisplay.R;
import com.mivetec.windbotdisplay.enums.DataField;
import com.mivetec.windbotdisplay.host.MainLooper;
import com.mivetec.windbotdisplay.host.NmeaDevice;
import com.mivetec.windbotdisplay.settings.DeviceSettings;
import com.mivetec.windbotdisplay.settings.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class BluetoothManagerTest
{
    /** 2024-06-15 12:00:00 UTC, the day of the lines in sensor.nmea. */
    static final long NOON = 1718452800000L;

    /** The NMEA stand-in, paired. */
    static NmeaDevice pairSensor() throws Exception
    {
        // The device answers with the lines of sensor.nmea, and the test counts how often it is
        // opened through getConnections.
        return new NmeaDevice("NMEA sensor", "00:11:22:33:44:55", Paths.get("src/test/resources/nmea/sensor.nmea"), 20);
    }

    /**
     * Settings and store loaded as the splash screen does, Home up with its managers, and the paired
     * sensor put in the session as the Devices screen does; returns Home and the sensor's device.
     */
    static Home home(Device[] sensorDevice) throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        Settings.getInstance().initialize(context);
        DataStore.getInstance().startSource(context);
        DeviceSettings.getInstance().refreshDevices();
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        MainLooper.idleUntil("adapter set up", 5000, () -> BluetoothManager.getInstance().getState() == BluetoothManager.ConnectionState.SETUP);
        Device device = BluetoothManager.getInstance().getPairedDevices().get(0);
        DeviceSettings.getInstance().addDevice(device);
        DeviceSettings.getInstance().restoreDevice(device);
        // The device goes back to the caller through a one-element array, because the return value
        // is already Home.
        sensorDevice[0] = device;
        return home;
    }

    /** Presses Start and waits until Home opens the main screen. */
    static Intent start(Home home) throws Exception
    {
        home.findViewById(R.id.start_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Peeking while waiting leaves the intent in place. getNextStartedActivity then removes
        // the intent it returns, so each started activity is seen once.
        MainLooper.idleUntil("main screen", 10000, () -> shadowOf(home).peekNextStartedActivity() != null);
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void startConnectsThePairedSensorAndStoresItsReadings() throws Exception
    {
        NmeaDevice sensor = pairSensor();
        Device[] device = new Device[1];
        Home home = home(device);
        int id = device[0].getId();
        // Each Readings is set up before Start so the store's first values for this device's field
        // are collected too.
        Readings positions = Readings.of(id, DataField.POSITION);
        Readings sog = Readings.of(id, DataField.SOG);
        Readings cog = Readings.of(id, DataField.COG);
        Readings hdg = Readings.of(id, DataField.HDG);
        Readings twd = Readings.of(id, DataField.TWD);
        Readings tws = Readings.of(id, DataField.TWS);

        home.findViewById(R.id.start_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        ListView rows = progress.findViewById(R.id.connection_list_view);
        // Only the session's single device appears in the dialog.
        assertEquals(1, rows.getAdapter().getCount());
        TextView name = rows.getAdapter().getView(0, null, rows).findViewById(R.id.name_text);
        assertEquals("NMEA sensor", name.getText().toString());
        assertEquals("the demo device, out of the session, stays listed", 2, DeviceSettings.getInstance().getDevices().size());

        MainLooper.idleUntil("main screen", 10000, () -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        MainLooper.idleUntil("progress dialog closed", 2000, () -> !progress.isShowing());
        // The sensor was opened exactly once during start-up.
        assertEquals(1, sensor.getConnections());
        assertTrue(BluetoothManager.getInstance().isConnected());

        MainLooper.idleUntil("all readings", 5000, () -> positions.positions.size() == 2 && tws.values.size() == 1);
        // The GGA at 12:00:00 came before any date and is held back; the RMC at 12:00:01 gives the
        // date (the stamp keeps the milliseconds of the runnable's calendar).
        GeoPoint first = positions.positions.get(0);
        assertTrue(first.getTime() >= NOON + 1000 && first.getTime() < NOON + 2000);
        assertEquals(id, first.getSourceId());
        // NMEA gives latitude as degrees and minutes, so 0.001 of a minute adds 0.001 / 60 degree
        // to 50.5. The longitude is west, hence negative.
        assertEquals(50.5 + 0.001 / 60, first.getLatitude(), 1e-9);
        assertEquals(-(1 + 0.001 / 60), first.getLongitude(), 1e-9);
        // The second fix comes exactly one second after the first.
        assertEquals(first.getTime() + 1000, positions.positions.get(1).getTime());
        assertEquals(5.5, sog.last(), 1e-9);
        assertEquals(125.0, cog.last(), 1e-9);
        // Each Readings value is an array whose first entry is the time; SOG shares the first
        // fix's time.
        assertEquals(first.getTime(), (long) sog.values.get(0)[0]);
        // HDG and MWD carry no time: they take the RMC's.
        assertEquals(123.4, hdg.last(), 1e-9);
        // The displays convert it to true with the variation the sensor sent, 1.5 W.
        assertEquals(121.9, UnitConversion.convertUnits(Unit.MAG, Unit.TRUE, hdg.last()), 1e-9);
        // Above, 123.4 minus the 1.5 W variation gives 121.9 true. Here the heading's time equals
        // the first fix's.
        assertEquals(first.getTime(), (long) hdg.values.get(0)[0]);
        assertEquals(270.0, twd.last(), 1e-9);
        assertEquals(12.3, tws.last(), 1e-9);
        assertFalse(progress.isShowing());

        // Out of reach for ten connect passes, the manager gives up; a later connect tries again.
        BluetoothManager manager = BluetoothManager.getInstance();
        BluetoothDevice paired = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // Simulates a dropped link, after which the manager falls back to DISCONNECTED.
        manager.onConnectionLost();
        MainLooper.idleUntil("disconnected", 5000, () -> manager.getState() == BluetoothManager.ConnectionState.DISCONNECTED);
        // With no UUIDs the device offers no serial port service, so every connect pass fails
        // until the manager stops trying.
        shadowOf(paired).setUuids(new ParcelUuid[0]);
        manager.connectFirstDevice();
        MainLooper.idleUntil("given up", 20000, () -> manager.getState() == BluetoothManager.ConnectionState.DISCONNECTED);
        // Restoring the SPP UUID lets the next connectFirstDevice open a second connection to the
        // same sensor.
        shadowOf(paired).setUuids(new ParcelUuid[] {new ParcelUuid(NmeaDevice.SPP)});
        manager.connectFirstDevice();
        MainLooper.idleUntil("connected again", 5000, () -> sensor.getConnections() == 2);
    }
}
