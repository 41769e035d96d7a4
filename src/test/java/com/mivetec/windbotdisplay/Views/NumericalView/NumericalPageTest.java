/*
 * Tests NumericalFragment hosted in a bare AppCompatActivity, with a DrawerLayout holding a
 * content frame and a start-side panel. host(pages) prepares the shared singletons and picks the
 * screen mode's page count before the fragment is added, and close() destroys the activity after
 * every test, so each test must call host first. Readings reach the page through DataStore: its
 * private addValue and setDateTime are called by reflection, history rows go straight into its
 * database, and positions arrive through addPosition. The settings panel is driven by finding
 * radio buttons by their labels.
 */
package com.mivetec.windbotdisplay.Views.NumericalView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.mivetec.common.model.Unit;
import com.mivetec.windbotdisplay.Activities.MainActivity;
import com.mivetec.windbotdisplay.R;
import com.mivetec.windbotdisplay.api.DataStore;
import com.mivetec.windbotdisplay.enums.DataField;
import com.mivetec.windbotdisplay.host.LocalReceivers;
import com.mivetec.windbotdisplay.settings.DeviceSettings;
import com.mivetec.windbotdisplay.settings.GeneralSettings;
import com.mivetec.windbotdisplay.settings.Settings;

import net.sf.marineapi.nmea.util.Position;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Method;
import java.util.Date;

/**
 * The numerical page hosted in a plain activity beside a settings drawer, fed through DataStore
 * as the device connections feed it.
 */
@RunWith(RobolectricTestRunner.class)
public class NumericalPageTest {

    private ActivityController<AppCompatActivity> controller;
    private AppCompatActivity activity;
    private NumericalFragment fragment;
    private DrawerLayout drawer;
    private LinearLayout drawerContent;
    private int deviceId;

    /**
     * The page count is set before the fragment is added, so the page is built for that count.
     */
    private void host(int pages) {
        controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        activity = controller.get();
        MainActivity.appContext = activity;
        Settings.getInstance().initialize(activity);
        DataStore.getInstance().startSource(activity);
        DeviceSettings.getInstance().refreshDevices();
        deviceId = DeviceSettings.getInstance().getSortedDevices().get(0).getId();
        screenMode(pages);

        drawer = new DrawerLayout(activity);
        FrameLayout content = new FrameLayout(activity);
        // A generated id gives the fragment transaction a container to add into.
        content.setId(View.generateViewId());
        drawer.addView(content);
        drawerContent = new LinearLayout(activity);
        // The panel is 300 px wide, full height (-1 is MATCH_PARENT), and sits at the start edge.
        drawer.addView(drawerContent, new DrawerLayout.LayoutParams(300, -1, Gravity.START));
        activity.setContentView(drawer);
        fragment = new NumericalFragment();
        activity.getSupportFragmentManager().beginTransaction().add(content.getId(), fragment).commitNow();
        settle();
    }

    @After
    public void close() {
        // Runs after each test and relies on host having set controller.
        controller.pause().stop().destroy();
    }

