/*
 * Adapts a BlankTilerView to MapTiler. Only setBounds does work: it passes its four arguments
 * through in the same order. The start, zoom, restore, pause, trim and release calls have empty
 * bodies, so their order has no effect.
 */
package com.mivetec.windbotdisplay.Views.MapView.Implementation;

import android.os.Bundle;

import com.mivetec.windbotdisplay.Views.MapView.MapTiler;

public class TilerAdapter implements MapTiler
{
    private BlankTilerView view;

    public TilerAdapter(BlankTilerView view)
    {
        this.view = view;
    }

    @Override
    public void setBounds(double minLat, double maxLat, double minLon, double maxLon)
    {
        view.setBounds(minLat, maxLat, minLon, maxLon);
    }

    @Override
    public void start() {}

    @Override
    public void setZoom(int zoomLevel) {}

    @Override
    public void restoreState(Bundle savedState) {}

    @Override
    public void pause() {}

    @Override
    public void trimMemory() {}

    @Override
    public void release() {}
}
