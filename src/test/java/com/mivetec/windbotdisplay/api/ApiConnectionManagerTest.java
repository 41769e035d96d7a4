package com.mivetec.windbotdisplay.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.mivetec.common.model.GeoPoint;
import com.mivetec.windbotdisplay.Helper.DataListener;
import com.mivetec.windbotdisplay.Helper.DataPoint;
import com.mivetec.windbotdisplay.Helper.Device;
import com.mivetec.windbotdisplay.enums.ConnectionType;
import com.mivetec.windbotdisplay.enums.DataField;
import com.mivetec.windbotdisplay.enums.DeviceType;
import com.mivetec.windbotdisplay.host.MainLooper;
import com.mivetec.windbotdisplay.settings.AccountSettings;
import com.mivetec.windbotdisplay.settings.DeviceSettings;
import com.mivetec.windbotdisplay.settings.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.SensorServer;

/**
 * Live data and the history backfill from the sensor-server stand-in, through the manager's own thread.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiConnectionManagerTest
{
    /*
     * Every reading: HDG 90, AWA 90 (wind on the starboard beam: AWD 180), AWS 37.04 km/h = 20 kn,
     * COG 90, SOG 18.52 km/h = 10 kn. True wind = apparent (0, -20) minus boat (10, 0) = (-10, -20):
     * TWD = atan2(-10, -20) = 206.57, TWS = sqrt(500) = 22.36 kn.
     * History (10 and 9 minutes before the server started) has no GPS and no HDGM list.
     */
    private static final String DATA = "account 7 Test Sailor test.sailor@example.org\n"
            + "device WB-TEST Test boat\n"
            + "-600000 COG 90 SOG 18.52 HDG 90 AWA 90 AWS 37.04\n"
            + "-540000 COG 90 SOG 18.52 HDG 90 AWA 90 AWS 37.04\n"
            + "0 GPS_LAT_LONG -1.0 50.5 COG 90 SOG 18.52 HDG 90 AWA 90 AWS 37.04\n"
            + "500 GPS_LAT_LONG -1.0 50.5001 COG 90 SOG 18.52 HDG 90 AWA 90 AWS 37.04\n"
            + "1000 GPS_LAT_LONG -1.0 50.5002 COG 90 SOG 18.52 HDG 90 AWA 90 AWS 37.04\n"
            + "1500 GPS_LAT_LONG -1.0 50.5003 COG 90 SOG 18.52 HDG 90 AWA 90 AWS 37.04\n";

    /**
     * Set once by whichever test runs first and shared after, so both tests see the same server
     * start, boat and collected values.
     */
    private static long serverStart;
    private static Device boat;
    /**
     * Failures on the manager's thread land here, not in the test; the backfill test asserts it
     * stays empty.
     */
    private static final List<Throwable> uncaught = Collections.synchronizedList(new ArrayList<Throwable>());
    /**
     * Synchronized because the store adds from the manager's thread while the test thread polls
     * and reads.
     */
    private static final List<DataPoint> twd = Collections.synchronizedList(new ArrayList<DataPoint>());
    private static final List<DataPoint> tws = Collections.synchronizedList(new ArrayList<DataPoint>());
    private static final List<DataPoint> sog = Collections.synchronizedList(new ArrayList<DataPoint>());

    /** A display's view of one field: every value the store sends on, as a box receives them. */
    private static DataListener collect(final List<DataPoint> into)
    {
        // Both single and batch updates are kept, so one list holds live values and backfilled
        // values alike.
        return new DataListener()
        {
            public void onItemUpdate(DataPoint item) { into.add(item); }
            public void onTimeUpdate(long time, boolean isLive) { }
            public void onItemsUpdate(DataPoint[] items) { Collections.addAll(into, items); }
            public void onPositionUpdate(GeoPoint position) { }
        };
    }

    @Before
    public void connect() throws Exception
    {
        // Connect only once: a second server, manager thread and set of consumers would split the
        // readings between runs.
        if (boat != null)
        {
            return;
        }
        // Installed before the manager thread starts, so its uncaught exceptions are recorded from
        // the first one on.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        Path data = Files.createTempFile("sensor-data", ".txt");
        Files.write(data, DATA.getBytes("UTF-8"));
        // Taken just before the server starts: history frames are about 600000 and 540000 ms
        // before this, live frames after it.
        serverStart = System.currentTimeMillis();
        SensorServer server = SensorServer.start(data, 0, SensorServer.DEFAULT_TOKEN);
        // Set before the manager's thread starts, so the first connect goes to this server.
        System.setProperty("mivetec.server", server.address());

        // What the splash screen and Home do: settings, store, the manager's context and thread.
        Context context = RuntimeEnvironment.getApplication();
        Settings.getInstance().initialize(context);
        DataStore.getInstance().startSource(context);
        ApiConnectionManager manager = ApiConnectionManager.getInstance();
        manager.setAppContext(context);
        new Thread(manager, "ApiConnectionManager").start();

        // Signed in (API devices are dropped while signed out); after SETUP the manager waits, disconnected.
        AccountSettings.getInstance().setCredentials(7, "Test", "Sailor", "test.sailor@example.org", SensorServer.DEFAULT_TOKEN, null);
        // Waits at most 100 × 50 ms = 5 s, and falls through without failing; a later wait or
        // assertion fails instead.
        for (int i = 0; i < 100 && manager.getState() != ApiConnectionManager.ConnectionState.DISCONNECTED; i++)
        {
            Thread.sleep(50);
        }

        // The API device in the session, as the device list puts it there; the session connects (as SessionConnector asks).
        boat = new Device("Test boat", "WB-TEST", ConnectionType.API, DeviceType.OTHER, true);
        DeviceSettings.getInstance().addDevice(boat);
        DeviceSettings.getInstance().restoreDevice(boat);
        DataStore store = DataStore.getInstance();
        // Consumers are in place before the connect request, so the first live frame is not
        // missed.
        store.addConsumer(boat.getId(), DataField.TWD, false, 0, collect(twd));
        store.addConsumer(boat.getId(), DataField.TWS, false, 0, collect(tws));
        store.addConsumer(boat.getId(), DataField.SOG, false, 0, collect(sog));

        ArrayList<Device> session = new ArrayList<Device>();
        session.add(boat);
        // The session holds the boat before the connect request, or there is nothing to connect.
        manager.addDevices(session);
        manager.requestConnect();
    }

    /**
     * Returns on timeout as well; the caller's assertion reports the failure.
     */
    private static void waitFor(List<?> list, long ms) throws InterruptedException
    {
        for (long end = System.currentTimeMillis() + ms; list.isEmpty() && System.currentTimeMillis() < end; )
        {
            Thread.sleep(50);
        }
    }

    @Test
    public void framesFromTheDataFileAreStoredWithTrueWind() throws Exception
    {
        waitFor(twd, 15000);
        assertFalse("no live true wind", twd.isEmpty());
        assertTrue(ApiConnectionManager.getInstance().isConnected());
        // About 206.57° and 22.36 kn from the worked true wind above; the tolerances allow for
        // rounding in the input speeds.
        assertEquals(206.57, twd.get(0).point.getY(), 0.5);
        assertEquals(22.36, tws.get(0).point.getY(), 0.1);
        // SOG arrives in km/h and is shown in the store's unit, knots.
        assertEquals(10.0, sog.get(0).point.getY(), 0.01);
        // Live values carry the frame's time, after the server started.
        assertTrue(twd.get(0).point.getX() >= serverStart);
    }

    @Test
    public void historyBackfillStoresTrueWindWithoutCrashingOnMissingTypes() throws Exception
    {
        ArrayList<com.jjoe64.graphview.series.DataPoint> series = new ArrayList<>();
        // The store writes its queue every ten seconds; the graph reads the history from there.
        for (long end = System.currentTimeMillis() + 25000; series.size() < 2 && System.currentTimeMillis() < end; )
        {
            Thread.sleep(200);
            // The window from 700000 to 500000 ms before server start holds only the two history
            // frames, never a live one.
            series = DataStore.getInstance().getDataSeries(boat.getId(), DataField.TWD, serverStart - 700000, serverStart - 500000);
        }
        assertEquals(2, series.size());
        // 5000 ms slack because serverStart is read around, not exactly at, the server's own
        // start.
        assertEquals(serverStart - 600000, series.get(0).getX(), 5000);
        assertEquals(206.57, series.get(0).getY(), 0.5);

        // Disconnect twice, then once more signed out (no API object): the manager keeps running.
        ApiConnectionManager manager = ApiConnectionManager.getInstance();
        // A second disconnect while already disconnected must leave the manager running.
        manager.requestDisconnect();
        waitForState(ApiConnectionManager.ConnectionState.DISCONNECTED);
        manager.requestDisconnect();
        waitForState(ApiConnectionManager.ConnectionState.DISCONNECTED);
        // Signs out, so the manager drops back to waiting on login before the last disconnect.
        ApiSession.getInstance().reset();
        waitForState(ApiConnectionManager.ConnectionState.WAITING_ON_LOGIN);
        manager.requestDisconnect();
        waitForState(ApiConnectionManager.ConnectionState.DISCONNECTED);
        new WebSocketClient().disconnect(); // no socket left to close
        assertTrue("uncaught: " + uncaught, uncaught.isEmpty());
    }

    private static void waitForState(ApiConnectionManager.ConnectionState state) throws InterruptedException
    {
        // Runs the main looper until the state matches, for at most 5 s.
        MainLooper.idleUntil(state.name(), 5000, () -> ApiConnectionManager.getInstance().getState() == state);
    }
}
