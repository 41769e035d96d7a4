/*
 * Drives the device list screen under Robolectric, opened from Home with two paired Bluetooth
 * sensors. Setup grants Bluetooth permissions, initialises settings and the data store, then
 * builds Devices from the intent Home starts. Helpers idle the main looper before reading the list
 * adapter, switch filters, poll until a device appears, and tap row controls. The tests cover the
 * filters across paired and account devices, which added device Home's start button connects to,
 * and where the login, pairing and help buttons lead.
 */
package com.mivetec.windbotdisplay.Activities.Devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import com.mivetec.windbotdisplay.Activities.Home;
import com.mivetec.windbotdisplay.Activities.LoginActivity;
import com.mivetec.windbotdisplay.Helper.Device;
import com.mivetec.windbotdisplay.Helper.HelpDialog;
import com.mivetec.windbotdisplay.R;
import com.mivetec.websocket.MivetecApi;
import com.mivetec.windbotdisplay.api.ApiSession;
import com.mivetec.windbotdisplay.api.BluetoothManager;
import com.mivetec.windbotdisplay.api.DataStore;
import com.mivetec.windbotdisplay.host.MainLooper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import standin.SensorServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest
{
    private Home home;
    private ActivityController<Devices> controller;
    private Devices devices;

    @Before
    public void pairTwoSensorsAndOpenTheListFromHome()
    {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        com.mivetec.windbotdisplay.settings.Settings.getInstance().initialize(app);
        DataStore.getInstance().startSource(app);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The adapter is enabled and given both bonded sensors before Home is built, so the
        // screens see them from the start.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(
                paired("Sensor A", "00:11:22:33:44:55"), paired("Sensor B", "66:77:88:99:AA:BB"))));

        home = Robolectric.buildActivity(Home.class).setup().get();
        home.findViewById(R.id.devices_button).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        // Devices is built from the intent Home actually started, so whatever Home puts in it
        // reaches the list as it would in the app.
        controller = Robolectric.buildActivity(Devices.class, open).setup();
        devices = controller.get();
    }

    private static BluetoothDevice paired(String name, String address)
    {
        // The device is made from its address, and its name is then set through its shadow.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    private ListView list()
    {
        return devices.findViewById(R.id.device_list);
    }

    private List<String> shown()
    {
        // Idling first lets posted list refreshes run before the adapter is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getCount(); i++)
        {
            // Each adapter item is a Device, and only names are collected, in adapter order.
            names.add(((Device) list().getAdapter().getItem(i)).getName());
        }
        return names;
    }

    private List<String> filter(int button)
    {
        devices.findViewById(button).performClick();
        return shown();
    }

    /** Shows all devices and waits for the refreshes' first ticks to list the given one. */
    private void showAllOnceLoaded(String name) throws InterruptedException
    {
        filter(R.id.devices_all_button);
        // Up to 500 checks, 20 ms apart (about ten seconds), before failing with whatever is
        // listed.
        for (int i = 0; i < 500; i++)
        {
            if (shown().contains(name))
            {
                return;
            }
            Thread.sleep(20);
        }
        fail(name + " never listed: " + shown());
    }

    /** Taps the star (favorite_frame) or the plus (add_frame) on a shown device's row. */
    private TextView tap(String name, int frame)
    {
        // The name must be shown under the current filter, because its position is taken from the
        // adapter.
        int position = shown().indexOf(name);
        android.view.View row = list().getAdapter().getView(position, null, list());
        row.findViewById(frame).performClick();
        assertFalse("a tap on a row closed the list", devices.isFinishing());
        // The row is built again after the click, so the returned text shows the new state, either
        // Added or empty.
        return list().getAdapter().getView(position, null, list()).findViewById(R.id.added_text);
    }

    @Test
    public void listsPairedAndAccountDevicesAndEachFilterNarrowsIt() throws Exception
    {
        // Signed in to the stand-in server as the sign-in screen does; its account has the device "Test boat".
        SensorServer server = SensorServer.start(Paths.get("stubs/standin/sensor-data.txt"), 0, SensorServer.DEFAULT_TOKEN);
        // The server address is set before the account request is submitted, so that request can
        // use it.
        System.setProperty("mivetec.server", server.address());
        // Submits the account details request with the server's default token, as sign-in does.
        // Pausing and resuming then lets the open screen pick up the session.
        ApiSession.getInstance().submit(new MivetecApi(SensorServer.DEFAULT_TOKEN).account().getDetails(), SensorServer.DEFAULT_TOKEN, null);
        controller.pause().resume();

        // The list opens empty, as the message says, because no device has been starred.
        assertEquals("no favourites yet", new ArrayList<String>(), shown());
        showAllOnceLoaded("Test boat");
        showAllOnceLoaded("Sensor B");
        // One device from each source is awaited first. The comparison uses sets because list
        // order is not fixed: the two paired sensors, the account device and the demo device.
        assertEquals(new HashSet<>(Arrays.asList("Demo WindBot", "Sensor A", "Sensor B", "Test boat")), new HashSet<>(shown()));

        // After Sensor B is starred, favourites shows only it, the Bluetooth filter shows the
        // paired sensors plus the demo device, and the account filter shows only the account
        // device.
        tap("Sensor B", R.id.favorite_frame);
        assertEquals(Arrays.asList("Sensor B"), filter(R.id.devices_fav_button));
        assertEquals(new HashSet<>(Arrays.asList("Demo WindBot", "Sensor A", "Sensor B")), new HashSet<>(filter(R.id.devices_bt_button)));
        assertEquals(Arrays.asList("Test boat"), filter(R.id.devices_api_button));
        TextView account = devices.findViewById(R.id.devices_account_login);
        // While signed in, the account control reads logout.
        assertEquals("logout", account.getText().toString());

        devices.findViewById(R.id.devices_return_button).performClick();
        assertTrue(devices.isFinishing());

        // an account load that lands after its list was closed leaves the closed list alone
        List<Runnable> loads = new ArrayList<>();
        // Account loads run as AsyncTasks. Overriding the executor queues them in loads instead of
        // running them, so they can be run after the screen is destroyed.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        ActivityController<Devices> closed = Robolectric.buildActivity(Devices.class).setup();
        closed.get().findViewById(R.id.devices_all_button).performClick();
        // Waits up to 10000 ms for the all filter to queue an account load.
        MainLooper.idleUntil("the account load", 10000, () -> !loads.isEmpty());
        closed.pause().stop().destroy();
        // The held loads finish only after destroy. The test passes if running them and idling
        // throws nothing.
        loads.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addedDeviceAloneIsTheSessionThatHomeStarts() throws Exception
    {
        showAllOnceLoaded("Sensor B");
        // The plus toggles a device. A and B are added, then a second tap on B removes it, so only
        // A stays added.
        assertEquals("Added", tap("Sensor A", R.id.add_frame).getText().toString());
        assertEquals("Added", tap("Sensor B", R.id.add_frame).getText().toString());
        assertEquals("removed again", "", tap("Sensor B", R.id.add_frame).getText().toString());
        devices.findViewById(R.id.devices_return_button).performClick();

        // After idling, the Bluetooth manager's devices must be exactly the added ones, which here
        // is only Sensor A.
        home.findViewById(R.id.start_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> connecting = new ArrayList<>();
        for (Device device : BluetoothManager.getInstance().getDevices())
        {
            connecting.add(device.getName());
        }
        assertEquals(Arrays.asList("Sensor A"), connecting);
    }

    @Test
    public void buttonsLeadToLoginBluetoothSettingsAndHelp()
    {
        // Resetting the session signs out, and pause/resume refreshes the screen, so the login
        // button opens LoginActivity.
        ApiSession.getInstance().reset();
        controller.pause().resume();
        devices.findViewById(R.id.devices_login_out_button).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(devices).getNextStartedActivity().getComponent().getClassName());

        devices.findViewById(R.id.devices_pair_a_bt_button).performClick();
        Dialog pair = ShadowDialog.getLatestDialog();
        // The pair dialog's settings button must open the system Bluetooth settings and close the
        // dialog.
        pair.findViewById(R.id.go_to_settings).performClick();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(devices).getNextStartedActivity().getAction());
        assertFalse(pair.isShowing());

        devices.findViewById(R.id.devices_help_button).performClick();
        // The help button must show a HelpDialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof HelpDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
