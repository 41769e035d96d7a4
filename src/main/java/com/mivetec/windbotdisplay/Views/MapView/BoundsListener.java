/*
 * Receives the four edges of a map area whenever they change.
 */
package com.mivetec.windbotdisplay.Views.MapView;

public interface BoundsListener
{
    public void onBoundsChanged(double northLat, double southLat, double eastLon, double westLon);
}
