/*
 * Stores and reads back sailing telemetry in a local SQLite database: wind, course, speed and
 * heading samples, boat positions, water-current estimates, annotations, start lines and a device
 * registry. Callers add samples and positions with queueMeasurement and queuePosition. A
 * background InsertThread, started by ensureStarted, drains both queues roughly every ten seconds
 * inside one transaction, converting each value to the per-field unit from unitFor before writing
 * it. Other writes and all reads run directly on the caller's thread. The shared database field
 * links these two paths, which is why getDataSeries commits and then reopens any transaction open
 * on it before reading.
 */
package com.mivetec.windbotdisplay.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mivetec.common.model.Annotation;
import com.mivetec.common.model.GeoPoint;
import com.mivetec.common.model.Measurement;
import com.mivetec.common.model.RaceTimes;
import com.mivetec.common.model.Unit;
import com.mivetec.windbotdisplay.Helper.Device;
import com.mivetec.windbotdisplay.Helper.Logger;
import com.mivetec.windbotdisplay.Helper.UnitConversion;
import com.mivetec.windbotdisplay.enums.DataField;
import com.mivetec.windbotdisplay.enums.WctConvention;
import net.sf.marineapi.nmea.util.Position;
import com.jjoe64.graphview.series.DataPoint;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Owns the schema through SQLiteOpenHelper: onCreate builds it for a fresh file and onUpgrade
 * steps older files up to VERSION. The value -999 is used as the "no device" id throughout: insert
 * and delete methods refuse it, and registerDevice returns it on failure.
 */
