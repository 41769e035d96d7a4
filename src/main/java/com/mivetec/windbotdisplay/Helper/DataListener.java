/*
 * Receives data points singly or in batches, time updates with a live flag, and position updates.
 */
package com.mivetec.windbotdisplay.Helper;

import com.mivetec.common.model.GeoPoint;

public interface DataListener {
    void onItemUpdate(DataPoint item);

    void onTimeUpdate(long time, boolean isLive);

    void onItemsUpdate(DataPoint[] items);

    void onPositionUpdate(GeoPoint position);
}
