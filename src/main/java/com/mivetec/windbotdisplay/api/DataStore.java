/*
 * Receives instrument data, stores it and passes it on to registered listeners. Values, positions
 * and times are queued into a DatabaseHelper and handed to Consumer entries grouped by DataField.
 * Each Consumer converts units, unwraps and smooths angles over a window, and can throttle or
 * batch what it delivers to its DataListener. Water currents, annotations and start lines are read
 * and written in AsyncTasks, whose results are handled on the main thread. Several methods
 * dereference the helper without a check, so startSource must run first, and magnetic declination
 * per source is cached for ten minutes of data time.
 */
package com.mivetec.windbotdisplay.api;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.GeomagneticField;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivetec.common.model.Annotation;
import com.mivetec.common.model.AnnotationType;
import com.mivetec.common.model.GeoPoint;
import com.mivetec.common.model.Measurement;
import com.mivetec.common.model.RaceTimes;
import com.mivetec.common.model.Unit;
import com.mivetec.windbotdisplay.Activities.MainActivity;
import com.mivetec.windbotdisplay.Helper.DataListener;
import com.mivetec.windbotdisplay.Helper.DataPoint;
import com.mivetec.windbotdisplay.Helper.Device;
import com.mivetec.windbotdisplay.Helper.Logger;
import com.mivetec.windbotdisplay.Helper.RecordListener;
import com.mivetec.windbotdisplay.Helper.RecordsListener;
import com.mivetec.windbotdisplay.Helper.Refreshable;
import com.mivetec.windbotdisplay.Helper.SampleWindow;
import com.mivetec.windbotdisplay.Helper.SamplesListener;
import com.mivetec.windbotdisplay.Helper.UnitConversion;
import com.mivetec.windbotdisplay.enums.DataField;
import com.mivetec.windbotdisplay.enums.WctConvention;
import com.mivetec.windbotdisplay.settings.DeviceSettings;
import com.mivetec.windbotdisplay.settings.Settings;

import net.sf.marineapi.nmea.util.Position;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide store reached through getInstance. Its state is touched both from AsyncTask
 * background threads and from main-thread onPostExecute callbacks.
 */
public class DataStore extends Application{

    /**
     * These received flags only decide whether a one-time "Received ..." info message is logged;
     * resetFlags clears most of them.
     */
    private transient boolean anyDataReceived = false;
    private transient boolean headingReceived = false;
    private transient boolean windReceived = false;
    private transient boolean speedReceived = false;
    private transient boolean courseReceived = false;
    private transient boolean sogReceived = false;
    private transient boolean awdReceived = false;
    private transient boolean awsReceived = false;
    private transient boolean positionReceived = false;
    private transient boolean dateReceived = false;
    /**
     * Starts at epoch 0 until setDateTime supplies a device time. It is the "now" used to judge
     * declination freshness and to stamp cached declinations.
     */
    private Date dateTime = new Date(0);
    /**
     * Keyed by source id and created lazily by getDeclination or cacheValue.
     */
    private ConcurrentMap<Integer, CachedValue> declinationCache;
    /**
     * One copy-on-write list of Consumers per field. It stays null until the first addConsumer,
     * which is why every dispatch checks it for null first.
     */
    private ConcurrentMap<DataField, CopyOnWriteArrayList<Consumer>> consumers;

    /**
     * Start-line trackers keyed by consumer id, created only for DISTANCE_TO_LINE registrations so
     * that removeConsumer can dispose them by the same id.
     */
    private HashMap<Integer, StartLineTracker> distanceConsumers = new HashMap<>();
    /**
     * Time-to-line calculators keyed by consumer id, filled only for TIME_TO_LINE registrations.
     */
    private HashMap<Integer, StartLineTimeCalculator> timeToLineConsumers = new HashMap<>();

    /**
     * Null until startSource; methods that check it quietly do nothing or return null/-999 before
     * then.
     */
    private DatabaseHelper source;

    private ArrayList<Refreshable> listeners;

    /**
     * Next consumer id. Ids count up from 0 and are never handed out twice in one process.
     */
    private int consumerCounter = 0;

    public static DataStore getInstance() {
        return instance;
    }