class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Shared connection used by the insert thread, the private insert helpers and getDataSeries.
     * It is set by ensureStarted or lazily by the helpers. The insert thread idles while it is
     * null.
     */
    private SQLiteDatabase database;
    /**
     * Created and started once by ensureStarted; the null check there keeps repeated calls from
     * starting a second thread.
     */
    private InsertThread insertThread;
    /**
     * Concurrent queue, so producer threads can add samples while the insert thread polls them
     * without extra locking.
     */
    private ConcurrentLinkedQueue<SampleRecord> measurementQueue = new ConcurrentLinkedQueue<>();
    /**
     * Position fixes waiting for the insert thread; drained in the same transaction as the
     * measurement queue.
     */
    private ConcurrentLinkedQueue<PacketEntry> positionQueue = new ConcurrentLinkedQueue<>();

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version, so each bump
     * needs a matching step in that switch.
     */
    private static int VERSION = 5;
    private static String DATABASE_NAME = "WindBotDisplay.db";

    /**
     * Nothing is opened here; SQLiteOpenHelper creates or upgrades the file on the first
     * get*Database call.
     */
    DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
    }

    /**
     * Call before queueing data, otherwise nothing drains the queues. The database is opened
     * before the thread starts, so the thread finds it set on its first pass instead of waiting in
     * its one-second retry loop.
     */
    void ensureStarted() {
        if(database == null){
            database = this.getWritableDatabase();
        }
        if(insertThread == null){
            insertThread = new InsertThread();
            insertThread.start();
        }
    }

    /**
     * Water-current bearings are stored in this convention; insertWaterCurrent flips any bearing
     * given in the other convention before writing it.
     */
    WctConvention getDefaultReference(){
        return WctConvention.TO;
    }

    /**
     * Canonical storage unit for each field. The insert helpers compare the incoming unit against
     * this and convert when they differ, so each table holds one unit (for example, TWS is always
     * knots). Fields not listed return null.
     */
    Unit unitFor(DataField type){
        Unit realValue;
        switch (type){
            case TWD:
                realValue =  Unit.TRUE;
                break;
            case TWS:
                realValue = Unit.KN;
                break;
            case AWS:
                realValue = Unit.KN;
                break;
            case AWD:
                realValue = Unit.TRUE;
                break;
            case COG:
                realValue =  Unit.TRUE;
                break;
            case SOG:
                realValue = Unit.KN;
                break;
            case HDG:
                realValue = Unit.MAG;
                break;
            case TIME:
                realValue = Unit.TIME_UTC;
                break;
            case WCT_SPEED:
                realValue = Unit.KN;
                break;
            case WCT_DIRECTION:
                realValue = Unit.TRUE;
                break;
            case DISTANCE_TO_LINE:
                realValue =  Unit.M;
                break;
            case TIME_TO_LINE:
                realValue = Unit.SECONDS;
                break;
            default:
                realValue = null;
        }
        return realValue;
    }

    /**
     * The composite primary keys mean a second sample for the same source and timestamp fails with
     * a constraint error. The insert methods treat that as a quiet false return, so duplicates are
     * dropped rather than overwritten. Each index repeats its table's key columns (id, timestamp),
     * which matches the id-and-time-range queries below.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Including event in the key lets one source store several different events at the same
        // timestamp; deleteAnnotation matches on all three key columns.
        sqLiteDatabase.execSQL("create table annotations" +
                "(" +
                "id int, " +
                "device_id int, " +
                "timestamp long, " +
                "data text, " +
                "event int, " +
                "type text," +
                "PRIMARY KEY (id, timestamp, event))");

        // Keyed by the end of the measurement window, which is also the column used for ordering,
        // range queries, deletion and culling.
        sqLiteDatabase.execSQL("create table water_current" +
                "(" +
                "id int, " +
                "initial_timestamp long, " +
                "final_timestamp long, " +
                "bearing double," +
                "speed double," +
                "bearing_error double, " +
                "speed_error double, " +
                "convention int," +
                "PRIMARY KEY (id, final_timestamp))");

        sqLiteDatabase.execSQL("create table sog_table" +
                "(" +
                "id int, " +
                "timestamp long, " +
                "data double," +
                "PRIMARY KEY (id, timestamp))");

        sqLiteDatabase.execSQL("CREATE INDEX sog_index ON sog_table(id,timestamp)");

        sqLiteDatabase.execSQL("create table cog_table" +
                "(" +
                "id int, " +
                "timestamp long, " +
                "data double," +
                "PRIMARY KEY (id, timestamp))");

        sqLiteDatabase.execSQL("CREATE INDEX cog_index ON cog_table(id,timestamp)");

        sqLiteDatabase.execSQL("create table heading_table" +
                "(" +
                "id int, " +
                "timestamp long, " +
                "data double," +
                "PRIMARY KEY (id, timestamp))");

        sqLiteDatabase.execSQL("CREATE INDEX heading_index ON heading_table(id,timestamp)");

        sqLiteDatabase.execSQL("create table twd_table" +
                "(" +
                "id int, " +
                "timestamp long, " +
                "data double," +
                "PRIMARY KEY (id, timestamp))");

        sqLiteDatabase.execSQL("CREATE INDEX twd_index ON twd_table(id,timestamp)");

        sqLiteDatabase.execSQL("create table tws_table" +
                "(" +
                "id int, " +
                "timestamp long, " +
                "data double," +
                "PRIMARY KEY (id, timestamp))");

        sqLiteDatabase.execSQL("CREATE INDEX tws_index ON tws_table(id,timestamp)");

        sqLiteDatabase.execSQL("create table awd_table" +
                "(" +
                "id int, " +
                "timestamp long, " +
                "data double," +
                "PRIMARY KEY (id, timestamp))");

        sqLiteDatabase.execSQL("CREATE INDEX awd_index ON awd_table(id,timestamp)");

        sqLiteDatabase.execSQL("create table aws_table" +
                "(" +
                "id int, " +
                "timestamp long, " +
                "data double," +
                "PRIMARY KEY (id, timestamp))");

        sqLiteDatabase.execSQL("CREATE INDEX aws_index ON aws_table(id,timestamp)");

//Location Streams
        sqLiteDatabase.execSQL("create table position_table" +
                "(" +
                "id int, " +
                "timestamp long, " +
                "latitude double,"+
                "longitude double," +
                "PRIMARY KEY (id, timestamp))");

        sqLiteDatabase.execSQL("CREATE INDEX position_index ON position_table(id,timestamp)");

        // serial_number is the primary key and device_id must be unique. registerDevice assigns
        // device_id from the current row count, so the id sequence stays unique only while rows
        // are never deleted.
        sqLiteDatabase.execSQL("create table device_id_table" +
                "(" +
                "device_id int, " +
                "serial_number text, " +
                "mac_address text, " +
                "in_my_devices boolean," +
                "PRIMARY KEY (serial_number)," +
                "UNIQUE (device_id))");

        // One row per start-line definition. getLatestStartLine reads back the row with the
        // greatest start_time.
        sqLiteDatabase.execSQL("create table start_line_table" +
                "(" +
                "start_time long, " +
                "end_time long, " +
                "pin_id int, " +
                "committee_boat_id int, " +
                "pin_timestamp long, " +
                "committee_boat_timestamp long, " +
                "pin_fixed_position boolean," +
                "committee_boat_fixed_position boolean," +
                "PRIMARY KEY (start_time, end_time, pin_id, committee_boat_id))");
    }

    /**
     * The cases deliberately have no break until case 4, so every step from the stored version
     * onward runs in order. A version-1 file runs steps 1, 2, 3 and 4; a version-3 file runs only
     * 3 and 4.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        Logger.logInfo("DataBase", "Updating database from " + oldVersion + " to " + newVersion);
        switch (oldVersion) {
            case 1:
                // "if not exists" lets this step run on files where these tables are already
                // present without raising an error.
                sqLiteDatabase.execSQL("create table if not exists awd_table" +
                        "(" +
                        "id int, " +
                        "timestamp long, " +
                        "data double," +
                        "PRIMARY KEY (id, timestamp))");

                sqLiteDatabase.execSQL("create table if not exists aws_table" +
                        "(" +
                        "id int, " +
                        "timestamp long, " +
                        "data double," +
                        "PRIMARY KEY (id, timestamp))");

                sqLiteDatabase.execSQL("create table if not exists start_line_table" +
                        "(" +
                        "start_time long, " +
                        "end_time long, " +
                        "pin_id int, " +
                        "committee_boat_id int, " +
                        "pin_timestamp long, " +
                        "committee_boat_timestamp long, " +
                        "pin_fixed_position boolean," +
                        "committee_boat_fixed_position boolean," +
                        "PRIMARY KEY (start_time, end_time, pin_id, committee_boat_id))");

            case 2:
                // Dropping and recreating discards every stored water-current row; this is how the
                // table moves to its current column set.
                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS 'water_current'");

                sqLiteDatabase.execSQL("create table water_current" +
                        "(" +
                        "id int, " +
                        "initial_timestamp long, " +
                        "final_timestamp long, " +
                        "bearing double," +
                        "speed double," +
                        "bearing_error double, " +
                        "speed_error double, " +
                        "convention int," +
                        "PRIMARY KEY (id, final_timestamp))");
            // The index statements also use "if not exists", so they do not fail on files that
            // already carry these indexes.
            case 3 :
                // Create indexes for each of these tables
                sqLiteDatabase.execSQL("CREATE INDEX if not exists sog_index ON sog_table(id,timestamp)");
                sqLiteDatabase.execSQL("CREATE INDEX if not exists cog_index ON cog_table(id,timestamp)");
                sqLiteDatabase.execSQL("CREATE INDEX if not exists heading_index ON heading_table(id,timestamp)");
                sqLiteDatabase.execSQL("CREATE INDEX if not exists twd_index ON twd_table(id,timestamp)");
                sqLiteDatabase.execSQL("CREATE INDEX if not exists tws_index ON tws_table(id,timestamp)");
                sqLiteDatabase.execSQL("CREATE INDEX if not exists awd_index ON awd_table(id,timestamp)");
                sqLiteDatabase.execSQL("CREATE INDEX if not exists aws_index ON aws_table(id,timestamp)");
                sqLiteDatabase.execSQL("CREATE INDEX if not exists position_index ON position_table(id,timestamp)");
            case 4:
                // Recreating the table discards existing annotations and gives the table its
                // three-column key that includes event.
                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS 'annotations'");
                sqLiteDatabase.execSQL("create table if not exists annotations" +
                        "(" +
                        "id int, " +
                        "device_id int, " +
                        "timestamp long, " +
                        "data text, " +
                        "event int, " +
                        "type text," +
                        "PRIMARY KEY (id, timestamp, event))");
                break;
            // Reached only when oldVersion is outside 1 to 4. This logs a severe error but does
            // not throw, so the schema is left unchanged.
            default:
                Logger.logSevere("DataBase", "Database Exception", new IllegalStateException("Database onUpgrade() with unknown oldVersion " + oldVersion));
        }
    }

    /**
     * Writes one start-line row immediately, on the caller's thread. Booleans go in as integers,
     * which getLatestStartLine turns back into booleans with a greater-than-zero test. A duplicate
     * key returns false without logging; other errors are logged and also return false.
     */
    boolean insertStartLine(long startTime, long endTime, int pinId, long pinTimestamp, boolean pinFixedPosition, int boatId, long boatTimestamp, boolean boatFixedPosition) {
        boolean success;
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("start_time", startTime);
        values.put("end_time", endTime);
        values.put("pin_id", pinId);
        values.put("committee_boat_id", boatId);
        values.put("pin_timestamp", pinTimestamp);
        values.put("committee_boat_timestamp", boatTimestamp);
        values.put("pin_fixed_position", pinFixedPosition);
        values.put("committee_boat_fixed_position", boatFixedPosition);

        try{
            db.insertOrThrow("start_line_table", null, values);
            success = true;
        }catch (SQLiteConstraintException e){
            success = false;
        }catch (Exception e){
            Logger.logFinest("DataBase", "Failed to insert into Start Line: ", e);
            success = false;
        }

        return success;
    }

    /**
     * Returns the start line with the latest start_time, but only if it ends at least a minute in
     * the future and both marks have a recent position fix. Otherwise it returns null.
     */
    RaceTimes getLatestStartLine(){
        // Threshold of now plus 60,000 ms; the end time is compared against this.
        long allowedLatency = System.currentTimeMillis()+ 60000;
        RaceTimes returnableValue;
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor res = db.rawQuery("select * from start_line_table ORDER BY start_time DESC " +
                "LIMIT 1", null);

        // An empty table gives a count of zero; that path closes the cursor and returns null.
        if(res.getCount() > 0){
            res.moveToFirst();
            long startTime = res.getLong(res.getColumnIndex("start_time"));
            long endTime = res.getLong(res.getColumnIndex("end_time"));
            long pinTime = res.getLong(res.getColumnIndex("pin_timestamp"));
            long boatTime = res.getLong(res.getColumnIndex("committee_boat_timestamp"));
            int pinId = res.getInt(res.getColumnIndex("pin_id"));
            int boatId = res.getInt(res.getColumnIndex("committee_boat_id"));

            boolean pinBool = res.getInt(res.getColumnIndex("pin_fixed_position")) > 0;
            boolean boatBool = res.getInt(res.getColumnIndex("committee_boat_fixed_position")) > 0;
            // The cursor is closed before getPositionBefore opens its own queries.
            res.close();

            // Example: if now is 1,000,000, the threshold is 1,060,000. An end_time of 1,050,000
            // is rejected, while 1,070,000 passes on to the position lookups.
            if(endTime < allowedLatency){
// Invalid start line
                Logger.logWarning("DataBase", "Latest start line measurement invalid");
                returnableValue = null;
            }else{
                // Each mark's position is the last fix at or before its recorded timestamp.
                // getPositionBefore also returns null if that fix is more than five minutes older
                // than the timestamp.
                GeoPoint pin = getPositionBefore(pinId, pinTime);
                GeoPoint boat = getPositionBefore(boatId, boatTime);

                if(pin == null){
                    Logger.logWarning("DataBase", "Pin position invalid for start line");
                    returnableValue = null;
                }else if(boat == null){
                    Logger.logWarning("DataBase", "Pin position invalid for start line");
                    returnableValue = null;
                }else{
                    returnableValue = new RaceTimes(startTime, endTime, pinId, boatId, pin, boat, pinBool, boatBool);
                }
            }

        }else{
            returnableValue = null;
            res.close();
            Logger.logFinest("DataBase", "No start line measurements to retrieve");
        }
        return returnableValue;
    }

    /**
     * Only enqueues the sample; nothing is written until the insert thread's next pass. The
     * unbounded queue's add returns true, so true here does not mean the row was stored.
     */
    boolean queueMeasurement(int sourceId, double value, Unit unit, long timestamp, DataField dataField) {
        return measurementQueue.add(new SampleRecord(sourceId, value, unit, timestamp, dataField));
    }

    /**
     * First of seven insert helpers that all follow the same steps. Each is called only from
     * InsertThread, inside its open transaction. A -999 id is refused, a differing unit is
     * converted to unitFor's unit, and a duplicate key returns false quietly.
     */
    private boolean insertTrueWind(int id, Double val, Unit unit, long timestamp){
        boolean success;

        if(id==-999){
            success = false;
        }else{
            // This compares enum references, so conversion runs only when the caller's unit
            // differs from the canonical one.
            if(unit != unitFor(DataField.TWD)){
// Need to convert value
                Double converted = UnitConversion.convertUnits(unit, unitFor(DataField.TWD), val);
                // UnitConversion's -999.9 result is treated as a failed conversion, and the sample
                // is dropped without writing.
                if(converted == -999.9){
                    return false;
                }else{
                    val = converted;
                }
            }

            // Opens the shared connection lazily if this helper runs before ensureStarted has set
            // it.
            if(database == null)
                database = this.getWritableDatabase();

            ContentValues values = new ContentValues();

            values.put("id", id);
            values.put("timestamp", timestamp);
            values.put("data", val);

            try{
                database.insertOrThrow("twd_table", null, values);
                success = true;
            }catch (SQLiteConstraintException e){
                success = false;
            }catch (Exception e){
                Logger.logFinest("DataBase", "Failed to insert into TWD: ", e);
                success = false;
            }
        }
        return success;
    }

    /**
     * Same steps as insertTrueWind, writing converted knots into tws_table.
     */
    private boolean insertTrueWindSpeed(int id, Double val, Unit unit, long timestamp){
        boolean success;

        if(id==-999){
            success = false;
        }else{
            if(unit != unitFor(DataField.TWS)){
// Need to convert value
                Double converted = UnitConversion.convertUnits(unit, unitFor(DataField.TWS), val);
                if(converted == -999.9){
                    return false;
                }else{
                    val = converted;
                }
            }

            if(database == null)
                database = this.getWritableDatabase();

            ContentValues values = new ContentValues();

            values.put("id", id);
            values.put("timestamp", timestamp);
            values.put("data", val);

            try{
                database.insertOrThrow("tws_table", null, values);
                success = true;
            }catch (SQLiteConstraintException e){
                success = false;
            }catch (Exception e){
                Logger.logFinest("DataBase", "Failed to insert into TWS: ", e);
                success = false;
            }
        }
        return success;
    }

    /**
     * Same steps as insertTrueWind, writing true-referenced apparent wind direction into
     * awd_table. A failed conversion is logged here before returning false.
     */
    private boolean insertApparentWindDirection(int id, Double val, Unit unit, long timestamp){
        boolean success;

        if(id==-999){
            success = false;
        }else{
            if(unit != unitFor(DataField.AWD)){
// Need to convert value
                Double converted = UnitConversion.convertUnits(unit, unitFor(DataField.AWD), val);
                if(converted == -999.9){
                    Logger.logFinest("DataBase", "-999.0");
                    return false;
                }else{
                    val = converted;
                }
            }

            if(database == null)
                database = this.getWritableDatabase();

            ContentValues values = new ContentValues();

            values.put("id", id);
            values.put("timestamp", timestamp);
            values.put("data", val);

            try{
                database.insertOrThrow("awd_table", null, values);
                success = true;
            }catch (SQLiteConstraintException e){
                success = false;
            }catch (Exception e){
                Logger.logFinest("DataBase", "Failed to insert into AWD: ", e);
                success = false;
            }
        }
        return success;
    }

    /**
     * Same steps as insertTrueWind, writing knots into aws_table.
     */
    private boolean insertApparentWindSpeed(int id, Double val, Unit unit, long timestamp){
        boolean success;

        if(id==-999){
            success = false;
        }else{
            if(unit != unitFor(DataField.AWS)){
// Need to convert value
                Double converted = UnitConversion.convertUnits(unit, unitFor(DataField.AWS), val);
                if(converted == -999.9){
                    return false;
                }else{
                    val = converted;
                }
            }

            if(database == null)
                database = this.getWritableDatabase();

            ContentValues values = new ContentValues();

            values.put("id", id);
            values.put("timestamp", timestamp);
            values.put("data", val);

            try{
                database.insertOrThrow("aws_table", null, values);
                success = true;
            }catch (SQLiteConstraintException e){
                success = false;
            }catch (Exception e){
                Logger.logFinest("DataBase", "Failed to insert into AWS: ", e);
                success = false;
            }
        }
        return success;
    }

    /**
     * Same steps as insertTrueWind, writing true-referenced course into cog_table.
     */
    private boolean insertCourseOverGround(int id, Double val, Unit unit, long timestamp){
        boolean success;

        if(id==-999){
            success = false;
        }else{
            if(unit != unitFor(DataField.COG)){
// Need to convert value
                Double converted = UnitConversion.convertUnits(unit, unitFor(DataField.COG), val);
                if(converted == -999.9){
                    return false;
                }else{
                    val = converted;
                }
            }

            if(database == null)
                database = this.getWritableDatabase();

            ContentValues values = new ContentValues();

            values.put("id", id);
            values.put("timestamp", timestamp);
            values.put("data", val);

            try{
                database.insertOrThrow("cog_table", null, values);
                success = true;
            }catch (SQLiteConstraintException e){
                success = false;
            }catch (Exception e){
                Logger.logFinest("DataBase", "Failed to insert into COG: ", e);
                success = false;
            }
        }
        return success;
    }

    /**
     * Same steps as insertTrueWind, writing knots into sog_table.
     */
    private boolean insertSpeedOverGround(int id, Double val, Unit unit, long timestamp){
        boolean success;

        if(id==-999){
            success = false;
        }else{
            if(unit != unitFor(DataField.SOG)){
// Need to convert value
                Double converted = UnitConversion.convertUnits(unit, unitFor(DataField.SOG), val);
                if(converted == -999.9){
                    return false;
                }else{
                    val = converted;
                }
            }

            if(database == null)
                database = this.getWritableDatabase();

            ContentValues values = new ContentValues();

            values.put("id", id);
            values.put("timestamp", timestamp);
            values.put("data", val);

            try{
                database.insertOrThrow("sog_table", null, values);
                success = true;
            }catch (SQLiteConstraintException e){
                success = false;
            }catch (Exception e){
                Logger.logFinest("DataBase", "Failed to insert into SOG: ", e);
                success = false;
            }
        }
        return success;
    }

    /**
     * Same steps as insertTrueWind, except that headings are stored magnetic-referenced, as
     * unitFor gives MAG for HDG.
     */
    private boolean insertHeading(int id, Double val, Unit unit, long timestamp){
        boolean success;

        if(id==-999){
            success = false;
        }else{
            if(unit != unitFor(DataField.HDG)){
// Need to convert value
                Double converted = UnitConversion.convertUnits(unit, unitFor(DataField.HDG), val);
                if(converted == -999.9){
                    return false;
                }else{
                    val = converted;
                }
            }

            if(database == null)
                database = this.getWritableDatabase();

            ContentValues values = new ContentValues();

            values.put("id", id);
            values.put("timestamp", timestamp);
            values.put("data", val);

            try{
                database.insertOrThrow("heading_table", null, values);
                success = true;
            }catch (SQLiteConstraintException e){
                success = false;
            }catch (Exception e){
                Logger.logFinest("DataBase", "Failed to insert into HDG: ", e);
                success = false;
            }
        }
        return success;
    }

    /**
     * Enqueues a position fix for the insert thread; as with queueMeasurement, a true return only
     * means the fix was queued.
     */
    boolean queuePosition(int sourceId, Position position, long timestamp) {
        return positionQueue.add(new PacketEntry(sourceId, position, timestamp));
    }

    /**
     * Writes latitude and longitude as given, with no unit conversion. success starts true and is
     * cleared only by the -999 id check or a failed insert.
     */
    private boolean insertPosition(int id, Position position, long timestamp){
        boolean success = true;

        if(id==-999){
            success = false;
        }else{
            if(database == null)
                database = this.getWritableDatabase();

            ContentValues values = new ContentValues();

            values.put("id", id);
            values.put("timestamp", timestamp);
            values.put("latitude", position.getLatitude());
            values.put("longitude", position.getLongitude());

            try{
                database.insertOrThrow("position_table", null, values);
            }catch (SQLiteConstraintException e){
                success = false;
            }catch (Exception e){
                Logger.logFinest("DataBase", "Failed to insert into POS: ", e);
                success = false;
            }
        }
        return success;
    }

    /**
     * Writes one water-current estimate immediately. Bearing, speed and speed error are converted
     * to their canonical units; bearing_error is stored as supplied. Returns false for a -999 id,
     * a duplicate (id, final_timestamp) or any other insert error.
     */
    boolean insertWaterCurrent(int id, Measurement measurement, Unit type, WctConvention convention, Unit speedType) {
        boolean success;
        if(id==-999){
            success = false;
        }else{
            double bearing = UnitConversion.convertUnits(type, unitFor(DataField.WCT_DIRECTION), measurement.getBearing());
            double speed = UnitConversion.convertUnits(speedType, unitFor(DataField.WCT_SPEED), measurement.getSpeed());
            double speedError = UnitConversion.convertUnits(speedType, unitFor(DataField.WCT_SPEED), measurement.getSpeedError());

            // The bearing is turned 180 degrees to match the default convention. Adding 360 before
            // the modulo keeps the result within 0 to 360. Example: 350 gives (350+180+360)%360 =
            // 170, and 10 gives 190.
            if(convention != getDefaultReference()){
//Flip the bearing to the default convention
                bearing = ((bearing + 180.0 + 360.0) % 360.0);
            }

            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();

            values.put("id", id);
            values.put("final_timestamp", measurement.getFinalTimestamp());
            values.put("initial_timestamp", measurement.getInitialTimestamp());
            values.put("bearing", bearing);
            values.put("speed", speed);
            values.put("bearing_error", measurement.getBearingError());
            values.put("speed_error", speedError);
            // The column is always 0 because every stored bearing has already been normalised to
            // the default convention.
            values.put("convention", 0);

            try {
                db.insertOrThrow("water_current", null, values);
                success = true;
            } catch (SQLiteConstraintException e){
                success = false;
            } catch (Exception e){
                Logger.logFinest("DataBase", "Failed to insert into WCT: ", e);
                success = false;
            }
        }

        return success;
    }

    /**
     * The row's id comes from the caller, while device_id comes from the annotation itself. type
     * is always written as "text-plain". A repeated (id, timestamp, event) returns false without
     * logging.
     */
    boolean insertAnnotation(int id, Annotation annotation) {
        boolean success;
        if(id==-999){
            success = false;
        }else{
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();

            values.put("id", id);
            values.put("device_id", annotation.getDeviceId());
            values.put("timestamp", annotation.getTimestamp());
            values.put("data", annotation.getData());
            values.put("type", "text-plain");
            values.put("event", annotation.getEvent());
            try{
                db.insertOrThrow("annotations", null, values);
                success = true;
            }catch (SQLiteConstraintException e){
                success = false;
            }catch (Exception e){
                Logger.logFinest("DataBase", "Failed to insert into Annotations: ", e);
                success = false;
            }
        }
        return success;
    }

    /**
     * Deletes by the full primary key and returns true only if at least one row was removed, so
     * deleting an annotation that is not stored returns false.
     */
    boolean deleteAnnotation(int id, Annotation annotation){
        boolean success;
        if(id ==-999){
            success = false;
        }else{
            int deleted_rows = this.getWritableDatabase().delete("annotations",
                    "id="+id+
                            " AND timestamp=" + annotation.getTimestamp() +
                            " AND event=" + annotation.getEvent(),
                    null);

            success = deleted_rows > 0;
        }
        return success;
    }

    /**
     * Returns every annotation, newest first, across all ids. For an empty table moveToFirst fails
     * and isAfterLast is true, so the result is an empty list rather than null.
     */
    ArrayList<Annotation> getAnnotations() {
        ArrayList<Annotation> returnable = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor res = db.rawQuery("select * from annotations ORDER BY timestamp DESC", null);

        res.moveToFirst();

        while (res.isAfterLast() == false) {
            returnable.add(new Annotation(
                    res.getLong(res.getColumnIndex("timestamp")),
                    res.getString(res.getColumnIndex("data")),
                    Annotation.eventFromCode(res.getInt(res.getColumnIndex("event"))),
                    res.getInt(res.getColumnIndex("device_id"))));
            res.moveToNext();
        }
        res.close();
        return returnable;
    }

    /**
     * Returns the most recent estimate across all ids, with the bearing in the default convention
     * and values in the stored units. Returns null when the table is empty.
     */
    Measurement getLatestWaterCurrent(){
        Measurement returnableValue;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = db.rawQuery("select * from water_current ORDER BY final_timestamp DESC " +
                "LIMIT 1", null);

        if(res.getCount() > 0){
            res.moveToFirst();
            long initial = res.getLong(res.getColumnIndex("initial_timestamp"));
            long end = res.getLong(res.getColumnIndex("final_timestamp"));
            double bearing = res.getDouble(res.getColumnIndex("bearing"));
            double speed = res.getDouble(res.getColumnIndex("speed"));
            double bearingError = res.getDouble(res.getColumnIndex("bearing_error"));
            double speedError = res.getDouble(res.getColumnIndex("speed_error"));

            res.close();

            returnableValue = new Measurement(bearing, bearingError, speed, speedError, initial, end);
        }else{
            returnableValue = null;
            res.close();
            Logger.logInfo("DataBase", "No water current measurements to retrieve");
        }
        return returnableValue;
    }

    /**
     * Matches on id and final_timestamp, which are the two key columns, and returns true only if a
     * row was deleted.
     */
    boolean deleteWaterCurrent(int id, long timestamp){
        boolean success;
        if(id == -999){
            success = false;
        }else{
            int deleted_rows = this.getWritableDatabase().delete("water_current",
                    "id="+id+" AND final_timestamp="+ timestamp,
                    null);

            success = deleted_rows > 0;
        }
        return success;
    }

    /**
     * BETWEEN includes both bounds, so estimates ending exactly at start or end are returned.
     * Results are ordered oldest first, and an empty range gives an empty list.
     */
    ArrayList<Measurement> getWaterCurrentsBetween(int id, long start, long end){
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<Measurement> arrayList = new ArrayList<>();

        Cursor res = db.rawQuery( "select * from water_current where (id = " + id + ") AND " +
                "(final_timestamp BETWEEN "+start+" AND " + end + ") ORDER BY final_timestamp ASC", null );
        if(res.getCount() > 0) {
            res.moveToFirst();
            while (res.isAfterLast() == false) {
                arrayList.add(new Measurement(
                        res.getInt(res.getColumnIndex("id")),
                        res.getDouble(res.getColumnIndex("bearing")),
                        res.getDouble(res.getColumnIndex("bearing_error")),
                        res.getDouble(res.getColumnIndex("speed")),
                        res.getDouble(res.getColumnIndex("speed_error")),
                        res.getLong(res.getColumnIndex("initial_timestamp")),
                        res.getLong(res.getColumnIndex("final_timestamp"))));
                res.moveToNext();
            }
        }
        res.close();
        return arrayList;
    }

    /**
     * Same row mapping as getWaterCurrentsBetween, but with no id or time filter, oldest first.
     */
    ArrayList<Measurement> getAllWaterCurrents(){
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<Measurement> arrayList = new ArrayList<>();

        Cursor res = db.rawQuery( "select * from water_current ORDER BY final_timestamp ASC", null );
        if(res.getCount() > 0) {
            res.moveToFirst();
            while (res.isAfterLast() == false) {
                arrayList.add(new Measurement(
                        res.getInt(res.getColumnIndex("id")),
                        res.getDouble(res.getColumnIndex("bearing")),
                        res.getDouble(res.getColumnIndex("bearing_error")),
                        res.getDouble(res.getColumnIndex("speed")),
                        res.getDouble(res.getColumnIndex("speed_error")),
                        res.getLong(res.getColumnIndex("initial_timestamp")),
                        res.getLong(res.getColumnIndex("final_timestamp"))));
                res.moveToNext();
            }
        }

        res.close();

        return arrayList;
    }

    /**
     * Returns (timestamp, value) points for one source over an inclusive time range, oldest first.
     * Only TWD, TWS, COG, SOG and HDG map to tables here; any other field, including AWD and AWS,
     * logs a severe error and returns null instead of an empty list.
     */
    ArrayList<DataPoint> getDataSeries(int id, DataField type, long start, long end) {
        String tableName;
        boolean interferingTransaction;
        // The span is logged in whole minutes using integer division: a range of 600,000 ms logs
        // as ~10.
        Logger.logFinest("DataBase", "Requesting all " + type.toString() + " data between " +
                start + " and " + end + " (~" + (end-start)/1000/60 + " minutes)");
        switch (type) {
            case TWD:
                tableName = "twd_table";
                break;
            case TWS:
                tableName = "tws_table";
                break;
            case COG:
                tableName = "cog_table";
                break;
            case SOG:
                tableName = "sog_table";
                break;
            case HDG:
                tableName = "heading_table";
                break;
            default:
                tableName = null;
        }
        ArrayList<DataPoint> arrayList;

        if(tableName == null){
            Logger.logSevere("DataBase", "Unknown table name for type: " + UnitConversion.typeLabel(type));
            arrayList = null;
        }else{
//Make sure there are no interfering transactions before allowing a read, (A bit hacky perhaps)
            if(database == null){
                database = this.getReadableDatabase();
                interferingTransaction=false;
            }else if(database.inTransaction()){
//End current transaction
                database.setTransactionSuccessful();
                database.endTransaction();
                interferingTransaction=true;
            }else{
                interferingTransaction=false;
            }

            arrayList = new ArrayList<>();

            Cursor res = database.rawQuery( "select * from " + tableName + " where " +
                    "(id = " + id + ") AND (timestamp BETWEEN "+start+" AND " + end + ") ORDER BY " +
                    "timestamp ASC", null );
            res.moveToFirst();
            while (res.isAfterLast() == false) {
                arrayList.add(new DataPoint(res.getLong(res.getColumnIndex("timestamp")),
                        res.getDouble(res.getColumnIndex("data"))));
                res.moveToNext();
            }
            res.close();
            if(arrayList.size()>0){
                Logger.logFinest("DataBase", "Returning " + arrayList.size() + " data points between "
                        + (long)arrayList.get(0).getX()+ " and " + (long)arrayList.get(arrayList.size()-1).getX());
            }else{
                Logger.logFinest("DataBase", "Returning no data");
            }

            // A new transaction is opened so the insert thread's later setTransactionSuccessful
            // and endTransaction calls still have a transaction to close.
            if(interferingTransaction){
                database.beginTransaction();
            }
        }
        return arrayList;
    }

    /**
     * Finds the last position for this id at or before threshold_timestamp and returns it if it is
     * no more than 300,000 ms (five minutes) older. It returns null when no fix exists or the
     * nearest one is too old.
     */
    GeoPoint getPositionBefore(int id, long threshold_timestamp){
        SQLiteDatabase db = this.getReadableDatabase();
        GeoPoint returnable;

        Cursor res = db.rawQuery( "select * from position_table where (id = " + id  +" AND " +
                "timestamp <= " + threshold_timestamp + ")ORDER BY timestamp DESC " +
                "LIMIT 1", null );
        if(res.getCount() > 0){
            res.moveToFirst();

            long timestamp = res.getLong(res.getColumnIndex("timestamp"));
            Double lat = res.getDouble(res.getColumnIndex("latitude"));
            Double lng = res.getDouble(res.getColumnIndex("longitude"));

            res.close();

            // Example: with a threshold of 1,000,000 and a fix at 650,000, the gap is 350,000,
            // which is over 300,000, so null is returned. A fix at 750,000 (gap 250,000) is
            // accepted.
            if(threshold_timestamp-timestamp>300000){
                Logger.logWarning("DataBase", "Position entry was too far in " +
                        "the past to return successfully");
                returnable = null;
            }else{
                // The returned point carries threshold_timestamp as its time, not the fix's own
                // timestamp.
                returnable = new GeoPoint(threshold_timestamp, lat, lng);
            }
        }else{
            returnable = null;
            res.close();
            Logger.logWarning("DataBase", "No GPS points in table before given timestamp " +
                    "("+threshold_timestamp+") for the given ID ("+id+")");
        }
        return returnable;
    }

    /**
     * Joins against device_id_table, so a position is returned only when a device row with
     * device_id equal to this id exists. Any failure to read a row, such as an empty result, is
     * caught and gives null.
     */
    GeoPoint getLatestPosition(int id){
        SQLiteDatabase db = this.getReadableDatabase();
        GeoPoint geoPoint = null;

        Cursor res = db.rawQuery("select * from position_table,device_id_table"+
                        " where (id = " + id  + " AND device_id = "+ id+")ORDER BY timestamp DESC " +
                        "LIMIT 1", null);

        // The query is limited to one row, so the last row is also the first. On an empty cursor
        // the getLong that follows throws into the empty catch.
        res.moveToLast();
        try{
            long timestamp = res.getLong(res.getColumnIndex("timestamp"));
            Double lat = res.getDouble(res.getColumnIndex("latitude"));
            Double lng = res.getDouble(res.getColumnIndex("longitude"));

            res.close();
            geoPoint = new GeoPoint(timestamp, lat, lng);
        }catch (Exception e){
        }
        return geoPoint;
    }

    /**
     * Returns the earliest sample strictly after start, so a sample stamped exactly at start is
     * skipped. Null is returned when there is none or the field has no table here, with the same
     * five-field mapping as getDataSeries.
     */
    DataPoint getFirstValueAfter(int id, DataField type, long start) {
        String tableName;
        DataPoint dataPoint = null;
        Logger.logFinest("DataBase", "Requesting first " + type.toString() + " value starting from " + (start));
        switch (type) {
            case TWD:
                tableName = "twd_table";
                break;
            case TWS:
                tableName = "tws_table";
                break;
            case COG:
                tableName = "cog_table";
                break;
            case SOG:
                tableName = "sog_table";
                break;
            case HDG:
                tableName = "heading_table";
                break;
            default:
                tableName = null;
        }
        if(tableName == null){
            Logger.logSevere("DataBase", "Unknown table name for type: " +
                    UnitConversion.typeLabel(type));
        }else{
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor res = db.rawQuery( "select * from " + tableName + " where " +
                    "(id = " + id + ") AND (timestamp > "+start+") ORDER BY" +
                    " timestamp ASC LIMIT 1", null );
            if(res.getCount() > 0){
                res.moveToFirst();

                dataPoint = new DataPoint(res.getLong(res.getColumnIndex("timestamp")),
                        res.getDouble(res.getColumnIndex("data")));

                res.close();
            }else{
                res.close();
            }

        }
        return dataPoint;
    }

    /**
     * Deletes rows older than two cutoffs and logs the total count. Returns true on every path
     * that completes.
     */
    boolean cullOldData(int hoursToRetain, int blocksOfPositions) {
        long now = System.currentTimeMillis();
        // Sample tables keep hoursToRetain hours. Example: 24 gives now minus 86,400,000 ms.
        long cullTimestampOthers = now - (hoursToRetain*60*60*1000);
        // Positions are kept in two-hour blocks. Example: blocksOfPositions = 3 keeps six hours,
        // giving now minus 21,600,000 ms.
        long cullTimestampPositions = now - (blocksOfPositions*2*60*60*1000);
        SQLiteDatabase db = this.getWritableDatabase();

        int rows = db.delete("cog_table", "timestamp<" +cullTimestampOthers,null);
        rows += db.delete("sog_table", "timestamp<" +cullTimestampOthers,null);
        rows += db.delete("heading_table", "timestamp<" +cullTimestampOthers,null);
        rows += db.delete("twd_table", "timestamp<" +cullTimestampOthers,null);
        rows += db.delete("tws_table", "timestamp<" +cullTimestampOthers,null);
        rows += db.delete("awd_table", "timestamp<" +cullTimestampOthers,null);
        rows += db.delete("aws_table", "timestamp<" +cullTimestampOthers,null);


        rows +=db.delete("position_table", "timestamp<" +cullTimestampPositions,null);

        // Annotations share the position cutoff rather than the sample cutoff.
        rows += db.delete("annotations", "timestamp<" +cullTimestampPositions,null);
        // Water-current rows are culled by when their window ended, using the sample cutoff.
        rows += db.delete("water_current", "final_timestamp<" + cullTimestampOthers,null);

        if(rows > 0){
            Logger.logInfo("DataBase", "Successfully deleted " + rows + " rows");
        }else{
            Logger.logInfo("DataBase", "No data to cull");
        }
        return true;
    }

    /**
     * Returns the stored device_id for a device, creating a row if neither its serial number nor
     * its MAC address is known yet. At least one of the two must be non-null; otherwise, and on
     * any failure, it returns -999.
     */
    int registerDevice(Device toRegister){
        Cursor res;
        int returnable;

        if((toRegister.getSerialNumber() == null) &&
                (toRegister.getAddress() == null)){
            Logger.logSevere("DataBase", "Error, cannot register device without serial " +
                    "number or MAC Address");
            returnable = -999;
        }else{
            SQLiteDatabase db = this.getReadableDatabase();
            // Lookup by serial number takes priority, with the MAC address used only when there is
            // no serial. LIKE treats % and _ in the value as wildcards and ignores ASCII case.
            if(toRegister.getSerialNumber() != null){
                res = db.rawQuery( "select * from device_id_table WHERE serial_number LIKE ?",
                        new String[]{String.valueOf(toRegister.getSerialNumber())} );
            }else{
                res = db.rawQuery( "select * from device_id_table WHERE mac_address LIKE ?",
                        new String[]{String.valueOf(toRegister.getAddress())} );
            }

            if(res != null && (res.getCount() == 0 || res.getCount() == -1)){
                res.close();
                Logger.logFinest("DataBase", "New device. Registering...");

                // A device whose serial is not stored may still match by MAC address, in which
                // case the existing row's id is returned and the row is left unchanged.
                res = db.rawQuery( "select * from device_id_table WHERE mac_address LIKE ?",
                        new String[]{String.valueOf(toRegister.getAddress())} );

                if(res.getCount() == 0 || res.getCount() == -1) {
                    res.close();
                    // The new id is the current row count. Example: with three registered devices
                    // holding ids 0 to 2, the new device gets 3.
                    returnable = (int) DatabaseUtils.queryNumEntries(db, "device_id_table");
                    try {
                        SQLiteDatabase writeableDB = this.getWritableDatabase();
                        ContentValues values = new ContentValues();

                        values.put("device_id", returnable);
                        values.put("serial_number", toRegister.getSerialNumber());
                        values.put("mac_address", toRegister.getAddress());
                        values.put("in_my_devices", toRegister.getInMyDevices());

                        // A serial number already in the table violates the primary key. The
                        // exception is caught, logged, and -999 is returned.
                        writeableDB.insertOrThrow("device_id_table", null, values);

                    } catch (Exception e) {
                        Logger.logSevere("DataBase", "Failed to get new device to database: ", e);
                        e.printStackTrace();
                        returnable = -999;
                    }
                }else{
                    try {
                        res.moveToFirst();
                        int id = res.getInt(res.getColumnIndex("device_id"));
                        res.close();
                        // Returns straight from inside the try; the finally block still runs, and
                        // isClosed keeps it from closing the cursor twice.
                        return id;
                    } catch (Exception e) {
                        Logger.logSevere("DataBase", "Failed to get id: ", e);
                        e.printStackTrace();
                        returnable = -999;
                    }finally {
                        if (!res.isClosed()) {
                            res.close();
                        }
                    }
                }
            }else if(res == null) {
                Logger.logSevere("DataBase", "ERROR, res null whilst trying to register new device");
                returnable = -999;
            }else{
                // The count was positive, so the first matching row supplies the id.
                Logger.logFinest("DataBase", "Device previously registered, getting details");

                try {
                    res.moveToFirst();
                    int id = res.getInt(res.getColumnIndex("device_id"));
                    res.close();
                    return id;
                } catch (Exception e) {
                    Logger.logSevere("DataBase", "Failed to get id: ", e);
                    e.printStackTrace();
                    returnable = -999;
                }finally {
                    if (!res.isClosed()) {
                        res.close();
                    }
                }
            }
        }
        return returnable;
    }

    /**
     * Drains both queues in batches on its own thread, so callers producing samples never wait on
     * SQLite writes.
     */
    private class InsertThread extends Thread {

        public InsertThread() {
            setName("DatabaseInsert");
        }

        @Override
        public void run(){
            Logger.logInfo("DataBase", "Starting database insert thread");
            int failCount = 0;
            // The loop has no exit other than the fail-count check, so once the database is set
            // the thread keeps running for the life of the process.
            while(true){
                // With no connection yet, it retries once a second. After more than 100 null
                // checks (roughly 100 seconds) the thread stops, and queued data is no longer
                // written.
                if(database == null){
                    failCount++;
                    if(failCount>100){
                        Logger.logSevere("DataBase", "Database insert thread stopping due to fail count");
                        return;
                    }

                    try{
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Logger.logSevere("DataBase", "Failed to thread sleep", e);
                    }
                    continue;
                }

                // The sizes are read once, so entries added while this batch runs wait for the
                // next pass. This also keeps poll within what was present, so it does not return
                // null here.
                int measurementQueueSize = measurementQueue.size();
                int positionQueueSize = positionQueue.size();
                long time = System.currentTimeMillis();

                if(measurementQueueSize>0||positionQueueSize>0){
                    // One transaction per batch makes a large batch a single commit instead of one
                    // commit per row.
                    database.beginTransaction();
                    if (measurementQueueSize > 0) {
                        for(int i = 0; i<measurementQueueSize;i++){
                            SampleRecord measurement = measurementQueue.poll();
                            // Fields without a case here, such as TIME or WCT_SPEED, are polled
                            // off the queue and dropped without being stored.
                            switch (measurement.channel) {
                                case TWD:
                                    insertTrueWind(measurement.sourceId, measurement.value, measurement.unit, measurement.timestamp);
                                    break;
                                case TWS:
                                    insertTrueWindSpeed(measurement.sourceId, measurement.value, measurement.unit, measurement.timestamp);
                                    break;
                                case COG:
                                    insertCourseOverGround(measurement.sourceId, measurement.value, measurement.unit, measurement.timestamp);
                                    break;
                                case SOG:
                                    insertSpeedOverGround(measurement.sourceId, measurement.value, measurement.unit, measurement.timestamp);
                                    break;
                                case HDG:
                                    insertHeading(measurement.sourceId, measurement.value, measurement.unit, measurement.timestamp);
                                    break;
                                case AWD:
                                    insertApparentWindDirection(measurement.sourceId, measurement.value, measurement.unit, measurement.timestamp);
                                    break;
                                case AWS:
                                    insertApparentWindSpeed(measurement.sourceId, measurement.value, measurement.unit, measurement.timestamp);
                                    break;
                            }
                        }
                    }
                    if (positionQueueSize > 0) {
                        for(int i = 0; i<positionQueueSize ; i++){
                            PacketEntry entry = positionQueue.poll();
                            insertPosition(entry.sourceId, entry.position, entry.timestamp);
                        }
                    }
                    // The batch is always committed, because each insert helper catches its own
                    // exceptions and only reports failure through its unused return value.
                    database.setTransactionSuccessful();
                    database.endTransaction();
                }
                long elapsed = System.currentTimeMillis()-time;
                // Aims for one pass every 10,000 ms. Example: a 250 ms batch sleeps 9,750 ms,
                // while a 12,000 ms batch gives a negative value that is clamped to the 100 ms
                // minimum.
                long sleepTime = (10000 - elapsed);

                if(sleepTime<100){
                    sleepTime=100;
                }
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                    Logger.logSevere("DataBase", "Failed to thread sleep", e);
                }

            }
        }
    }
}