    private static void settle() {
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Checks the radio button with this label inside the view. */
    private static void click(ViewGroup group, String label) {
        // Fails the test when no radio button with that label exists, then lets the click's posted
        // work run.
        assertTrue("no option " + label, clickIn(group, label));
        settle();
    }

    /**
     * Depth-first search through nested groups; only the first RadioButton whose text matches
     * exactly is clicked, and false means none was found.
     */
    private static boolean clickIn(ViewGroup group, String label) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof RadioButton && label.equals(((RadioButton) child).getText().toString())) {
                child.performClick();
                return true;
            }
            if (child instanceof ViewGroup && clickIn((ViewGroup) child, label)) {
                return true;
            }
        }
        return false;
    }

    /** Opens the page's settings panel, picks the box, then the option in the given section. */
    private void setBox(String box, int section, String option) {
        // The panel's box section picks which box to edit, and the option in the given section
        // then applies to that box.
        fragment.openDrawer(drawer, drawerContent);
        settle();
        click((ViewGroup) drawerContent.findViewById(R.id.box_settings), box);
        click((ViewGroup) drawerContent.findViewById(section), option);
    }

    /** The box at this grid place (row, column) of the shown page. */
    private View box(int row, int column) {
        // The first layout_main under the vertical pager is taken as the page; its children are
        // rows and each row's children are boxes.
        ViewGroup rows = fragment.getView().findViewById(R.id.container_vertical).findViewById(R.id.layout_main);
        return ((ViewGroup) rows.getChildAt(row)).getChildAt(column);
    }

    private static String text(View box, int id) {
        return ((TextView) box.findViewById(id)).getText().toString();
    }

    private void store(DataField field, Unit unit, double value, long time) throws Exception {
        // addValue is private, so it is looked up with its exact parameter types, the value boxed
        // as Double.
        Method add = DataStore.class.getDeclaredMethod("addValue", int.class, DataField.class, Unit.class,
                Double.class, long.class, boolean.class, boolean.class);
        add.setAccessible(true);
        add.invoke(DataStore.getInstance(), deviceId, field, unit, value, time, false, true);
        settle();
    }

    /** Moves DataStore's clock, as a device's time sentence does. */
    private void clock(long time) throws Exception {
        // Also private; it sets the store's current time for this device.
        Method set = DataStore.class.getDeclaredMethod("setDateTime", int.class, Date.class);
        set.setAccessible(true);
        set.invoke(DataStore.getInstance(), deviceId, new Date(time));
    }

    @Test
    public void readingsShowInTheChosenUnitAndTurnStaleAfterFiveSeconds() throws Exception {
        host(1);
        // With one page the side bar is hidden.
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.side_bar).getVisibility());
        setBox("Bottom Right", R.id.unit_settings, "m/s");
        // After the unit change the bottom row holds COG at column 0 and SOG at column 1.
        View sog = box(1, 1);
        View cog = box(1, 0);
        assertEquals("SOG (m/s)", text(sog, R.id.number_box_units));

        // A device sends once a second; 18.52 km/h is 10 kt, 5.1 m/s.
        long t = System.currentTimeMillis();
        clock(t);
        store(DataField.SOG, Unit.KPH, 18.52, t);
        // Real one-second gaps pace the readings as a device would send them.
        Thread.sleep(1000);
        clock(t + 1000);
        store(DataField.SOG, Unit.KPH, 18.52, t + 1000);
        store(DataField.COG, Unit.TRUE, 90.0, t + 1000);
        assertEquals("5.1", text(sog, R.id.number_box_numbers));
        Thread.sleep(1000);
        clock(t + 2000);
        store(DataField.COG, Unit.TRUE, 90.0, t + 2000);
        assertEquals("90", text(cog, R.id.number_box_numbers));

        // By the store's clock SOG was last shown 5.5 s ago and COG 4.5 s ago.
        clock(t + 6500);
        // Polls up to 80 times at 100 ms, about 8 s, for SOG to show the stale placeholder.
        for (int i = 0; i < 80 && !"- - -".equals(text(sog, R.id.number_box_numbers)); i++) {
            Thread.sleep(100);
            settle();
        }
        assertEquals("- - -", text(sog, R.id.number_box_numbers));
        assertEquals("90", text(cog, R.id.number_box_numbers));

        // A paused page stops checking: no tick marks COG stale any more.
        controller.pause();
        settle();
        clock(t + 60000);
        // Sleeps past the five-second window in real time while the clock stands 60 s ahead; COG
        // must keep its last value.
        Thread.sleep(5500);
        settle();
        assertEquals("90", text(cog, R.id.number_box_numbers));
    }

    @Test
    public void windBoxesShowMinMedianMaxOfStoredHistoryInTheirUnits() throws Exception {
        // AsyncTasks run inline on the calling thread, so the history load is finished before the
        // boxes are read.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        host(1);
        // Rows as the store keeps them (TWD in degrees true, TWS in knots), 10 s apart.
        long now = System.currentTimeMillis();
        // Rows go straight into the app's database: five per table, 10 s apart from 60 s ago, TWD
        // 200 to 240 and TWS 10 to 18; the ContentValues is reused, only data changing between
        // tables.
        SQLiteDatabase db = activity.openOrCreateDatabase("WindBotDisplay.db", 0, null);
        for (int i = 0; i < 5; i++) {
            ContentValues row = new ContentValues();
            row.put("id", deviceId);
            row.put("timestamp", now - 60000 + i * 10000);
            row.put("data", 200.0 + i * 10);
            db.insert("twd_table", null, row);
            row.put("data", 10.0 + i * 2);
            db.insert("tws_table", null, row);
        }
        db.close();

        // Top Left goes to magnetic and then back to true before Top Right is set to m/s.
        setBox("Top Left", R.id.unit_settings, "º M");
        click((ViewGroup) drawerContent.findViewById(R.id.unit_settings), "º T");
        click((ViewGroup) drawerContent.findViewById(R.id.box_settings), "Top Right");
        click((ViewGroup) drawerContent.findViewById(R.id.unit_settings), "m/s");
        store(DataField.TWD, Unit.TRUE, 250.0, now);
        store(DataField.TWS, Unit.KN, 20.0, now);

        View twd = box(0, 0);
        // Stored 200, 210, 220, 230, 240 plus the live 250: min 200, max 250, median (220 + 230) /
        // 2 = 225.
        assertEquals("200", text(twd, R.id.numbers_min));
        assertEquals("225", text(twd, R.id.numbers_avg));
        assertEquals("250", text(twd, R.id.numbers_max));
        // 10..18 kt stored and a live 20 kt, all shown in m/s.
        View tws = box(0, 1);
        assertEquals("TWS (m/s)", text(tws, R.id.number_box_units));
        // In knots 10, 12, 14, 16, 18, 20 give a median of (14 + 16) / 2 = 15; at 0.5144 m/s per
        // knot, 10, 15 and 20 kt show as 5.1, 7.7 and 10.3.
        assertEquals("5.1", text(tws, R.id.numbers_min));
        assertEquals("7.7", text(tws, R.id.numbers_avg));
        assertEquals("10.3", text(tws, R.id.numbers_max));
    }

    @Test
    public void boxSetToAnotherFieldThroughThePanelShowsThatField() throws Exception {
        host(1);
        // The type section switches the bottom-left box to position, so box (1, 0) shows it.
        setBox("Bottom Left", R.id.type_settings, "POSITION");
        View position = box(1, 0);
        assertEquals("POSITION (LAT/LON)", text(position, R.id.number_box_units));

        for (int i = 0; i < 2; i++) {
            // Two fixes a millisecond apart at the same place.
            DataStore.getInstance().addPosition(deviceId, new Position(51.5, -1.25), System.currentTimeMillis() + i, true);
            settle();
        }
        // 51.5 and -1.25 shown as degrees and decimal minutes: 0.5 × 60 = 30.0000' N and 0.25 × 60
        // = 15.0000' W.
        assertEquals("51° 30.0000' N\n1° 15.0000' W", text(position, R.id.number_box_numbers));
    }

    @Test
    public void pagesFollowTheScreenModeAndTheButtonsStepThroughThem() throws Exception {
        host(2);
        View root = fragment.getView();
        VerticalViewPager pager = root.findViewById(R.id.container_vertical);
        assertEquals(View.VISIBLE, root.findViewById(R.id.side_bar).getVisibility());
        assertEquals(2, pager.getAdapter().getCount());
        // On the first page the up button is hidden and the side bar is shown because there are
        // two pages.
        assertEquals(View.INVISIBLE, root.findViewById(R.id.up_button).getVisibility());

        root.findViewById(R.id.down_button).performClick();
        settle();
        assertEquals(1, pager.getCurrentItem());
        // The page number is one-based, so the second page reads "2", and the down button hides on
        // the last page.
        assertEquals("2", text(root, R.id.page_number));
        assertEquals(View.INVISIBLE, root.findViewById(R.id.down_button).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.up_button).getVisibility());

        // The count is read again on resume; a page shown again can open its settings panel.
        pages(1);
        assertEquals(View.GONE, root.findViewById(R.id.side_bar).getVisibility());
        pages(2);
        root.findViewById(R.id.down_button).performClick();
        settle();
        fragment.openDrawer(drawer, drawerContent);
        settle();
        assertEquals(1, drawerContent.getChildCount());

        // Pages whose views are destroyed and made again keep one receiver per box.
        int boxReceivers = LocalReceivers.count("numerical_box_modified");
        activity.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        settle();
        assertEquals(boxReceivers, LocalReceivers.count("numerical_box_modified"));
    }

    private void pages(int count) {
        // Pausing first, changing the mode, then resuming makes the page re-read the count on
        // resume.
        controller.pause();
        screenMode(count);
        controller.resume();
        settle();
    }

    /** Picks the page count in the global settings' screen-mode view. */
    private void screenMode(int count) {
        // Builds the settings' page-count view outside any layout and clicks the radio button
        // labelled with the count.
        click((ViewGroup) GeneralSettings.getInstance().createPageCountView(activity), String.valueOf(count));
    }
}
