/*
 * Test listener that records what DataStore hands a display consumer of one field of one device.
 * Readings.of builds one and registers it at once. Values and positions accumulate for polling and
 * assertions, and time updates are ignored.
 */
package com.mivetec.windbotdisplay.api;

import com.mivetec.common.model.GeoPoint;
import com.mivetec.windbotdisplay.Helper.DataListener;
import com.mivetec.windbotdisplay.Helper.DataPoint;
import com.mivetec.windbotdisplay.enums.DataField;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** What a display consumer of one field of one device is handed by DataStore: {time, value, wall clock}. */
class Readings implements DataListener
{
    /**
     * Copy-on-write, so a test can iterate or poll the list while updates are being appended.
     */
    final List<double[]> values = new CopyOnWriteArrayList<>();
    final List<GeoPoint> positions = new CopyOnWriteArrayList<>();

    static Readings of(int deviceId, DataField field)
    {
        Readings readings = new Readings();
        DataStore.getInstance().addConsumer(deviceId, field, false, 0, readings);
        return readings;
    }

    double last()
    {
        // Value of the newest reading; this throws when nothing has arrived yet.
        return values.get(values.size() - 1)[1];
    }

    @Override
    public void onItemUpdate(DataPoint item)
    {
        values.add(new double[] {item.getPoint().getX(), item.getPoint().getY(), System.currentTimeMillis()});
    }

    @Override
    public void onItemsUpdate(DataPoint[] items)
    {
        // A batch is split into single updates, so values holds one entry per point.
        for (DataPoint item : items)
        {
            onItemUpdate(item);
        }
    }

    @Override
    public void onPositionUpdate(GeoPoint position)
    {
        positions.add(position);
    }

    @Override
    public void onTimeUpdate(long time, boolean isLive) {}
}
