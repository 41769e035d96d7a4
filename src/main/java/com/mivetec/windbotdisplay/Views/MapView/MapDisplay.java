/*
 * Declares what a map display accepts: marks to draw, fit-to-bounds scaling, a direction unit, a
 * GRIB bounds listener, a TWD value, a tiler, and a WCT convention with its measurements.
 */
package com.mivetec.windbotdisplay.Views.MapView;

import com.mivetec.common.model.Measurement;
import com.mivetec.common.model.Unit;
import com.mivetec.windbotdisplay.Views.MapView.model.MapMark;
import com.mivetec.windbotdisplay.enums.WctConvention;

public interface MapDisplay
{
    public void setMarks(MapMark[] marks);

    public void setAutoScale(boolean fitToBounds);

    public void setDirectionOption(Unit option);

    public void setGRIBVisualiser(BoundsListener visualiser);

    public void setTWDValue(double twdValue);

    public void setTiler(MapTiler tiler);

    public void setWCTConvention(WctConvention wctConvention);

    public void setWCTMeasurements(Measurement[] data);
}
