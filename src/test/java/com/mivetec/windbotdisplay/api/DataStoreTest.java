/*
 * Tests the DataStore singleton under Robolectric. Readings are added, flushed by the background
 * batch writer and read back as series. Live values and clock ticks are pushed to consumers, and
 * notes, water currents and device ids pass through the database. Series reads only see values
 * after StoreTesting.writeBatch has woken the writer and polled until the rows appear. Each
 * consumer is a Recorder that keeps what it is handed, for the assertions.
 */
package com.mivetec.windbotdisplay.api;

import static com.mivetec.windbotdisplay.api.StoreTesting.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.jjoe64.graphview.series.DataPoint;
import com.mivetec.common.model.Annotation;
import com.mivetec.common.model.AnnotationType;
import com.mivetec.common.model.Measurement;
import com.mivetec.common.model.Unit;
import com.mivetec.windbotdisplay.Activities.MainActivity;
import com.mivetec.windbotdisplay.Helper.Device;
import com.mivetec.windbotdisplay.Helper.SampleWindow;
import com.mivetec.windbotdisplay.enums.ConnectionType;
import com.mivetec.windbotdisplay.enums.DataField;
import com.mivetec.windbotdisplay.enums.DeviceType;
import com.mivetec.windbotdisplay.enums.WctConvention;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {

    private final DataStore store = DataStore.getInstance();
    private Context context;

    @Before
    public void setUp() {
        context = StoreTesting.start();
    }

    @Test
    public void readingsWrittenInBatchesReadBackAsSeriesAndMinMedianMax() throws Exception {
        long now = System.currentTimeMillis();
        // A minute back, so the six readings spaced 10 s apart, from t0 to t0 + 50000, all fall
        // before now.
        long t0 = now - 60000;
        double[] knots = {8, 12, 10, 14, 9, 11};
        for (int i = 0; i < knots.length; i++)
            store.addValue(5, DataField.TWS, Unit.KN, knots[i], t0 + i * 10000, false, true);
        // Converted on write: 5 × 3600 / 1852 = 9.719 kn, the seventh value asserted below.
        store.addValue(5, DataField.TWS, Unit.MS, 5.0, now - 1000, false, true); // stored in knots
        store.addValue(5, DataField.TWS, Unit.KN, 99.0, t0, false, true); // same time: dropped

        // Polls for seven rows: the six knot values plus the converted one, without the duplicate
        // at t0.
        StoreTesting.writeBatch(() -> store.getDataSeries(5, DataField.TWS, t0, now).size() == 7);
        ArrayList<DataPoint> series = store.getDataSeries(5, DataField.TWS, t0, now);
        assertArrayEquals(new double[]{8, 12, 10, 14, 9, 11, 9.719},
                series.stream().mapToDouble(DataPoint::getY).toArray(), 0.001);
        // Strictly after: asking from t0 + 10000 skips the reading at that exact time and returns
        // the one at t0 + 20000.
        assertEquals(t0 + 20000, (long) store.getFirstValueAfter(5, DataField.TWS, t0 + 10000).getX());

        // As the numerical display's statistics do: min, median and max over the window.
        SampleWindow window = new SampleWindow(120000);
        window.setCircular(false);
        for (DataPoint p : series)
            window.addPoint(p);
        // The array is {median, min, max}. Sorted, the values are 8, 9, 9.719, 10, 11, 12, 14, so
        // the median is 10, the min 8 and the max 14.
        assertArrayEquals(new double[]{10, 8, 14}, window.getMedianRange(), 0.001);
    }

    @Test
    public void consumersGetTheLatestValueInTheirUnitAndTimeTicks() {
        long now = System.currentTimeMillis();
        StoreTesting.Recorder tws = new StoreTesting.Recorder();
        int id = store.addConsumer(6, DataField.TWS, false, 0, tws);
        store.addValue(6, DataField.TWS, Unit.MS, 5.0, now, false, true);
        store.addValue(6, DataField.TWS, Unit.KN, 3.0, now + 1, false, false); // not the latest
        store.addValue(7, DataField.TWS, Unit.KN, 4.0, now + 2, false, true); // other source
        store.removeConsumer(id);
        store.addValue(6, DataField.TWS, Unit.KN, 6.0, now + 3, false, true);
        // Only the first value arrives, converted to knots. The second is not flagged latest, the
        // third is from source 7 and the fourth comes after removal.
        assertEquals(1, tws.items.size());
        assertEquals(9.719, tws.last(), 0.001);

        // A display that stops listening as its value arrives leaves the next display its value.
        int[] once = new int[1];
        // A one-element array lets the anonymous listener read the id that is assigned only after
        // it is built.
        once[0] = store.addConsumer(6, DataField.TWS, false, 0, new StoreTesting.Recorder() {
            @Override
            public void onItemUpdate(com.mivetec.windbotdisplay.Helper.DataPoint item) {
                store.removeConsumer(once[0]);
            }
        });
        StoreTesting.Recorder next = new StoreTesting.Recorder();
        store.addConsumer(6, DataField.TWS, false, 0, next);
        store.addValue(6, DataField.TWS, Unit.KN, 7.0, now + 4, false, true);
        // The later consumer still gets 7.0, even though the one before it removed itself during
        // delivery.
        assertEquals(1, next.items.size());

        StoreTesting.Recorder clock = new StoreTesting.Recorder();
        store.addConsumer(clock);
        // With no device time set yet, this tick carries local time flagged not live.
        store.notifyTimeConsumers();
        store.setDateTime(6, new Date(now - 500));
        store.setDateTime(6, new Date(now - 900)); // older device time: dropped
        store.notifyTimeConsumers(); // device time flowing: the local tick waits
        // The first entry is the local tick and the second the device time now - 500 flagged live.
        // The older device time and the second notify add nothing.
        assertEquals(2, clock.times.size());
        assertTrue(clock.times.get(0)[0] >= now && clock.times.get(0)[1] == 0);
        assertArrayEquals(new long[]{now - 500, 1}, clock.times.get(1));
    }

    @Test
    public void noteAndWaterCurrentAreStoredListedAndDeleted() {
        MainActivity.appContext = context;
        int[] refreshed = {0};
        // Counts change notifications: after idle(), one added note gives one refresh.
        store.addListener(() -> refreshed[0]++);
        long now = System.currentTimeMillis();

        Annotation note = new Annotation(now - 5000, "Big shift", AnnotationType.POINT_OF_INTEREST);
        store.addAnnotation(note);
        idle();
        assertEquals(1, refreshed[0]);
        List<List<Annotation>> lists = new ArrayList<>();
        // Results reach the callback only when idle() runs the main looper, so each load adds one
        // list to lists.
        store.loadSamples(lists::add);
        idle();
        Annotation read = lists.get(0).get(0);
        assertEquals("Big shift", read.getData());
        assertEquals(AnnotationType.POINT_OF_INTEREST, read.getType());
        assertTrue(store.removeAnnotation(note));
        store.loadSamples(lists::add);
        idle();
        assertTrue(lists.get(1).isEmpty());

        // Bearing 90 "from" is kept as 270 "to"; speeds are kept in knots.
        store.addWaterCurrent(3, 90.0, Unit.TRUE, WctConvention.FROM, 5.0, 1.0, Unit.MS, 0.2, now - 60000, now);
        List<List<Measurement>> loaded = new ArrayList<>();
        store.loadAllWaterCurrents(loaded::add);
        idle();
        Measurement m = loaded.get(0).get(0);
        // Speeds are kept in knots: 1.0 m/s is 1.944 kn and 0.2 m/s is 0.389 kn. The bearing error
        // and both times stay unchanged.
        assertArrayEquals(new double[]{3, 270, 5, 1.944, 0.389, now - 60000, now},
                new double[]{m.getSourceId(), m.getBearing(), m.getBearingError(), m.getSpeed(),
                        m.getSpeedError(), m.getStartTime(), m.getEndTime()}, 0.001);
    }

    @Test
    public void devicesKeepTheirIds() {
        Device wind = new Device("Wind", "00:11:22:33:44:55", ConnectionType.BLUETOOTH, DeviceType.OTHER);
        Device remote = new Device("Remote", "SN-7", ConnectionType.API, DeviceType.OTHER, false);
        Device again = new Device("Renamed", "SN-7", ConnectionType.API, DeviceType.OTHER, false);
        wind.register();
        remote.register();
        again.register();
        // Ids follow the serial or address. A device registered with the second device's serial
        // SN-7 under a new name gets its id 1, not a new one.
        assertArrayEquals(new int[]{0, 1, 1}, new int[]{wind.getId(), remote.getId(), again.getId()});
    }
}
