package com.mivetec.windbotdisplay.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.mivetec.common.model.Unit;
import com.mivetec.windbotdisplay.enums.DataField;

import net.sf.marineapi.nmea.util.Position;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartLineTest {

    // The boat is device 0, which is also the true wind source the numerical settings name.
    private static final int BOAT = 0, PIN = 1, COMMITTEE = 2;
    private final DataStore store = DataStore.getInstance();
    private final List<Integer> consumers = new ArrayList<>();
    private long now;

    @Before
    public void setUp() throws Exception {
        StoreTesting.start();
        now = System.currentTimeMillis();
        // Pin and committee boat as the map places them, 111 m apart north-south.
        store.addPosition(PIN, new Position(50.0, 0.0), now - 1000, true);
        store.addPosition(COMMITTEE, new Position(49.999, 0.02), now - 1000, true);
        StoreTesting.writeBatch(() -> store.getPositionBefore(COMMITTEE, now) != null);
    }

    @After
    public void tearDown() {
        for (int id : consumers)
            store.removeConsumer(id);
    }

    @Test
    public void distanceAndTimeToTheLine() {
        // The committee boat is fixed where it was placed; the pin follows its device.
        store.insertStartLine(now - 1000, now + 43200000, PIN, now - 1000, false, COMMITTEE, now - 1000, true);
        StoreTesting.idle();
        StoreTesting.Recorder distance = new StoreTesting.Recorder();
        StoreTesting.Recorder time = new StoreTesting.Recorder();
        consumers.add(store.addConsumer(BOAT, DataField.DISTANCE_TO_LINE, false, 0, distance));
        consumers.add(store.addConsumer(BOAT, DataField.TIME_TO_LINE, false, 0, time));

        // Wind from the north puts the line east-west; the boat sails north at 5 kn, 1112 m
        // south of the pin's latitude and 1001 m south of the committee boat's.
        store.addValue(BOAT, DataField.TWD, Unit.TRUE, 0.0, now, false, true);
        store.addValue(BOAT, DataField.COG, Unit.TRUE, 0.0, now, false, true);
        store.addValue(BOAT, DataField.SOG, Unit.KN, 5.0, now, false, true);
        store.addPosition(BOAT, new Position(49.99, 0.01), now, true);

        // Distance to the pin-committee segment, whose ends lie 0.01 west and east of the boat.
        assertEquals(1053.2, distance.last(), 1.0);
        // The committee boat's side is nearer: 1000.75 m at 5 kn (2.572 m/s).
        assertEquals(389.1, time.last(), 0.5);

        // The pin moves east with its device: the committee boat is now the nearest point.
        store.addPosition(PIN, new Position(49.999, 0.04), now + 1000, true);
        store.addPosition(BOAT, new Position(49.99, 0.01), now + 1000, true);
        assertEquals(1229.8, distance.last(), 1.0);

        // A new line fixes the pin where it was placed: its device moving no longer moves it.
        store.insertStartLine(now, now + 43200000, PIN, now - 1000, true, COMMITTEE, now - 1000, true);
        StoreTesting.idle();
        store.addPosition(PIN, new Position(49.995, 0.0), now + 2000, true);
        store.addPosition(BOAT, new Position(49.99, 0.01), now + 2000, true);
        assertEquals(1053.2, distance.last(), 1.0);
        assertEquals(389.1, time.last(), 0.5);
    }

    @Test
    public void aLineThatHasEndedIsNotUsed() {
        store.insertStartLine(now - 1000, now + 30000, PIN, now - 1000, false, COMMITTEE, now - 1000, false);
        StoreTesting.idle();
        assertNull(store.getLatestStartLine());
    }
}
