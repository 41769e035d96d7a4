/*
 * Drives MainActivity under Robolectric. Before each test, settings are initialized, the data
 * store's source is started and the shared Bluetooth manager is marked connected. Posted work runs
 * only when a test idles the main looper by hand. Drawer slides are stepped frame by frame because
 * nothing is drawn. The tests cover tab and key navigation with the drawer and Back, the clock and
 * e-ink flash timing, and the screen closing on a home request or with no connection.
 */
package com.mivetec.windbotdisplay.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivetec.windbotdisplay.R;
import com.mivetec.windbotdisplay.api.BluetoothManager;
import com.mivetec.windbotdisplay.api.DataStore;
import com.mivetec.windbotdisplay.host.LocalReceivers;
import com.mivetec.windbotdisplay.settings.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The main screen, opened from a session whose Bluetooth manager reports a connection. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    @Before
    public void setUp()
    {
        Context context = RuntimeEnvironment.getApplication();
        Settings.getInstance().initialize(context);
        // E-ink is off by default; the flash test turns it on before it builds its activity.
        Settings.getInstance().setEinkDisplay(false);
        DataStore.getInstance().startSource(context);
        // This is set on the shared instance, so every activity built afterwards sees a
        // connection; the last test clears it to check that the screen closes.
        BluetoothManager.getInstance().connected = true;
    }

    /**
     * Robolectric's paused main looper runs posted work only when idled, so every click or
     * broadcast is followed by this before asserting.
     */
    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs a second of frames: the test draws nothing, so the drawer's slide is stepped here. */
    private static void frames(MainActivity main)
    {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Twenty steps of 50 ms make the one second. computeScroll after each step advances the
        // drawer's scroller, because without a draw pass the slide would not move.
        for (int i = 0; i < 20; i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();
        }
    }

    private static void key(MainActivity main, int code)
    {
        // onKeyUp is called directly rather than dispatched. A second of frames then passes so any
        // drawer slide it started can finish.
        main.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
        frames(main);
    }

    @Test
    public void tabsKeysAndDrawerShowEachPage()
    {
        // a turned screen: the pages come back from the saved state
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        idle();
        // recreate() destroys and rebuilds the activity from its saved state, as a rotation does;
        // the idle above runs what the rebuild posted.
        LinearLayout tabs = main.findViewById(R.id.identifiers);
        View settingsButton = main.findViewById(R.id.settings_button);
        // The loop runs from the last tab down to the first, so it ends on page 0, where the key
        // checks below start.
        for (int i = tabs.getChildCount() - 1; i >= 0; i--)
        {
            tabs.getChildAt(i).performClick();
            idle();
            assertEquals(i, MainActivity.viewPager.getCurrentItem());
            for (int j = 0; j < tabs.getChildCount(); j++)
            {
                TextView tab = (TextView) tabs.getChildAt(j);
                // A tab counts as selected only when it is both bold and black; each pass checks
                // that the clicked tab has both and every other tab has neither.
                boolean bold = tab.getTypeface() != null && tab.getTypeface().getStyle() == Typeface.BOLD;
                assertEquals(i == j, bold);
                assertEquals(i == j, tab.getCurrentTextColor() == Color.BLACK);
            }
            // the notes page has no settings
            assertEquals(i == 3 ? View.INVISIBLE : View.VISIBLE, settingsButton.getVisibility());
        }

        // page down stops at the last page, page up at the first
        int[] downs = {1, 2, 3, 4, 4};
        // 93 is KeyEvent.KEYCODE_PAGE_DOWN. From page 0, four presses reach page 4 and the fifth
        // leaves it there, which is why 4 appears twice.
        for (int expected : downs)
        {
            key(main, 93);
            assertEquals(expected, MainActivity.viewPager.getCurrentItem());
        }
        // 92 is KEYCODE_PAGE_UP. Five presses from page 4 would pass page 0, so the last press
        // tests the lower stop.
        for (int i = 0; i < 5; i++)
        {
            key(main, 92);
        }
        assertEquals(0, MainActivity.viewPager.getCurrentItem());

        // menu toggles the drawer; on the numerical page it holds the page's panel, on the graph
        // page the graph panel
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // 82 is KEYCODE_MENU. The second press closes the drawer again, so page down moves to page
        // 1 before the menu key opens it there.
        key(main, 82);
        assertTrue(drawer.findViewById(R.id.number_drawer) != null);
        key(main, 82);
        key(main, 93);
        key(main, 82);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        assertTrue(drawer.findViewById(R.id.graph_drawer) != null);
        key(main, 82);
        assertFalse(drawer.isDrawerOpen(Gravity.START));

        // Back closes an open drawer first, then the screen
        settingsButton.performClick();
        frames(main);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        // getNextStartedActivity reads Robolectric's record of the started intent; nothing is
        // launched.
        drawer.findViewById(R.id.top_button_left_2).performClick();
        assertEquals(GlobalSettingsActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The first Back only closes the drawer, so the activity must not be finishing yet.
        main.onBackPressed();
        frames(main);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void clockTicksEverySecondAndEinkFlashComesEveryCountTicks()
    {
        Settings.getInstance().setEinkDisplay(true);
        // E-ink is set before setup, so the activity reads it when it is built.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        TextView clock = main.findViewById(R.id.time_text);
        View black = main.findViewById(R.id.fullBlackView);
        // The clock is blanked so that the match below proves the one-second tick rewrote the
        // text.
        clock.setText("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(clock.getText().toString(), clock.getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));

        // the default redraw count is 60 ticks of 5 s: the first flash comes 300 s after resume
        long due = Settings.getInstance().getGeneralSettings().getRedrawTicks() * 5000L;
        // Virtual time is counted from 1000 ms, the second already run, in 100 ms steps. With 60
        // ticks, due is 300000. The loop leaves with now equal to due only if the view turned
        // visible on that step; an earlier flash leaves now below due, and no flash leaves it at
        // due plus 100.
        long now = 1000;
        while (black.getVisibility() != View.VISIBLE && now <= due)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            now += 100;
        }
        assertEquals(due, now);
        // The flash must be over within two more seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, black.getVisibility());

        // the clean button flashes at once
        main.findViewById(R.id.clean_button).performClick();
        idle();
        assertEquals(View.VISIBLE, black.getVisibility());
    }

    @Test
    public void closesWithoutConnectionAndOnRequestingHome() throws Exception
    {
        // The count is taken before the activity exists, so the count after destroy shows whether
        // the activity unregistered its own receivers.
        int drawerReceivers = LocalReceivers.count("settings_requested");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        assertFalse(main.isFinishing());
        // A requesting_home local broadcast makes the screen finish once the looper runs the
        // receiver.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("requesting_home"));
        idle();
        assertTrue(main.isFinishing());
        // Destroyed, it keeps no settings drawer listening.
        controller.pause().stop().destroy();
        assertEquals(drawerReceivers, LocalReceivers.count("settings_requested"));

        // a closed screen no longer answers a lost stream: its manager went with it
        main.bluetoothManager = null;
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("lost_input_stream"));
        idle();

        // With the shared manager reporting no connection, a new main screen is already finishing
        // when setup returns.
        BluetoothManager.getInstance().connected = false;
        assertTrue(Robolectric.buildActivity(MainActivity.class).setup().get().isFinishing());
    }
}
