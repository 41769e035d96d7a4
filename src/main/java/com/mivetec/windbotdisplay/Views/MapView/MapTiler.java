/*
 * Declares a tile source driven by lat/lon bounds and zoom, with lifecycle calls and state
 * restored from a Bundle.
 */
package com.mivetec.windbotdisplay.Views.MapView;

import android.os.Bundle;

public interface MapTiler
{
    public void start();

    public void setBounds(double minLat, double maxLat, double minLon, double maxLon);

    public void setZoom(int zoomLevel);

    public void restoreState(Bundle savedState);

    public void pause();

    public void trimMemory();

    public void release();
}
