/*
 * Hosts MapViewFragment in a bare FragmentActivity and drives it through the app's own paths. NMEA
 * sentences go onto DataCollectionManager.dataQueue for a DataUpdateRunnable thread to consume,
 * and marks are added by clicking through the add-mark dialogs found with ShadowDialog. What the
 * map draws is caught by a Recorder canvas. setUp prepares the shared singletons (Settings,
 * DataStore, DeviceSettings) before each test calls openPage, and waitFor polls with looper idling
 * because data arrives from the feeder thread. The singletons and the static feeder outlive each
 * test, so a test that changes a device restores it.
 */
package com.mivetec.windbotdisplay.Views.MapView.Implementation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.mivetec.common.model.Annotation;
import com.mivetec.common.model.AnnotationType;
import com.mivetec.windbotdisplay.Activities.MainActivity;
import com.mivetec.windbotdisplay.Helper.Device;
import com.mivetec.windbotdisplay.Helper.ErrorDialogManager;
import com.mivetec.windbotdisplay.R;
import com.mivetec.windbotdisplay.Views.MapView.MapViewFragment;
import com.mivetec.windbotdisplay.Views.MapView.model.MapMark;
import com.mivetec.windbotdisplay.Views.MapView.model.MarkType;
import com.mivetec.windbotdisplay.Views.notes.SettingsDrawer;
import com.mivetec.windbotdisplay.api.DataCollectionManager;
import com.mivetec.windbotdisplay.api.DataStore;
import com.mivetec.windbotdisplay.api.StoreTesting;
import com.mivetec.windbotdisplay.api.DataUpdateRunnable;
import com.mivetec.windbotdisplay.settings.DeviceSettings;
import com.mivetec.windbotdisplay.settings.MapSettings;
import com.mivetec.windbotdisplay.settings.Settings;

import net.sf.marineapi.nmea.parser.SentenceFactory;
import net.sf.marineapi.nmea.sentence.Checksum;
import net.sf.marineapi.nmea.util.Position;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** The map page hosted in a plain activity, fed through the app's own data and dialog paths. */
@RunWith(RobolectricTestRunner.class)
public class MapPageTest
{
    /**
     * Started once on the first feed call and kept for later tests; as a daemon it does not hold
     * the JVM open when tests finish.
     */
    private static Thread feeder;
    private ActivityController<FragmentActivity> host;
    private MapViewFragment page;
    /**
     * Id of the first sorted device; sentences are queued under it, so its mark is the one the
     * feed moves.
     */
    private int deviceId;

    /**
     * Settings must be initialized before the DataStore source starts, and wipeData clears what an
     * earlier test stored so marks and start lines begin empty.
     */
    @Before
    public void setUp()
    {
        Context c = RuntimeEnvironment.getApplication();
        Settings.getInstance().initialize(c);
        DataStore.getInstance().startSource(c);
        DataStore.getInstance().wipeData();
        DeviceSettings.getInstance().refreshDevices();
        // Needs at least one device after refreshDevices; an empty list throws here before any
        // test runs.
        deviceId = DeviceSettings.getInstance().getSortedDevices().get(0).getId();
    }

    private void openPage()
    {
        // setup() takes the activity through create, start and resume, so the fragment is added to
        // a live, visible host.
        host = Robolectric.buildActivity(FragmentActivity.class).setup();
        // Points the app's static context at this host so code reading MainActivity.appContext
        // works against the test activity.
        MainActivity.appContext = host.get();
        page = new MapViewFragment();
        // commitNow attaches the fragment synchronously; the idle that follows runs whatever its
        // views posted to the main looper.
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        idle();
    }

    private MapController controller()
    {
        // Reads the fragment's private mapController by reflection, so renaming that field breaks
        // every test using it.
        return ReflectionHelpers.getField(page, "mapController");
    }

    private StandardMapView map()
    {
        return (StandardMapView) page.getView().findViewById(R.id.map_view);
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 400 times with 25 ms sleeps, about 10 s in all, idling the main looper after
     * each sleep so posted updates land; the final assert re-checks the condition and fails with
     * the given name.
     */
    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException
    {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++)
        {
            Thread.sleep(25);
            idle();
        }
        assertTrue("timed out waiting for " + what, done.getAsBoolean());
    }

