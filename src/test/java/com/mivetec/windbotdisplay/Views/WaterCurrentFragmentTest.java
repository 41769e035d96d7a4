/*
 * Drives the water-current page through a timed measurement. Each test hosts a fresh page and
 * starts the timer by tapping the label. It feeds two position fixes for the page's sensor into
 * the shared data store, advances Robolectric's clock, then stops the run. The stored current, its
 * tide note and any refusal message are read back from the data store and the error dialog
 * manager. Store writes land off the main thread, so results are polled with waitFor rather than
 * read at once. Two more tests check that a tiny ring finishes drawing and that recreating the
 * page keeps the settings receiver count the same.
 */
package com.mivetec.windbotdisplay.Views;

import static com.mivetec.windbotdisplay.Views.FragmentHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.mivetec.common.model.Annotation;
import com.mivetec.common.model.AnnotationType;
import com.mivetec.common.model.Measurement;
import com.mivetec.common.model.Unit;
import com.mivetec.windbotdisplay.Helper.ErrorDialogManager;
import com.mivetec.windbotdisplay.Helper.UnitConversion;
import com.mivetec.windbotdisplay.R;
import com.mivetec.windbotdisplay.api.DataStore;
import com.mivetec.windbotdisplay.host.LocalReceivers;
import com.mivetec.windbotdisplay.settings.Settings;

import net.sf.marineapi.nmea.util.Position;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.List;