    /**
     * Writes the line in the background, then reads back the latest line rather than reusing the
     * arguments, so every tracker and calculator gets what the database reports as newest. Nothing
     * happens when source is null.
     */
    public void insertStartLine(final long startTime, final long endTime, final int pinId, final long pinTimestamp, final boolean pinFixed, final int boatId, final long boatTimestamp, final boolean boatFixed) {
        if (source != null)
            new AsyncTask<Void, Void, Void>() {
                RaceTimes raceTimes;
                @Override
                protected Void doInBackground(Void... params) {
                    Thread.currentThread().setName(this.getClass().getName());
                    source.insertStartLine(startTime, endTime, pinId, pinTimestamp, pinFixed, boatId, boatTimestamp, boatFixed);
                    raceTimes = getLatestStartLine();

                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // Runs on the main thread, after the insert, so the trackers receive the line
                    // only once it is persisted.
                    Iterator it = distanceConsumers.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<Integer, StartLineTracker> pair = (Map.Entry<Integer, StartLineTracker>) it.next();
                        pair.getValue().setLine(raceTimes);
                    }

                    it = timeToLineConsumers.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<Integer, StartLineTimeCalculator> pair = (Map.Entry<Integer, StartLineTimeCalculator>) it.next();
                        pair.getValue().setSourcePair(raceTimes);
                    }
                }
            }.execute();
    }

    public RaceTimes getLatestStartLine() {
        if (source != null)
            return source.getLatestStartLine();
        return null;
    }

    /**
     * -999 is the "no source" value that registerDevice returns without a database; such positions
     * are dropped entirely.
     */
    public void addPosition(int sourceId, Position nmeaPosition, long time, boolean newData) {
        if (sourceId != -999) {
            DeviceSettings.getInstance().onDataReceived(sourceId, DataField.POSITION, time);

            if (!anyDataReceived && !positionReceived) {
                Logger.logInfo("Data Store", "Received Position");
                positionReceived = true;
            }
            try {

                // Consumers are told first, and only then is the position queued for storage.
                // Unlike addValue, no insertion result gates this dispatch.
                if (consumers != null && consumers.containsKey(DataField.POSITION) && consumers.get(DataField.POSITION) != null) {
                    for (Consumer c : consumers.get(DataField.POSITION)) {
                        c.onPosition(sourceId, time, nmeaPosition.getLatitude(), nmeaPosition.getLongitude(), newData);
                    }
                }
            } catch (ConcurrentModificationException e) {
                Logger.logSevere("Data Store", "Error whilst adding position", e);
            }

            // Uses source without a null check, so this requires startSource to have run.
            source.queuePosition(sourceId, nmeaPosition, time);
        }
    }

    /**
     * Broadcasts "wct_measurement_taken" with sender_id 999 only when the helper reports that a
     * row was removed.
     */
    public void deleteWaterCurrent(final int sourceId, final long time) {
        if (source != null)
            new AsyncTask<Void, Void, Void>() {
                boolean deleted = false;

                @Override
                protected Void doInBackground(Void... param) {
                    Thread.currentThread().setName(this.getClass().getName());
                    deleted = source.deleteWaterCurrent(sourceId, time);
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    if (deleted) {
                        Intent publishIntent = new Intent("wct_measurement_taken");
                        publishIntent.putExtra("sender_id", 999);
                        LocalBroadcastManager.getInstance(MainActivity.appContext).sendBroadcast(publishIntent);
                    }
                }
            }.execute();
    }

    /**
     * One measurement feeds both WCT_DIRECTION and WCT_SPEED receipt tracking. The broadcast in
     * onPostExecute is sent even when sourceId is -999 and nothing was stored.
     */
    public void addWaterCurrent(final int sourceId, final double direction, final Unit directionUnit, final WctConvention reference, final double directionError, final double speed, final Unit speedUnit, final double speedError, final long time, final long receivedTime) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Thread.currentThread().setName(this.getClass().getName());
                if (sourceId != -999) {
                    DeviceSettings.getInstance().onDataReceived(sourceId, DataField.WCT_DIRECTION, receivedTime);
                    DeviceSettings.getInstance().onDataReceived(sourceId, DataField.WCT_SPEED, receivedTime);
                    source.insertWaterCurrent(sourceId, new Measurement(direction, directionError, speed, speedError, time, receivedTime), directionUnit, reference, speedUnit);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                Intent publishIntent = new Intent("wct_measurement_taken");
                publishIntent.putExtra("sender_id", 999);
                LocalBroadcastManager.getInstance(MainActivity.appContext).sendBroadcast(publishIntent);
            }
        }.execute();
    }

    /**
     * Meant to run off the main thread; on the main thread it only logs a warning and carries on.
     * Consumers hear a value only when queueMeasurement reports it inserted, so rejected samples
     * never reach listeners. Stored values (stored true) skip device receipt tracking. Returns
     * false for the -999 source.
     */
    boolean addValue(int sourceId, DataField type, Unit unit, Double value, long time, boolean stored, boolean latest) {

        if (Looper.getMainLooper().getThread().equals(Thread.currentThread()))
            Logger.logSevere("Data Store", new Throwable("MAIN THREAD"), "Data added on main thread");
        if (sourceId != -999) {
            if (!stored)
                DeviceSettings.getInstance().onDataReceived(sourceId, type, time);

            boolean inserted = this.source.queueMeasurement(sourceId, value, unit, time, type);
            try {

                if (consumers != null && inserted && consumers.containsKey(type) && consumers.get(type) != null) {

                    // Iteration holds the list's lock. Each consumer list is copy-on-write, so a
                    // registration or removal made meanwhile leaves this iteration whole.
                    synchronized (consumers.get(type)) {

                        for (Consumer consumer : consumers.get(type)) {
                            consumer.onValue(sourceId, value, unit, time, latest);
                        }
                    }
                }
            } catch (Exception e) {
                Logger.logSevere("Data Store", e, "Error updating value");
            }
            return inserted;
        }
        return false;
    }

    /**
     * Resets in-memory state only: the time, the global declination, the flags and the graph
     * settings. Database rows and declinationCache are left as they are.
     */
    public void wipeData() {
        Logger.logFinest("Data Store", "Wiping Data Store");
        dateTime = new Date(0);
        UnitConversion.setDeclination(0);
        resetFlags();
        Settings.getInstance().getGraphSettings().clearSeries();
        Settings.getInstance().getGraphSettings().resetRange();
    }

    /**
     * Creates and starts the helper, culls old data with the arguments 3 and 12, then marks
     * settings initialized. Returns true on every path that finishes.
     */
    public Boolean startSource(Context c) {

        source = new DatabaseHelper(c);

        source.ensureStarted();
        source.cullOldData(3, 12);
        Settings.getInstance().initialized = true;

        return true;
    }

    /**
     * Run once, by the static instance initializer below.
     */
    private DataStore() {
        resetFlags();
    }

    private void resetFlags() {
        headingReceived = false;
        windReceived = false;
        speedReceived = false;
        courseReceived = false;
        sogReceived = false;
        positionReceived = false;
        dateReceived = false;
        anyDataReceived = false;
    }

    /**
     * Stores the device time and pings every TIME consumer with ping=true. That ping holds back
     * wall-clock updates from notifyTimeConsumers for five seconds.
     */
    void setDateTime(int sourceId, Date time) {

        if (sourceId != -999) {
            if (!anyDataReceived && !dateReceived) {
                Logger.logInfo("Data Store", "Received Date Time");
                dateReceived = true;
            }

            dateTime = time;
            if (consumers != null && consumers.containsKey(DataField.TIME) && consumers.get(DataField.TIME) != null) {

                for (Consumer c : consumers.get(DataField.TIME)) {
                    c.onTime(sourceId, Unit.TIME_UTC, time.getTime(), true);
                }
            }
        }
    }

    /**
     * Sends the wall clock as a non-ping. Consumer.onTime forwards it only if no device ping came
     * in the last 5000 ms, so while device time arrives it takes precedence.
     */
    public void notifyTimeConsumers() {
        if (consumers != null && consumers.containsKey(DataField.TIME) && consumers.get(DataField.TIME) != null) {
            for (Consumer c : consumers.get(DataField.TIME)) {
                c.onTime(0, Unit.TIME_UTC, System.currentTimeMillis(), false);
            }
        }
    }

    public Date getDateTime() {
        return dateTime;
    }

    /**
     * Sets the global declination directly, bypassing declinationCache.
     */
    public void setDeclination(int sourceId, Double decl) {
        if (sourceId != -999)
            UnitConversion.setDeclination(decl);
    }

    /**
     * Dereferences source directly, so this needs startSource to have run; the same holds for the
     * pass-through methods below.
     */
    public ArrayList<com.jjoe64.graphview.series.DataPoint> getDataSeries(int sourceId, DataField type, long start, long end) {

        return source.getDataSeries(sourceId, type, start, end);
    }

    public com.jjoe64.graphview.series.DataPoint getFirstValueAfter(int sourceId, DataField type, long time) {
        return source.getFirstValueAfter(sourceId, type, time);
    }

    /**
     * The listener is called on the main thread, and only when a latest measurement exists.
     */
    public void loadLatestWaterCurrent(final RecordListener listener) {
        if (source != null)
            new AsyncTask<Void, Void, Void>() {
                Measurement measurement;

                @Override
                protected Void doInBackground(Void... param) {
                    Thread.currentThread().setName(this.getClass().getName());
                    measurement = source.getLatestWaterCurrent();
                    return null;
                }

                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    if (measurement != null)
                        listener.onRecord(measurement);
                }
            }.execute();
    }

    /**
     * Measurements are fetched in the background, but their start and end positions are looked up
     * in onPostExecute, on the main thread.
     */
    public void loadAllWaterCurrents(final RecordsListener listener) {

        new AsyncTask<Void, Void, Void>() {
            ArrayList<Measurement> measurements;

            @Override
            protected Void doInBackground(Void... param) {
                Thread.currentThread().setName(this.getClass().getName());
                measurements = source.getAllWaterCurrents();
                return null;
            }

            protected void onPostExecute(Void result) {
                for (Measurement m : measurements) {
                    m.startPosition = source.getPositionBefore(m.getSourceId(), m.getStartTime());
                    m.endPosition = source.getPositionBefore(m.getSourceId(), m.getEndTime());
                }
                if (listener != null && measurements != null)
                    listener.onRecordsLoaded(measurements);
            }
        }.execute();
    }

    public ArrayList<Measurement> getWaterCurrentsBetween(int sourceId, long timeA, long timeB) {
        return source.getWaterCurrentsBetween(sourceId, timeA, timeB);
    }

    public WctConvention getDefaultReference() {
        return source.getDefaultReference();
    }

    public Unit unitFor(DataField type) {
        return source.unitFor(type);
    }

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static DataStore instance = new DataStore();

    /**
     * A cached value is reused while it was stamped at most ten minutes before the current device
     * time. Example: stamped 1_000_000 ms, dateTime 1_600_000 gives a difference of 600_000, so
     * the cache is used; at 1_600_001 it is recalculated.
     */
    public double getDeclination(int id) {
        if (declinationCache == null) {
            declinationCache = new ConcurrentHashMap<>();
        }
        if (declinationCache.containsKey(id) && declinationCache.get(id).isFresh(getDateTime().getTime()))
            return declinationCache.get(id).getValue();
        else
            return calculateDeclination(id);
    }

    /**
     * Stamps the value with the current device time rather than with a position fix time.
     */
    void cacheDeclination(int id, double value) {
        cacheValue(id, new CachedValue(getDateTime().getTime(), null, value));
    }

    /**
     * Caching also pushes the value into UnitConversion's single global declination, so the source
     * cached most recently sets the value used everywhere. The -999 source is ignored.
     */
    void cacheValue(int id, CachedValue value) {
        if (id != -999) {
            if (declinationCache == null) {
                declinationCache = new ConcurrentHashMap<>();
            }
            declinationCache.put(id, value);
            UnitConversion.setDeclination(value.getValue());
        }
    }

    /**
     * -999 is logged and answered with null rather than queried.
     */
    public GeoPoint getPositionBefore(int sourceId, long time) {
        if (sourceId == -999) {
            Logger.logWarning("Data Store", "Source ID null");
            return null;
        }
        return source.getPositionBefore(sourceId, time);
    }

    public GeoPoint getLatestPosition(int id) {
        if (id == -999)
            return null;
        else
            return source.getLatestPosition(id);
    }

    /**
     * One registration: the listener, its source filter, and its own smoothing window and
     * throttling state.
     */
    private class Consumer {
        /**
         * Seed for unwrapping direction angles. When smoothing runs it holds the last unwrapped
         * average, which is not folded back into 0-360.
         */
        private double lastAngle = 180d;
        int id;
        int sourceId;
        DataField field;
        /**
         * Receives addConsumer's stored argument.
         */
        boolean onlyChanged;
        /**
         * The damping window in ms; 0 disables smoothing.
         */
        int windowMs;
        DataListener listener;
        int intervalMs;
        private SampleWindow smoother;
        private long lastSent;
        private long latestTime;
        private long lastPingMs;
        /**
         * When true, values not flagged as latest are delivered too.
         */
        private boolean alwaysSend;
        /**
         * The smoothing window is seeded lazily on the first delivery, then left alone.
         */
        private boolean prepared = false;

        private ArrayList<DataPoint> pendingBatch;

        Consumer(int id, int sourceId, DataField field, boolean onlyChanged, int windowMs, DataListener listener, int intervalMs, boolean alwaysSend) {
            this.id = id;
            this.sourceId = sourceId;
            this.field = field;
            this.onlyChanged = onlyChanged;
            this.windowMs = windowMs;
            this.listener = listener;
            this.intervalMs = intervalMs;
            this.lastSent = 0;
            this.latestTime = 0;
            lastPingMs = 0L;
            this.alwaysSend = alwaysSend;
            prepared = false;
        }

        /**
         * Seeds the window from stored samples over the last windowMs of wall-clock time,
         * unwrapping each direction sample against the previous one from a 180 start. It marks
         * prepared even when smoothing is off, so the history query runs at most once per
         * Consumer.
         */
        private void computeSmoothing() {

            if (windowMs > 0) { // Smoothing enabled

                if (field != DataField.TIME && field != DataField.POSITION) {

                    long time = System.currentTimeMillis();
                    smoother = new SampleWindow(windowMs);
                    ArrayList<com.jjoe64.graphview.series.DataPoint> samples = getDataSeries(sourceId, field, time - windowMs, time);
                    lastAngle = 180;
                    if (samples != null) {
                        for (com.jjoe64.graphview.series.DataPoint p : samples) {
                            double newAngle = p.getY();
                            if (UnitConversion.isDirectionType(field))
                                newAngle = UnitConversion.unwrapAngle(lastAngle, newAngle, unitFor(field));
                            smoother.addSample((long) p.getX(), newAngle);
                            lastAngle = newAngle;
                        }
                    }
                }
            }

            prepared = true;

        }

        int getId() {
            return id;
        }

        /**
         * Samples from other sources are ignored. Non-latest samples pass only when alwaysSend is
         * set.
         */
        void onValue(int sourceId, double value, Unit valueUnits, long time, boolean latest) {
            if (this.sourceId == sourceId) { // Same source type
                if (alwaysSend || latest) {

                    if (!prepared)
                        computeSmoothing();

                    long timeNow = System.currentTimeMillis();

                    // Convert units
                    if (valueUnits != unitFor(field))
                        value = UnitConversion.convertUnits(valueUnits, unitFor(field), value);

                    // Unwrapping against lastAngle keeps consecutive directions continuous before
                    // they are averaged.
                    if (UnitConversion.isDirectionType(field)) {
                        value = UnitConversion.unwrapAngle(lastAngle, value, unitFor(field));
                    }

                    // The average is folded back into 0-360 with (v + 360) % 360, so 370 becomes
                    // 10 and -20 becomes 340. lastAngle keeps the unfolded average for the next
                    // unwrap.
                    if (windowMs > 0 && field != DataField.TIME && field != DataField.POSITION) {
                        smoother.addSample(time, value);
                        value = smoother.getAverage();
                        lastAngle = value;
                        if (UnitConversion.isDirectionType(field))
                            value = (value + 360) % 360;
                    }

                    // With interval 1000 and lastSent 0, values at 300 and 600 are batched. At
                    // 1000 the interval has passed but the batch is non-empty, so that value joins
                    // it and all three go out together, with lastSent set to 1000. A value with no
                    // batch pending and the interval elapsed is sent on its own.
                    if (intervalMs != 0 && (timeNow - lastSent < intervalMs || (pendingBatch != null && pendingBatch.size() != 0))) {

                        if (pendingBatch == null)
                            pendingBatch = new ArrayList<>((int) Math.ceil(windowMs / 1000));

                        pendingBatch.add(new DataPoint(sourceId, new com.jjoe64.graphview.series.DataPoint(new Date(time), value), field, unitFor(field)));
                        if (timeNow - lastSent >= intervalMs) {
                            listener.onItemsUpdate(pendingBatch.toArray(new DataPoint[pendingBatch.size()]));
                            lastSent = timeNow;
                            pendingBatch.clear();
                        }
                    } else {
                        listener.onItemUpdate(new DataPoint(sourceId, new com.jjoe64.graphview.series.DataPoint(new Date(time), value), field, unitFor(field)));
                        lastSent = timeNow;
                    }
                }
            }

        }

        /**
         * POSITION consumers skip smoothing, so preparing here only sets the flag. Delivery
         * follows the same source and latest filter as onValue.
         */
        void onPosition(int sourceId, long time, double latitude, double longitude, boolean latest) {

            if (!prepared)
                computeSmoothing();

            if (this.sourceId == sourceId) { // Same source type
                if (alwaysSend || latest)
                    listener.onPositionUpdate(new GeoPoint(sourceId, time, latitude, longitude));
            }
        }

        /**
         * No source filter here, so TIME consumers hear times from any source. Pings forward only
         * strictly newer device times. Non-pings compare wall clock with lastPingMs: a ping at
         * 10_000 hides a notify at 14_000, but one at 15_001 is sent.
         */
        void onTime(int sourceId, Unit valueUnits, long time, boolean ping) {

            if (!prepared)
                computeSmoothing();

            if (ping) {
                lastPingMs = System.currentTimeMillis();
                if (time > latestTime) {
                    latestTime = time;
                    long newTime = valueUnits != unitFor(field) ? UnitConversion.convertTime(valueUnits, unitFor(field), time) : time;
                    listener.onTimeUpdate(newTime, true);
                }

            } else {
                if (time - lastPingMs > 5000) {
                    long newTime = valueUnits != unitFor(field) ? UnitConversion.convertTime(valueUnits, unitFor(field), time) : time;
                    listener.onTimeUpdate(newTime, false);
                }
            }
        }
    }

    /**
     * Reads synchronously and returns null when source is null. With fillValues, each annotation
     * gets the position recorded before its time.
     */
    public ArrayList<Annotation> getAnnotations(boolean fillValues) {
        ArrayList<Annotation> samples = null;
        if (source != null)
            samples = source.getAnnotations();
        if (samples != null && fillValues)
            for (Annotation annotation : samples)
                annotation.setPosition(getPositionBefore(annotation.getSourceId(), annotation.getTime()));
        return samples;
    }

    public void loadSamples(final SamplesListener listener) {
        loadSamples(listener, false);
    }

    /**
     * Runs getAnnotations in the background; the listener is called on the main thread only when a
     * list came back.
     */
    public void loadSamples(final SamplesListener listener, final boolean fillValues) {
        if (source != null)
            new AsyncTask<Void, Void, Void>() {
                ArrayList<Annotation> annotations;

                @Override
                protected Void doInBackground(Void... param) {
                    Thread.currentThread().setName(this.getClass().getName());
                    annotations = getAnnotations(fillValues);
                    return null;
                }

                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    if (annotations != null)
                        listener.onSamplesReceived(annotations);
                }
            }.execute();
    }

    /**
     * A plain ArrayList, created on first add; it is iterated on the main thread after annotation
     * inserts.
     */
    public void addListener(Refreshable activity) {
        if (listeners == null)
            listeners = new ArrayList<>();
        listeners.add(activity);
    }

    public void removeListener(Refreshable activity) {
        if (listeners != null && listeners.contains(activity))
            listeners.remove(activity);
    }

    /**
     * -999 is stored as source 0. Refreshable listeners are told to update on the main thread once
     * the insert has finished.
     */
    public void addAnnotation(final int sourceId, final Annotation annotation) {
        if (source != null)
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... param) {
                    Thread.currentThread().setName(this.getClass().getName());
                    if (sourceId != -999)
                        source.insertAnnotation(sourceId, annotation);
                    else
                        source.insertAnnotation(0, annotation);
                    return null;
                }

                protected void onPostExecute(Void result) {
                    if (listeners != null)
                        for (Refreshable r : listeners)
                            r.onUpdate();
                }
            }.execute();
    }

    public void addAnnotation(Annotation annotation) {
        this.addAnnotation(-999, annotation);
    }

    /**
     * Deletes synchronously as source 0. A tide-measurement annotation also starts an asynchronous
     * delete of the water current at the same time for source 0.
     */
    public boolean removeAnnotation(Annotation annotation) {
        if (source != null) {
            if (source.deleteAnnotation(0, annotation)) {
                if (Annotation.typeFromCode(annotation.getTypeCode()) == AnnotationType.TIDE_MEASUREMENT)
                    deleteWaterCurrent(0, annotation.getTime());
                return true;
            } else
                return false;
        } else
            return false;
    }

    /**
     * The GeoPoint is kept, but only the value and time are read back.
     */
    private class CachedValue {
        private double value;
        private long time;
        private GeoPoint point;

        public CachedValue(long time, GeoPoint point, double value) {
            this.value = value;
            this.point = point;
            this.time = time;
        }

        public double getValue() {
            return value;
        }

        /**
         * The limit is inclusive. A negative difference, such as device time moving backwards,
         * also counts as fresh.
         */
        public boolean isFresh(long currentTime) {
            return currentTime - time <= 10 * 60 * 1000; // Within 10 minutes
        }
    }

    /**
     * -999 returns -999.9 and caches nothing. With a fix, the field model is evaluated at altitude
     * 0 and the fix time, and the result is cached under the fix time. Without a fix, 0 is cached
     * under the current device time, so another attempt comes only after ten minutes.
     */
    private double calculateDeclination(int sourceId) {
        double val;
        if (sourceId == -999) {
            val = -999.9;
        } else {
            GeoPoint point = getLatestPosition(sourceId);
            if (point != null) {
                float lat = (float) point.getLatitude();
                float lng = (float) point.getLongitude();
                val = new GeomagneticField(lat, lng, 0, point.getTime()).getDeclination();
                cacheValue(sourceId, new CachedValue(point.getTime(), point, val));
            } else {
                Logger.logSevere("Data Store", "Failed to calculate declination for source " + sourceId + ", no gps point",
                        new IllegalArgumentException("No GPS point to calculate declination"));
                val = 0;
                cacheDeclination(sourceId, val);
            }
        }
        return val;
    }

    /**
     * Returns -999 when no database is running; that is the sentinel every other method checks
     * for.
     */
    public int registerDevice(Device device) {
        if (source != null)
            return source.registerDevice(device);
        else
            return -999;
    }

    /**
     * Delivers without throttling (interval 0) and without alwaysSend.
     */
    public int addConsumer(int sourceId, DataField type, boolean stored, int damping, DataListener listener) {
        return addConsumer(sourceId, type, stored, damping, listener, 0);
    }

    /**
     * Registers a TIME consumer under source 0 with no smoothing.
     */
    public int addConsumer(DataListener listener) {
        return addConsumer(0, DataField.TIME, false, 0, listener, 0);
    }

    /**
     * @param msInterval When msInterval is more than 0, the listener is waited on so that updates are only issued at the given frequency
     */
    public int addConsumer(int sourceId, DataField type, boolean stored, int damping, DataListener listener, int msInterval) {
        return addConsumer(sourceId, type, stored, damping, listener, msInterval, false);
    }

    /**
     * @param intervalMs When intervalMs is more than 0, the listener is waited on so that updates are only issued at the given frequency
     * @param always     If true, the listener will be updated every received sample.
     */
    public int addConsumer(int sourceId, DataField type, boolean stored, int damping, DataListener listener, int intervalMs, boolean always) {

        if (type == DataField.TIME) // A threshold of zero has to be applied to date / time components.
            intervalMs = 0;

        // The id is taken before incrementing, so the first consumer gets 0.
        int id = consumerCounter;
        consumerCounter++;
        if (consumers == null) {
            consumers = new ConcurrentHashMap<>(1);
        }
        // Get-or-create for this field's list; a key present with a null list is replaced as well.
        if (!consumers.containsKey(type)) {
            consumers.put(type, new CopyOnWriteArrayList<Consumer>());
        }
        if (consumers.get(type) == null) {
            consumers.remove(type);
            consumers.put(type, new CopyOnWriteArrayList<Consumer>());
        }
        consumers.get(type).add(new Consumer(id, sourceId, type, stored, damping, listener, intervalMs, always));
        Logger.logInfo("Data Store", "Registered consumer of " + UnitConversion.typeLabel(type) + " from source: " + sourceId + " with ID: " + id);
        // Start-line calculators share the consumer's id, which is how removeConsumer finds them
        // to dispose.
        if (type == DataField.DISTANCE_TO_LINE) {
            StartLineTracker calculator = new StartLineTracker(sourceId);
            distanceConsumers.put(id, calculator);
        } else if (type == DataField.TIME_TO_LINE) {
            StartLineTimeCalculator calculator = new StartLineTimeCalculator(sourceId);
            timeToLineConsumers.put(id, calculator);
        }
        return id;
    }

    /**
     * Defaults to no throttling.
     */
    public boolean updateConsumer(int id, int sourceId, DataField type, boolean stored, int damping, DataListener listener) {
        return updateConsumer(id, sourceId, type, stored, damping, listener, 0);
    }

    /**
     * Keeps the caller's id: any consumer holding it, under any field, is dropped, and a fresh one
     * is added under the new type with alwaysSend false. Its smoothing and batching state
     * therefore starts over. Returns true on every path that finishes.
     */
    public boolean updateConsumer(int id, int sourceId, DataField type, boolean stored, int damping, DataListener listener, int msInterval) {

        if (type == DataField.TIME) // A threshold of zero has to be applied to time components.
            msInterval = 0;

        if (consumers == null) {
            consumers = new ConcurrentHashMap<>(1);
        }
        if (!consumers.containsKey(type)) {
            consumers.put(type, new CopyOnWriteArrayList<Consumer>());
        }
        if (consumers.get(type) == null) {
            consumers.remove(type);
            consumers.put(type, new CopyOnWriteArrayList<Consumer>());
        }

        // Removing while iterating is allowed because a CopyOnWriteArrayList iterator walks a
        // snapshot.
        for (Map.Entry<DataField, CopyOnWriteArrayList<Consumer>> entry : consumers.entrySet()) {

            Iterator<Consumer> iterator = entry.getValue().iterator();
            while (iterator.hasNext()) {
                Consumer consumer = iterator.next();
                if (consumer.getId() == id) {
                    entry.getValue().remove(consumer);
                }
            }
        }

        consumers.get(type).add(new Consumer(id, sourceId, type, stored, damping, listener, msInterval, false));
        Logger.logInfo("Data Store", "Updated view: " + id + " to be a consumer of: " + UnitConversion.typeLabel(type) + " from source: " + sourceId + " with  damping: " + damping);
        if (type == DataField.DISTANCE_TO_LINE) {
            StartLineTracker calculator = new StartLineTracker(sourceId);
            distanceConsumers.put(id, calculator);
        } else if (type == DataField.TIME_TO_LINE) {
            StartLineTimeCalculator calculator = new StartLineTimeCalculator(sourceId);
            timeToLineConsumers.put(id, calculator);
        }
        return true;
    }

    /**
     * Returns true for any id except -999, even when nothing matched. A matching tracker is
     * disposed; otherwise a matching time calculator is closed.
     */
    public boolean removeConsumer(int id) {
        if (consumers == null) {
            consumers = new ConcurrentHashMap<>(1);
        }
        if (id == -999) {
            return false;
        }
        try {
            // Every field's list is searched, since the same id may have been re-registered under
            // another field through updateConsumer.
            for (Map.Entry<DataField, CopyOnWriteArrayList<Consumer>> entry : consumers.entrySet()) {
                Iterator<Consumer> iterator = entry.getValue().iterator();
                while (iterator.hasNext()) {
                    Consumer consumer = iterator.next();
                    if (consumer.getId() == id) {
                        entry.getValue().remove(consumer);
                        Logger.logInfo("Data Store", "Removed consumer for view id: " + id);
                    }
                }
            }
            if (distanceConsumers.containsKey(id)) {
                distanceConsumers.get(id).dispose();
                distanceConsumers.remove(id);
            } else if (timeToLineConsumers.containsKey(id)) {
                timeToLineConsumers.get(id).close();
                timeToLineConsumers.remove(id);
            }
        } catch (ConcurrentModificationException e) {
            Logger.logSevere("Data Store", "Failed to remove consumer", e);
        }
        return true;
    }
}