    /** Puts an RMC fix at 45°30'S 1°30'W and an MWD wind through the Bluetooth sentence path. */
    private static void feed(int sourceId, double twd, double tws)
    {
        // The feeder thread is created lazily and shared by all later calls.
        if (feeder == null)
        {
            feeder = new Thread(new DataUpdateRunnable(null), "DataUpdateRunnable");
            feeder.setDaemon(true);
            feeder.start();
        }
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // The fix is stamped with the current UTC time and date so the mark counts as fresh;
        // 4530.0000,S is 45°30' S and 00130.0000,W is 1°30' W, i.e. -45.5 and -1.5.
        String rmc = String.format(Locale.US, "$GPRMC,%1$tH%1$tM%1$tS,A,4530.0000,S,00130.0000,W,0.0,0.0,%1$td%1$tm%1$ty,,,A", now);
        // Direction goes out as both true and magnetic, speed as knots and m/s; for 12 kt the m/s
        // field is 12 / 1.944 = 6.17, printed "6.2".
        String mwd = String.format(Locale.US, "$WIMWD,%.1f,T,%.1f,M,%.1f,N,%.1f,M", twd, twd, tws, tws / 1.944);
        for (String s : new String[] { rmc, mwd })
        {
            // Checksum.add appends the checksum the parser requires; each sentence is queued with
            // the source id it is credited to.
            DataCollectionManager.dataQueue.add(new DataCollectionManager.SentenceEntry(sourceId, SentenceFactory.getInstance().createParser(Checksum.add(s))));
        }
    }

    /**
     * Returns the first mark of that type in controller order whose label matches, any label when
     * null, or null when none does.
     */
    private MapMark mark(MarkType type, String label)
    {
        for (MapMark m : controller().getMarks())
        {
            if (m.getType() == type && (label == null || m.getLabel().equals(label)))
            {
                return m;
            }
        }
        return null;
    }

    /** Add Mark, "Enter a position", the mark's button, then the format and the fields typed in. */
    private void typeMark(int button, int format, String... fields) throws InterruptedException
    {
        // Walks the dialogs: Add Mark, the manual-location radio, the mark-type button, then a
        // position dialog whose spinner picks the format (0 decimal degrees, 1 degrees and decimal
        // minutes, 2 degrees, minutes, seconds).
        page.getView().findViewById(R.id.mark_point_button).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        ((RadioGroup) add.findViewById(R.id.rb_group)).check(R.id.rb_manual_location);
        add.findViewById(button).performClick();
        Dialog where = ShadowDialog.getLatestDialog();
        ((Spinner) where.findViewById(R.id.input_type)).setSelection(format);
        // One row of field ids per format, latitude fields first; passing more fields than the row
        // holds throws, while fewer leave the rest blank.
        int[][] ids = {
                { R.id.lat_dec_input, R.id.lon_dec_input },
                { R.id.lat_dec_min_input_deg, R.id.lat_dec_min_input_min, R.id.lon_dec_min_input_deg, R.id.lon_dec_min_input_min },
                { R.id.lat_dec_sec_input_deg, R.id.lat_dec_sec_input_min, R.id.lat_dec_sec_input_sec,
                        R.id.lon_dec_sec_input_deg, R.id.lon_dec_sec_input_min, R.id.lon_dec_sec_input_sec } };
        for (int i = 0; i < fields.length; i++)
        {
            ((EditText) where.findViewById(ids[format][i])).setText(fields[i]);
        }
        // Marks typed under one id are stored by timestamp, so two of them must not share a millisecond.
        Thread.sleep(2);
        where.findViewById(R.id.submit_button).performClick();
        idle();
    }

    /** The call every add-mark dialog ends in, with the id they give a typed mark. */
    private void place(MarkType type, double lat, double lon)
    {
        // Skips the dialogs and calls addMark directly with the local device id and the type's
        // name as label.
        controller().addMark(DeviceSettings.getInstance().getLocalDeviceId(), lat, lon, type.name(), type);
        idle();
    }

    /**
     * Requires the mark to exist and be visible, and checks its coordinates to 1e-6 degrees.
     */
    private void assertAt(MapMark m, double lat, double lon)
    {
        assertNotNull(m);
        assertTrue(m.isVisible());
        assertEquals(lat, m.getLatitude(), 1e-6);
        assertEquals(lon, m.getLongitude(), 1e-6);
    }

    /** Records where the map view puts its texts and icons. */
    static class Recorder extends Canvas
    {
        /**
         * Keyed by the drawn string, so a text drawn twice keeps only its last position.
         */
        final Map<String, float[]> texts = new HashMap<>();
        /**
         * Keyed by bitmap identity so the view's own bitmap fields can be looked up; each keeps
         * its last top-left corner.
         */
        final Map<Bitmap, float[]> icons = new IdentityHashMap<>();
        /**
         * Only vertical lines (equal start and stop x) are kept, by their x.
         */
        final List<Float> meridians = new ArrayList<>();

