/*
 * Computes the boat's distance to the start line and writes it back into the DataStore. The
 * tracker registers with DataStore as a position consumer for its own source and for each mark of
 * the current line that is not locked. Mark positions replace the stored marks, and each
 * own-position update that arrives while both marks are known yields a DISTANCE_TO_LINE value in
 * metres. Registration ids use -999 as a no-registration marker, and dispose ends all of them.
 */
package com.mivetec.windbotdisplay.api;

import com.mivetec.common.model.GeoPoint;
import com.mivetec.common.model.RaceTimes;
import com.mivetec.common.model.Unit;
import com.mivetec.windbotdisplay.Helper.DataListener;
import com.mivetec.windbotdisplay.Helper.DataPoint;
import com.mivetec.windbotdisplay.Helper.Logger;
import com.mivetec.windbotdisplay.Helper.UnitConversion;
import com.mivetec.windbotdisplay.enums.DataField;

public class StartLineTracker implements DataListener {

    /**
     * Ids returned by addConsumer, needed later to remove each registration.
     */
    int sourceRegistration;
    /**
     * -999 marks no registration and no source, and unregisterAll checks for it.
     */
    int firstPointRegistration = -999;
    int secondPointRegistration = -999;

    int sourceId;
    /**
     * Source ids of the tracked marks; -999 until a mark's source is taken from the line.
     */
    int firstPointSourceId = -999;
    int secondPointSourceId = -999;

    /**
     * Kept as given, even if it has already expired.
     */
    RaceTimes line;

    GeoPoint firstPoint;
    GeoPoint secondPoint;

    /**
     * setLine runs before sourceId is assigned; setLine does not read sourceId.
     */
    StartLineTracker(int sourceId) {
        this.setLine(DataStore.getInstance().getLatestStartLine());
        this.sourceId = sourceId;
        sourceRegistration = DataStore.getInstance().addConsumer(this.sourceId, DataField.POSITION, false, 0, this);
    }

    void dispose() {
        unregisterAll();
    }

    void setLine(RaceTimes raceTimesItem) {
        this.line = raceTimesItem;
        long now = System.currentTimeMillis();
        // an expired line is kept in the field but not used for registration
        if (raceTimesItem != null && now > raceTimesItem.getExpiry()) {
            raceTimesItem = null;
        }
        if (raceTimesItem != null) {
            // A new line replaces the marks of the earlier one, so their registrations end here.
            DataStore.getInstance().removeConsumer(firstPointRegistration);
            DataStore.getInstance().removeConsumer(secondPointRegistration);
            firstPoint = raceTimesItem.getFirstPoint();
            // A locked mark is stored from the line but gets no registration of its own.
            if (firstPoint != null && !raceTimesItem.isFirstPointLocked()) {
                firstPointSourceId = firstPoint.getSourceId();
                firstPointRegistration = DataStore.getInstance().addConsumer(firstPointSourceId, DataField.POSITION, false, 0, this);
            }
            secondPoint = raceTimesItem.getSecondPoint();
            if (secondPoint != null && !raceTimesItem.isSecondPointLocked()) {
                secondPointSourceId = secondPoint.getSourceId();
                secondPointRegistration = DataStore.getInstance().addConsumer(secondPointSourceId, DataField.POSITION, false, 0, this);
            }
        }
    }

    void unregisterAll() {
        // Each id is removed once and reset to -999, so a second call removes nothing.
        if (sourceRegistration != -999) {
            DataStore.getInstance().removeConsumer(sourceRegistration);
            sourceRegistration = -999;
        }
        if (secondPointRegistration != -999) {
            DataStore.getInstance().removeConsumer(secondPointRegistration);
            secondPointRegistration = -999;
        }
        if (firstPointRegistration != -999) {
            DataStore.getInstance().removeConsumer(firstPointRegistration);
            firstPointRegistration = -999;
        }
    }

    /**
     * Only position updates are used; these callbacks do nothing.
     */
    @Override
    public void onItemsUpdate(DataPoint[] point) {

    }

    @Override
    public void onTimeUpdate(long currentTime, boolean playback) {

    }

    @Override
    public void onItemUpdate(DataPoint point) {

    }

    @Override
    public void onPositionUpdate(GeoPoint point) {
        // Mark sources are matched before the own source, so a source that is also a mark updates
        // the mark and no distance is computed for it.
        if (point.getSourceId() == secondPointSourceId) {
            secondPoint = point;
        } else if (point.getSourceId() == firstPointSourceId) {
            firstPoint = point;
        } else if (point.getSourceId() == sourceId) {
            // A distance is produced only once both marks are known; until then, own positions are
            // ignored.
            if (firstPoint != null && secondPoint != null) {
                double distance = UnitConversion.distanceFromLinePoints(secondPoint, firstPoint, point);
                // The result is stored under the update's own source and time, in metres.
                DataStore.getInstance().addValue(point.getSourceId(), DataField.DISTANCE_TO_LINE, Unit.M, distance, point.getTime(), true, true);
            }
        } else {
            Logger.logFinest("Dist to StartLine calc", "Data from wrong source (DIST): " + point.getSourceId());
        }
    }
}
