/*
 * Tests the true wind calculation of a registered device. Consumers of TWD and TWS are added, the
 * device's calculator is started, and complete sets of apparent readings sharing one timestamp are
 * fed in through apparent(). The test checks the pushed and stored results, that readings at
 * different times are not paired, and that a stopped calculator produces nothing.
 */
package com.mivetec.windbotdisplay.api;

import static org.junit.Assert.assertEquals;

import com.mivetec.common.model.Unit;
import com.mivetec.windbotdisplay.Helper.Device;
import com.mivetec.windbotdisplay.enums.ConnectionType;
import com.mivetec.windbotdisplay.enums.DataField;
import com.mivetec.windbotdisplay.enums.DeviceType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrueWindCalculatorTest {

    private final DataStore store = DataStore.getInstance();

    /**
     * All five values share timestamp t, which is what lets the calculator pair them.
     */
    private void apparent(int id, long t, double hdg, double awd, double aws, double cog, double sog) {
        store.addValue(id, DataField.HDG, Unit.MAG, hdg, t, false, true);
        store.addValue(id, DataField.AWD, Unit.TRUE, awd, t, false, true);
        store.addValue(id, DataField.AWS, Unit.KN, aws, t, false, true);
        store.addValue(id, DataField.COG, Unit.TRUE, cog, t, false, true);
        store.addValue(id, DataField.SOG, Unit.KN, sog, t, false, true);
    }

    @Test
    public void trueWindFromOneSetOfApparentValues() throws Exception {
        StoreTesting.start();
        Device sensor = new Device("Wind", "00:11:22:33:44:55", ConnectionType.BLUETOOTH, DeviceType.OTHER);
        sensor.register();
        int id = sensor.getId();
        StoreTesting.Recorder twd = new StoreTesting.Recorder();
        StoreTesting.Recorder tws = new StoreTesting.Recorder();
        store.addConsumer(id, DataField.TWD, false, 0, twd);
        store.addConsumer(id, DataField.TWS, false, 0, tws);
        sensor.startTwdCalculator();

        // Heading 0 with no known position (declination 0), wind 45 off the bow at 10 kn,
        // sailing north at 5 kn: the true wind is 7.37 kn from 73.7.
        long t = System.currentTimeMillis();
        // The apparent wind, from 45 at 10 kn, moves at (-7.071 E, -7.071 N). Adding the boat's
        // (0, 5 N) gives (-7.071, -2.071). That is √54.29 = 7.368 kn, coming from atan2(7.071,
        // 2.071) = 73.67.
        apparent(id, t, 0, 45, 10, 0, 5);
        assertEquals(73.67, twd.last(), 0.01);
        assertEquals(7.368, tws.last(), 0.001);
        // The computed values are also stored; this waits until the TWS row at t is written.
        StoreTesting.writeBatch(() -> store.getDataSeries(id, DataField.TWS, t, t).size() == 1);
        assertEquals(73.67, store.getDataSeries(id, DataField.TWD, t, t).get(0).getY(), 0.01);

        // Samples are paired only at one time; a stopped calculator computes nothing.
        store.addValue(id, DataField.HDG, Unit.MAG, 90.0, t + 1000, false, true);
        // The lone HDG at t + 1000 has no partners and yields nothing. At t + 2000, SOG 0 makes
        // the true wind equal the apparent 10 kn.
        apparent(id, t + 2000, 0, 45, 10, 0, 0);
        sensor.stopTwdCalculator();
        apparent(id, t + 3000, 0, 45, 10, 0, 5);
        // Two results, from t and t + 2000; nothing comes after the stop.
        assertEquals(2, tws.items.size());
        assertEquals(10.0, tws.last(), 1e-9);
    }
}