        @Override
        public void drawText(String text, float x, float y, Paint paint)
        {
            texts.put(text, new float[] { x, y });
        }

        @Override
        public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint)
        {
            icons.put(bitmap, new float[] { left, top });
        }

        @Override
        public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint)
        {
            // Horizontal and slanted lines are ignored, so parallels and other strokes never enter
            // meridians.
            if (startX == stopX)
            {
                meridians.add(startX);
            }
        }
    }

    /**
     * Each poll draws the map onto a fresh Recorder; the one-element array lets the lambda hand
     * the last Recorder out, and waitFor's final assert means it met the condition.
     */
    private Recorder drawUntil(String what, Predicate<Recorder> done) throws InterruptedException
    {
        final Recorder[] last = new Recorder[1];
        waitFor(what, () -> {
            last[0] = new Recorder();
            map().onDraw(last[0]);
            return done.test(last[0]);
        });
        return last[0];
    }

    @Test
    public void deviceFeedShowsAsItsMarkWithWind() throws Exception
    {
        openPage();
        Device device = DeviceSettings.getInstance().getSortedDevices().get(0);
        // Wind from 355° at 12 kt, with the position fixed at -45.5, -1.5 by the RMC sentence.
        feed(deviceId, 355, 12);
        waitFor("device mark", () -> {
            MapMark m = mark(MarkType.DEVICE, device.getName());
            return m != null && m.isVisible() && m.isFresh();
        });
        MapMark m = mark(MarkType.DEVICE, device.getName());
        assertAt(m, -45.5, -1.5);
        // The device mark carries the wind in its series: the latitude series' latest Y is the
        // direction, the longitude series' the speed.
        assertEquals(355, m.getLatSeries().getY(), 1e-6);
        assertEquals(12, m.getLonSeries().getY(), 1e-6);

        // Auto-fit brings the western-hemisphere mark into view, with its name and its wind.
        StandardMapView map = map();
        Recorder drawn = drawUntil("device drawn", r -> r.texts.containsKey(device.getName()));
        float[] at = drawn.texts.get(device.getName());
        // The name must be drawn strictly inside the view's bounds, which auto-fit has to achieve.
        assertTrue(at[0] > 0 && at[0] < map.getWidth() && at[1] > 0 && at[1] < map.getHeight());
        assertTrue(drawn.texts.keySet().toString(), drawn.texts.containsKey("355°  12.0kt"));
        // The scale bar is in metres under the default speed unit (knots).
        assertTrue(drawn.texts.keySet().toString(), drawn.texts.keySet().stream().anyMatch(t -> t.matches("\\d+m")));
    }

    @Test
    public void typedCoordinatesInEachFormatPlaceTheMarks() throws Exception
    {
        openPage();
        final List<AnnotationType> notes = new ArrayList<>();
        // Collects the annotation type of each "note_requested" broadcast, so the placement notes
        // can be checked in order.
        LocalBroadcastManager.getInstance(host.get()).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                notes.add(((Annotation) intent.getSerializableExtra("annotation")).getType());
            }
        }, new IntentFilter("note_requested"));

        typeMark(R.id.add_committee_button, 0, "-45.499485", "-1.496222");
        // Degrees and decimal minutes: -45 and 30.0 give -45.5, the sign of the degrees carrying
        // over to the minutes.
        typeMark(R.id.add_pin_button, 1, "-45", "30.0", "-1", "30.0");
        // Degrees, minutes, seconds: 45 + 29/60 + 26.8224/3600 = 45.490784 and 1 + 29/60 +
        // 49.1748/3600 = 1.496993, both negative.
        typeMark(R.id.add_top_mark_button, 2, "-45", "29", "26.8224", "-1", "29", "49.1748");
        // A latitude past 90 is refused and leaves the committee boat where it was.
        typeMark(R.id.add_committee_button, 0, "120", "-1.5");
        // A generic mark asks for a name after its position, so one more dialog follows.
        typeMark(R.id.add_generic_button, 0, "-45.495", "-1.49");
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.mark_name)).setText("Gate");
        name.findViewById(R.id.submit_button).performClick();
        idle();

        assertAt(mark(MarkType.COMMITTEE_BOAT, null), -45.499485, -1.496222);
        assertAt(mark(MarkType.PIN, null), -45.5, -1.5);
        assertAt(mark(MarkType.TOP_MARK, null), -45.490784, -1.496993);
        assertAt(mark(MarkType.GENERIC, "Gate"), -45.495, -1.49);
        // Four notes in placement order; the refused committee boat entry adds none.
        assertEquals(Arrays.asList(AnnotationType.COMMITTEE_BOAT_PLACED, AnnotationType.START_PIN_PLACED,
                AnnotationType.TOP_MARK_PLACED, AnnotationType.GENERIC_MARK_PLACED), notes);

        // On the map east is to the right and north is up, west of Greenwich too.
        StandardMapView map = map();
        // Waits until the committee boat, pin and top mark bitmaps have all been drawn.
        Recorder drawn = drawUntil("marks drawn", r -> r.icons.containsKey(map.committeeBoatBitmap)
                && r.icons.containsKey(map.startPinBitmap) && r.icons.containsKey(map.orangeBuoyBitmap));
        float[] boat = drawn.icons.get(map.committeeBoatBitmap);
        float[] pin = drawn.icons.get(map.startPinBitmap);
        float[] top = drawn.icons.get(map.orangeBuoyBitmap);
        // The boat (-45.499485, -1.496222) lies north and east of the pin (-45.5, -1.5), so it is
        // drawn right of and above it.
        assertTrue(boat[0] > pin[0] && boat[1] < pin[1]);
        // The top mark's longitude -1.496993 lies between the pin's and the boat's, and its
        // latitude is the most northern of the three.
        assertTrue(top[1] < boat[1] && top[0] > pin[0] && top[0] < boat[0]);

        // The grid's meridians stand at whole thousandths of a degree, counted from the west edge.
        BlankTilerView tiles = (BlankTilerView) page.getView().findViewById(R.id.tile_view);
        // The tiler is drawn once directly, with no wait, to read the meridian positions it
        // chooses.
        drawn = new Recorder();
        tiles.onDraw(drawn);
        // The visible edges come from private fields, read by reflection.
        double west = ReflectionHelpers.getField(tiles, "westLon");
        double east = ReflectionHelpers.getField(tiles, "eastLon");
        assertFalse(drawn.meridians.isEmpty());
        for (float x : drawn.meridians)
        {
            // Converts x back to longitude linearly across the measured width; e.g. west -1.502,
            // east -1.490, width 1200 and x 200 give -1.500, i.e. -1500 thousandths, a whole
            // number.
            double lon = (west + x * (east - west) / tiles.getMeasuredWidth()) * 1000;
            assertEquals(Math.round(lon), lon, 1e-3);
        }
    }

    private String label(int id)
    {
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void committeeBoatAndPinGiveLineLengthAndBias() throws Exception
    {
        openPage();
        feed(deviceId, 355, 12);
        // The device's wind from 355° has to be fresh before the marks go down, since the course
        // skew is measured against it.
        waitFor("wind", () -> mark(MarkType.DEVICE, null).isFresh());
        place(MarkType.PIN, -45.5, -1.5);
        place(MarkType.COMMITTEE_BOAT, -45.499485, -1.496222);
        place(MarkType.TOP_MARK, -45.490784, -1.496993);

        // Pin to boat is 0.000515° north (about 57 m) and 0.003778° east (about 295 m at 45.5° S),
        // about 300 m in all.
        assertEquals("Line Length: 300m", label(R.id.label_one));
        assertEquals("Line Bias: 17.4m (Starboard)", label(R.id.label_two));
        assertEquals("Course Length: 1000m", label(R.id.label_three));
        // The leg bears 5° and the wind comes from 355°: 10° apart across north.
        assertEquals("Course Skew: 10° Port", label(R.id.label_four));

        // Clicking the bias label switches it from metres to degrees; the grid setting must still
        // be off afterwards.
        page.getView().findViewById(R.id.label_two).performClick();
        idle();
        assertEquals("Line Bias: 6°", label(R.id.label_two));
        assertFalse(MapSettings.getInstance().isGridEnabled());
    }

    @Test
    public void startLineComesBackWhenThePageOpensAgain() throws Exception
    {
        openPage();
        typeMark(R.id.add_committee_button, 0, "-45.499485", "-1.496222");
        typeMark(R.id.add_pin_button, 1, "-45", "30.0", "-1", "30.0");
        waitFor("start line stored", () -> {
            // Wakes the batch writer on each poll so pending writes reach the store instead of
            // waiting for its own schedule.
            StoreTesting.wakeBatchWriter();
            return DataStore.getInstance().getLatestStartLine() != null;
        });
        // The whole host is torn down, so the second openPage builds a new activity and fragment
        // and the marks can only come back from the store.
        host.pause().stop().destroy();

        openPage();
        waitFor("start line restored", () -> mark(MarkType.PIN, null).isVisible());
        assertAt(mark(MarkType.COMMITTEE_BOAT, null), -45.499485, -1.496222);
        assertAt(mark(MarkType.PIN, null), -45.5, -1.5);
    }

    @Test
    public void mapFollowsItsDeviceAfterLeaveAndResumeAndThePanelWorks() throws Exception
    {
        openPage();
        // LocalBroadcastManager's private receiver map and the controller's measurement receiver
        // are read by reflection to watch registration directly.
        Map<BroadcastReceiver, ?> receivers = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(host.get()), "mReceivers");
        BroadcastReceiver wct = ReflectionHelpers.getField(controller(), "measurementReceiver");
        // The receiver leaves on pause/stop and returns on start/resume.
        host.pause().stop();
        assertFalse(receivers.containsKey(wct));
        host.start().resume();
        assertTrue(receivers.containsKey(wct));
        // The device mark moves without any looper idling, so the position update reaches it
        // synchronously.
        DataStore.getInstance().addPosition(deviceId, new Position(-45.6, -1.6), System.currentTimeMillis(), true);
        assertAt(mark(MarkType.DEVICE, null), -45.6, -1.6);

        // A hand-built drawer whose holder carries the left_drawer id, which openDrawer fills with
        // the map's panel.
        DrawerLayout drawer = new DrawerLayout(host.get());
        LinearLayout holder = new LinearLayout(host.get());
        holder.setId(R.id.left_drawer);
        drawer.addView(holder, new DrawerLayout.LayoutParams(200, 200, Gravity.START));
        SettingsDrawer settings = new SettingsDrawer(host.get(), null, drawer, null);
        page.openDrawer(drawer, holder);
        TextView boat = (TextView) holder.findViewById(R.id.remove_committee_button);
        assertEquals("Add Committee Boat", boat.getText().toString());

        place(MarkType.COMMITTEE_BOAT, -45.5, -1.5);
        // Reopening the panel refreshes the button label after the committee boat is placed.
        page.openDrawer(drawer, holder);
        assertEquals("Remove Committee Boat", boat.getText().toString());
        // Removing hides the mark and relabels the button at once, with no idle needed.
        boat.performClick();
        assertFalse(mark(MarkType.COMMITTEE_BOAT, null).isVisible());
        assertEquals("Add Committee Boat", boat.getText().toString());

        // Auto-scale off in the panel reaches the map through "Map_settings_changed".
        assertTrue((Boolean) ReflectionHelpers.getField(map(), "autoScale"));
        LinearLayout scale = (LinearLayout) holder.findViewById(R.id.auto_scale_options);
        ((CheckBox) scale.getChildAt(0)).performClick();
        idle();
        assertFalse((Boolean) ReflectionHelpers.getField(map(), "autoScale"));

        // The main screen's settings drawer wires the panel's top buttons; close shuts the drawer.
        settings.wireTopButtons(host.get(), drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        holder.findViewById(R.id.top_button_right).performClick();
        assertFalse(drawer.isDrawerOpen(Gravity.START));
    }

    @Test
    public void pageOpensWithNoDeviceInTheSession() throws Exception
    {
        Device device = DeviceSettings.getInstance().getSortedDevices().get(0);
        device.setInCurrentSession(false);
        try
        {
            // Opening the page with no session device must leave the selected device id untouched.
            int selected = MapSettings.getInstance().getSelectedDeviceId();
            openPage();
            assertEquals(selected, MapSettings.getInstance().getSelectedDeviceId());
            place(MarkType.PIN, -45.5, -1.5);
            assertAt(mark(MarkType.PIN, null), -45.5, -1.5);

            // "Current position" with no device places nothing; back closes the dialog and lets errors show again.
            page.getView().findViewById(R.id.mark_point_button).performClick();
            Dialog add = ShadowDialog.getLatestDialog();
            add.findViewById(R.id.add_committee_button).performClick();
            assertTrue(add.isShowing());
            add.onBackPressed();
            idle();
            assertFalse((Boolean) ReflectionHelpers.getField(ErrorDialogManager.getInstance(), "suppressed"));
        }
        finally
        {
            // Restored in finally so later tests see the device back in the session even if an
            // assert fails.
            device.setInCurrentSession(true); // the device list outlives the test
        }
    }
}