/** The page's own clock (System.currentTimeMillis) follows Robolectric's clock, so 40 s pass at once. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.mivetec.windbotdisplay.Views.WaterCurrentFragment")
public class WaterCurrentFragmentTest
{
    /**
     * At latitude 50 a degree of longitude spans 6371000 × cos 50° × π/180 ≈ 71,470 m, so the 100
     * m offset below comes to about 0.0014 degrees.
     */
    private static final double LAT = 50.0;
    /** 100 m east of longitude -1 at latitude 50, on the page's 6371 km sphere. */
    private static final double LON_100M_EAST = -1.0 + Math.toDegrees(100.0 / (6371000 * Math.cos(Math.toRadians(LAT))));

    private View page;
    private int sensor;
    private WaterCurrentFragment fragment;
    private FragmentActivity activity;

    @Before
    public void openPage()
    {
        fragment = new WaterCurrentFragment();
        activity = FragmentHost.host(fragment);
        page = fragment.getView();
        sensor = Settings.getInstance().getWctSettings().getState();
    }

    private void tap(int id)
    {
        page.findViewById(id).performClick();
    }

    private void startAndWaitForFirstTick() throws InterruptedException
    {
        tap(R.id.label_text);
        AutoResizeTextView timer = (AutoResizeTextView) page.findViewById(R.id.timer_text);
        // The readout pads the time with spaces. Seeing the first tick means the run has begun
        // before any position is fed.
        waitFor("first clock tick", () -> " 00:00 ".equals(timer.getText().toString()));
    }

    /** Two fixes 100 m apart, 50 s apart: 2 m/s towards the east. */
    private void feedPositions()
    {
        // The earlier fix lies 50 s back, before the timer started, so the expected speed uses the
        // fixes' own span: 100 m / 50 s = 2 m/s.
        long now = System.currentTimeMillis();
        DataStore.getInstance().addPosition(sensor, new Position(LAT, -1.0), now - 50000, true);
        DataStore.getInstance().addPosition(sensor, new Position(LAT, LON_100M_EAST), now, true);
    }

    private List<Measurement> stored()
    {
        return DataStore.getInstance().getWaterCurrentsBetween(sensor, 0, Long.MAX_VALUE);
    }

    private Annotation tideNote()
    {
        List<Annotation> notes = DataStore.getInstance().getAnnotations(false);
        for (Annotation a : notes)
            if (a.getType() == AnnotationType.TIDE_MEASUREMENT)
                return a;
        return null;
    }

    @Test
    public void positionsOverATimedMeasurementGiveTheStoredBearingAndSpeed() throws Exception
    {
        startAndWaitForFirstTick();
        feedPositions();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertEquals("100 m is past the 10 m minimum", View.INVISIBLE, page.findViewById(R.id.distance_valid_text).getVisibility());
        String moved = ((AutoResizeTextView) page.findViewById(R.id.moved_text)).getText().toString();
        // The distance is shown to one decimal and may round just under 100 m, so both texts are
        // accepted.
        assertTrue(moved, moved.matches("(99.9|100.0) m"));
        tap(R.id.timer_text);
        // Tapping the timer readout ends the run. The current and its note are written in the
        // background, so the test polls until both exist.
        waitFor("measurement and tide note stored", () -> !stored().isEmpty() && tideNote() != null);

        Measurement m = stored().get(0);
        double knotsPerMs = 3600.0 / 1852.0;
        assertEquals(90.0, m.getBearing(), 0.01);
        // 2 m/s × 3600 / 1852 ≈ 3.888 kn, the unit the store keeps speeds in.
        assertEquals(2.0 * knotsPerMs, m.getSpeed(), 0.001);
        // Speed error over the 40 s measured: (6 + 100) / 40 - 2 = 0.65 m/s.
        assertEquals(0.65 * knotsPerMs, m.getSpeedError(), 0.001);
        String note = tideNote().getText();
        // The note rounds to one decimal: 3.888 kn gives 3.9, and 0.65 × 1.944 ≈ 1.264 kn gives
        // 1.3.
        assertTrue(note, note.contains("at 3.9 \u00b11.3 " + UnitConversion.unitSymbol(Unit.KN)));
    }

    @Test
    public void tooShortMeasurementsAreRefused() throws Exception
    {
        // The settings drawer raises the minimum time to 120 s; the page reloads it on the broadcast.
        Settings.getInstance().getWctSettings().setIntervalIndex(6);
        startAndWaitForFirstTick();
        feedPositions();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        tap(R.id.label_text);
        assertEquals("Measurement length too small.\nMeasured: 40sec\nMinimum: 120sec", ErrorDialogManager.getInstance().errorMessage);

        // Long enough, but stopped before any position fix arrived.
        startAndWaitForFirstTick();
        // 130 s clears the raised 120 s minimum, so this refusal has to come from the distance
        // check, since the fixes fed earlier predate this run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(130));
        tap(R.id.label_text);
        assertTrue(ErrorDialogManager.getInstance().errorMessage.startsWith("Distance too small"));
        assertEquals(getString(R.string.start), ((AutoResizeTextView) page.findViewById(R.id.label_text)).getText().toString());

        // Running pending main-looper work first means a late store write would show up before the
        // emptiness checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(stored().isEmpty());
        assertEquals(null, tideNote());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aRingTooSmallForItsLabelsStillDraws() throws Exception
    {
        WCTView ring = (WCTView) page.findViewById(R.id.WCT_Display);
        ring.setMeasurement(new Measurement(90.0, 10.0, 1.0, 0.2, 0, 40000));
        ring.measure(View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        ring.layout(0, 0, 60, 60);
        // Drawing runs on its own thread, so a loop that never ends fails the test after ten
        // seconds instead of hanging it. As a daemon, a stuck thread cannot keep the JVM from
        // exiting.
        Thread drawing = new Thread(() -> ring.draw(new Canvas(Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888))));
        drawing.setDaemon(true);
        drawing.start();
        drawing.join(10000);
        assertFalse("drawing never ends", drawing.isAlive());
    }

    @Test
    public void aRecreatedPageKeepsOneSettingsReceiver() throws Exception
    {
        int registered = LocalReceivers.count("WCT_settings_changed");
        // Detaching and reattaching destroys and rebuilds the page's view while the fragment
        // object stays the same. The receiver count must return to its earlier value, not grow by
        // one.
        activity.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        assertEquals(registered, LocalReceivers.count("WCT_settings_changed"));
    }

    private String getString(int id)
    {
        return page.getResources().getString(id);
    }
}
