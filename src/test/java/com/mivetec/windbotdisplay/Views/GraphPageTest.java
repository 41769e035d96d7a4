/*
 * Exercises GraphFragment hosted by FragmentHost. Readings are pushed into DataStore through its
 * non-public addValue, on a separate thread as the data feed does. Stored history is fed and then
 * waited for in the store. Live readings are fed repeatedly until they show in both graphs,
 * because a graph drops readings while redrawing. With these settings the upper graph plots TWD
 * and the lower TWS. closeGraphs removes the fragment after each test so its drawing threads stop.
 */
package com.mivetec.windbotdisplay.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.ThreadedLineGraphSeries;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.Series;
import com.mivetec.common.model.Unit;
import com.mivetec.windbotdisplay.Helper.Device;
import com.mivetec.windbotdisplay.Helper.ErrorDialogManager;
import com.mivetec.windbotdisplay.Helper.GraphConstant;
import com.mivetec.windbotdisplay.R;
import com.mivetec.windbotdisplay.api.DataStore;
import com.mivetec.windbotdisplay.api.StoreTesting;
import com.mivetec.windbotdisplay.enums.ConstantType;
import com.mivetec.windbotdisplay.enums.DataField;
import com.mivetec.windbotdisplay.host.LocalReceivers;
import com.mivetec.windbotdisplay.settings.DeviceSettings;
import com.mivetec.windbotdisplay.settings.GraphSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class GraphPageTest {
    /**
     * There is one fragment per test instance, and closeGraphs removes it.
     */
    private final GraphFragment fragment = new GraphFragment();
    /**
     * This is null until showGraphs runs, and is set back to null when a test closes the page
     * itself, so closeGraphs skips a second removal.
     */
    private FragmentActivity activity;

    private void showGraphs() {
        activity = FragmentHost.host(fragment);
    }

    @After
    public void closeGraphs() {
        // Pausing and destroying the page stops the graphs' drawing threads.
        if (activity != null)
            activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
    }

    /** Puts readings in through DataStore.addValue off the main thread, as the data feed does. */
    private static void feed(boolean live, long time, double tws, double twd) {
        // The work runs on its own thread and is joined, so it comes from off the main thread yet
        // is finished when feed returns.
        Thread feeder = new Thread(() -> {
            try {
                // Readings go to the first device in sorted order, one of those FragmentHost
                // registered.
                int device = DeviceSettings.getInstance().getSortedDevices().get(0).getId();
                // addValue is not public, so it is found by its exact parameter types and made
                // accessible.
                Method addValue = DataStore.class.getDeclaredMethod("addValue", int.class, DataField.class, Unit.class, Double.class, long.class, boolean.class, boolean.class);
                addValue.setAccessible(true);
                // TWS is given in Unit.KN and TWD in Unit.TRUE, both at the same time stamp.
                addValue.invoke(DataStore.getInstance(), device, DataField.TWS, Unit.KN, tws, time, false, live);
                addValue.invoke(DataStore.getInstance(), device, DataField.TWD, Unit.TRUE, twd, time, false, live);
            } catch (Exception e) {
                // The wrapped exception ends only the feeder thread; join still returns normally
                // in the calling test.
                throw new RuntimeException(e);
            }
        });
        feeder.start();
        try {
            feeder.join();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Stores readings every stepMs over the last spanMs, and waits until the store has written them. */
    private static List<Long> storeHistory(long spanMs, long stepMs) throws InterruptedException {
        long now = System.currentTimeMillis();
        List<Long> times = new ArrayList<>();
        // With five minutes and 5 s steps this stores 60 readings, from now minus 300000 up to but
        // not including now.
        for (long t = now - spanMs; t < now; t += stepMs) {
            feed(false, t, 12.0, 20.0);
            times.add(t);
        }
        // After the batch writer is woken, the wait below polls until every fed time can be read
        // back from the store.
        StoreTesting.wakeBatchWriter();
        int device = DeviceSettings.getInstance().getSortedDevices().get(0).getId();
        // The wait ends when the TWD series over the fed span has exactly as many entries as times
        // were fed.
        FragmentHost.waitFor("stored history", () -> DataStore.getInstance().getDataSeries(device, DataField.TWD, now - spanMs, now).size() == times.size());
        return times;
    }

    /**
     * Feeds a live reading every 200 ms until one shows in both graphs: a graph drops readings
     * while it redraws, and its first reading starts a redraw from the store.
     */
    private long plotLive() throws InterruptedException {
        // One-element arrays let the lambda change these values.
        long[] live = {0};
        int[] tries = {0};
        FragmentHost.waitFor("a live reading in both graphs", () -> {
            // The wait ends once the most recently fed live time has a value among both graphs'
            // visible points.
            if (live[0] != 0 && !Double.isNaN(valueAt(visiblePoints(graph(R.id.upper_graph)), live[0]))
                    && !Double.isNaN(valueAt(visiblePoints(graph(R.id.lower_graph)), live[0])))
                return true;
            // A reading is fed on the first poll and then on every tenth. Each gets a new time
            // stamp that replaces the one looked for, so a dropped reading is simply superseded.
            if (tries[0]++ % 10 == 0) {
                live[0] = System.currentTimeMillis();
                feed(true, live[0], 14.0, 30.0);
            }
            return false;
        });
        return live[0];
    }

    private GraphView graph(int slot) {
        // Each slot holds a graph layout, and the GraphView is looked up inside it.
        return fragment.getView().findViewById(slot).findViewById(R.id.graphView_graph);
    }

    /** The points of the graph's main (first) series inside its visible x range. */
    private static List<DataPointInterface> visiblePoints(GraphView graph) {
        double minX = graph.getViewport().getMinX(false);
        double maxX = graph.getViewport().getMaxX(false);
        List<DataPointInterface> points = new ArrayList<>();
        Series<?> main = graph.getSeries().get(0);
        // The x check below keeps only points inside the visible range, whatever the iterator
        // yields.
        Iterator<? extends DataPointInterface> it = main.getValues(minX, maxX);
        while (it.hasNext()) {
            DataPointInterface p = it.next();
            if (p.getX() >= minX && p.getX() <= maxX)
                points.add(p);
        }
        return points;
    }

    private static double valueAt(List<DataPointInterface> points, long time) {
        // Points are matched on x cast to long, the millisecond time; NaN means that time is not
        // plotted.
        for (DataPointInterface p : points)
            if ((long) p.getX() == time) return p.getY();
        return Double.NaN;
    }

    @Test
    public void storedAndLiveReadingsArePlottedInTheVisibleWindow() throws Exception {
        showGraphs();
        List<Long> stored = storeHistory(5 * 60000L, 5000L);
        long live = plotLive();

        for (int slot : new int[]{R.id.upper_graph, R.id.lower_graph}) {
            List<DataPointInterface> points = visiblePoints(graph(slot));
            // The stored readings were TWD 20, shown in the upper graph, and TWS 12, shown in the
            // lower.
            double storedValue = slot == R.id.upper_graph ? 20.0 : 12.0;
            for (long t : stored)
                assertEquals("stored reading at " + t, storedValue, valueAt(points, t), 1e-6);
            double liveValue = valueAt(points, live);
            // The fed live values, TWD 30 and TWS 14, lie within these bounds: above the stored
            // value and at most 10 more.
            assertTrue("live reading " + liveValue, liveValue > storedValue && liveValue <= storedValue + 10);
            // The window's right edge must be within 1 ms of the live time.
            assertEquals("the window ends at the newest reading", live, graph(slot).getViewport().getMaxX(false), 1);
        }
    }

    @Test
    public void maxAlarmFiresOnlyPastItsLimit() throws Exception {
        showGraphs();
        GraphSettings.getInstance().addValue(new GraphConstant(ConstantType.MAX_ALARM, 15f, 0f, true, true), "graph_bottom");
        shadowOf(Looper.getMainLooper()).idle();

        // 10 kt is under the 15 limit, so after 200 ms and an idle no dialog may be showing.
        feed(true, System.currentTimeMillis(), 10.0, 20.0);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ErrorDialogManager.getInstance().dialogShowing);

        // Readings that arrive during the redraw the first one started are dropped, so keep feeding.
        FragmentHost.waitFor("the alarm dialog", () -> {
            // 20 kt is past the limit. A reading is fed on every poll because early ones can be
            // dropped.
            feed(true, System.currentTimeMillis(), 20.0, 20.0);
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing();
        });
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.error_message);
        // The message names the field, the limit and the unit.
        assertEquals("TWS above 15kt", message.getText().toString());
    }

    @Test
    public void aReplacedConstantLineStopsItsDrawingThread() throws Exception {
        showGraphs();
        storeHistory(5 * 60000L, 5000L);
        // A plain constant line at 13 is put on the bottom graph before any live reading.
        GraphSettings.getInstance().addValue(new GraphConstant(ConstantType.CONSTANT, 13f, 0f, false, false), "graph_bottom");
        // The redraw the first live reading starts lays the constant line anew.
        plotLive();
        // This counts live threads named mConstantSeries; exactly one means the redraw's new line
        // did not leave the earlier line's thread running.
        FragmentHost.waitFor("one constant line thread", () -> {
            int running = 0;
            for (Thread t : Thread.getAllStackTraces().keySet())
                if ("mConstantSeries".equals(t.getName()) && t.isAlive()) running++;
            return running == 1;
        });
    }

    @Test
    public void aManualRangeSetBeforeAnyReadingTakesLiveReadingsWithoutFailing() throws Exception {
        showGraphs();
        // A manual range of 0 to 10 is set on the bottom graph before any reading; the live TWS of
        // 14 lies above it.
        GraphSettings.getInstance().setAutoScaleBounds("graph_bottom", 0, 10);
        plotLive();
        // The store logs a consumer that fails on a reading.
        for (ShadowLog.LogItem log : ShadowLog.getLogs())
            assertFalse(String.valueOf(log.throwable), "Error updating value".equals(log.msg));
    }

    @Test
    public void closingThePageStopsItsTimersAndReleasesItsListeners() throws Exception {
        // Receivers and threads are counted before the page exists, so only the page's own are
        // judged afterwards.
        int redrawReceivers = LocalReceivers.count("graph_full_redraw");
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        showGraphs();
        fragment.setUserVisibleHint(true);
        closeGraphs();
        // Cleared so that the @After method does not remove the fragment a second time.
        activity = null;

        assertEquals(redrawReceivers, LocalReceivers.count("graph_full_redraw"));
        assertFalse(StoreTesting.refreshes(fragment));
        // Every new thread named with the Timer- prefix that java.util.Timer uses by default must
        // end; threads that existed before are ignored.
        FragmentHost.waitFor("the page's timers stopped", () -> {
            for (Thread t : Thread.getAllStackTraces().keySet())
                if (t.getName().startsWith("Timer-") && !before.contains(t)) return false;
            return true;
        });
    }

    @Test
    public void aSeriesCanBeSerialized() throws Exception {
        ThreadedLineGraphSeries<com.jjoe64.graphview.series.DataPoint> series = new ThreadedLineGraphSeries<>("serialized");
        try {
            // The series is written to a throwaway stream; a NotSerializableException or any other
            // failure fails the test.
            new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(series);
        } finally {
            // Stopped in finally, so the series' drawing thread does not outlive the test even
            // when writing fails.
            series.stopDrawingThread();
        }
    }

    @Test
    public void noDeviceInTheSessionLeavesTheScreenOpen() {
        // Every device is taken out of the current session before the page is shown.
        for (Device device : DeviceSettings.getInstance().getDevices())
            device.setInCurrentSession(false);
        try {
            showGraphs();
            assertFalse(activity.isFinishing());
        } finally {
            // Loading the settings replaced the device list with a copy.
            for (Device device : DeviceSettings.getInstance().getDevices())
                device.setInCurrentSession(true);
        }
    }

    @Test
    public void panOnOneGraphMovesTheOther() throws Exception {
        showGraphs();
        // 25 minutes of readings every 10 s gives 150 points, leaving history to the left of the
        // window to pan into.
        storeHistory(25 * 60000L, 10000L);
        plotLive();
        GraphView top = graph(R.id.upper_graph);
        GraphView bottom = graph(R.id.lower_graph);
        double minBefore = top.getViewport().getMinX(false);
        // span is the visible width in ms; the pan must move the left edge back by more than a
        // tenth of it.
        double span = top.getViewport().getMaxX(false) - minBefore;

        long down = SystemClock.uptimeMillis();
        // The touch starts at the vertical middle of the plot, 10 px in from its left edge.
        float y = top.getGraphContentTop() + top.getGraphContentHeight() / 2f;
        float x = top.getGraphContentLeft() + 10;
        top.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves of 15 px, 10 ms apart, drag 150 px to the right before the finger lifts.
        for (int i = 1; i <= 10; i++)
            top.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, x + i * 15, y, 0));
        top.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, x + 150, y, 0));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue("dragging right shows earlier times", top.getViewport().getMinX(false) < minBefore - span / 10);
        // Both edges must match with zero tolerance.
        assertEquals(top.getViewport().getMinX(false), bottom.getViewport().getMinX(false), 0);
        assertEquals(top.getViewport().getMaxX(false), bottom.getViewport().getMaxX(false), 0);
    }

    @Test
    public void longPressOnTheTimeStripAsksForANoteAtThatTime() throws Exception {
        showGraphs();
        storeHistory(5 * 60000L, 5000L);
        plotLive();
        long[] asked = {0};
        // Records the time extra of any note_requested broadcast; 0 means none came.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                asked[0] = intent.getLongExtra("time", 0);
            }
        }, new IntentFilter("note_requested"));

        GraphView top = graph(R.id.upper_graph);
        XAxisLabelView strip = fragment.getView().findViewById(R.id.xAxis_labels_area);
        double minX = top.getViewport().getMinX(false);
        double maxX = top.getViewport().getMaxX(false);
        // A quarter of the way along the plot, in the strip's own pixels.
        int[] graphAt = new int[2];
        int[] stripAt = new int[2];
        // Both locations are window coordinates, so their difference turns graph pixels into strip
        // pixels.
        top.getLocationInWindow(graphAt);
        strip.getLocationInWindow(stripAt);
        // x is the graph's offset in the strip, plus the plot's left edge, plus a quarter of the
        // plot's width.
        float x = graphAt[0] - stripAt[0] + top.getGraphContentLeft() + top.getGraphContentWidth() / 4f;

        // The strip finds where "NOW" begins when it is drawn.
        strip.draw(new Canvas(Bitmap.createBitmap(strip.getWidth(), strip.getHeight(), Bitmap.Config.ARGB_8888)));
        long down = SystemClock.uptimeMillis();
        // Only a down event is sent; idling 50 ms past the long-press timeout lets the long press
        // fire.
        strip.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, strip.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));

        // The requested time must lie a quarter of the way into the visible range, within one
        // hundredth of its width.
        assertEquals(minX + (maxX - minX) / 4, asked[0], (maxX - minX) / 100);
    }
}
