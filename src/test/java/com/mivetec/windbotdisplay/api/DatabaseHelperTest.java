/*
 * Tests the database upgrade path. Before the store starts, upgradeFrom writes a database file in
 * an older layout at a given schema version and seeds it with a device, two SOG samples, a note
 * and a water current. startSource then opens that file and upgrades it. The tests check which
 * data survives, which tables are rebuilt empty, and the resulting version, indexes and tables.
 */
package com.mivetec.windbotdisplay.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.mivetec.windbotdisplay.Helper.Device;
import com.mivetec.windbotdisplay.enums.ConnectionType;
import com.mivetec.windbotdisplay.enums.DataField;
import com.mivetec.windbotdisplay.enums.DeviceType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    private final DataStore store = DataStore.getInstance();
    private final long now = System.currentTimeMillis();

    /** Leaves a database as an older install had it, with a few rows, then starts the store. */
    private File upgradeFrom(int version, String... tables) {
        // This is the file the store opens, so writing it first makes startSource find an existing
        // database at the older version.
        File file = RuntimeEnvironment.getApplication().getDatabasePath("WindBotDisplay.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (String table : tables)
            db.execSQL("create table " + table + "_table (id int, timestamp long, data double, PRIMARY KEY (id, timestamp))");
        db.execSQL("create table position_table (id int, timestamp long, latitude double, longitude double)");
        db.execSQL("create table device_id_table (device_id int, serial_number text, mac_address text, in_my_devices boolean, PRIMARY KEY (serial_number), UNIQUE (device_id))");
        db.execSQL("create table annotations (id int, timestamp long, data text)");
        db.execSQL("create table water_current (id int, initial_timestamp long, final_timestamp long, bearing double,"
                + " speed double, bearing_error double, speed_error double, convention int)");
        db.execSQL("insert into device_id_table values (0, 'SN-1', null, 1)");
        // One sample is a minute old and one four hours old; the four-hour sample is the one the
        // three-hour cull on start removes.
        db.execSQL("insert into sog_table values (0, ?, 6.5), (0, ?, 7.5)", new Object[]{now - 60000, now - 4 * 3600000L});
        db.execSQL("insert into annotations values (0, ?, 'old note')", new Object[]{now - 60000});
        // Only id and final_timestamp are set; every other column is left null.
        db.execSQL("insert into water_current (id, final_timestamp) values (0, ?)", new Object[]{now - 60000});
        // This stored schema version is what the upgrade starts from when startSource opens the
        // file.
        db.setVersion(version);
        db.close();
        store.startSource(RuntimeEnvironment.getApplication());
        return file;
    }

    @Test
    public void upgradeFromVersion1KeepsSamplesAndDevicesAndRebuildsTheRest() {
        File file = upgradeFrom(1, "sog", "cog", "heading", "twd", "tws");

        // Samples within three hours stay (older ones are culled on start), and so do device ids.
        assertEquals(6.5, store.getDataSeries(0, DataField.SOG, 0, now).get(0).getY(), 1e-9);
        // Only the minute-old 6.5 kn sample is left.
        assertEquals(1, store.getDataSeries(0, DataField.SOG, 0, now).size());
        Device known = new Device("Known", "SN-1", ConnectionType.API, DeviceType.OTHER, false);
        known.register();
        // SN-1 keeps id 0 from the carried-over device table.
        assertEquals(0, known.getId());
        // Water currents and notes go with their rebuilt tables; the start line table is new.
        assertTrue(store.getWaterCurrentsBetween(0, 0, now).isEmpty());
        assertTrue(store.getAnnotations(false).isEmpty());
        assertNull(store.getLatestStartLine());

        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // After the upgrade the file is at version 5, has eight indexes whose names end in _index,
        // and gains the awd and aws tables that the version 1 file lacked.
        assertEquals(5, db.getVersion());
        assertEquals(8, DatabaseUtils.longForQuery(db, "select count(*) from sqlite_master where type = 'index' and name like '%_index'", null));
        assertEquals(2, DatabaseUtils.longForQuery(db, "select count(*) from sqlite_master where name in ('awd_table', 'aws_table')", null));
        db.close();
    }

    @Test
    public void upgradeFromVersion4KeepsWaterCurrentsAndRebuildsNotes() {
        upgradeFrom(4, "sog", "cog", "heading", "twd", "tws", "awd", "aws");
        // From version 4 the water current row survives, while the notes table is still rebuilt
        // empty.
        assertEquals(1, store.getWaterCurrentsBetween(0, 0, now).size());
        assertTrue(store.getAnnotations(false).isEmpty());
    }
}
