/*
 * Receives map bounds as a BoundsListener, stores the four edges and posts a redraw. Each draw
 * reads the measured size and then hands the canvas to drawGrib.
 */
package com.mivetec.windbotdisplay.Views.MapView.Implementation;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.mivetec.windbotdisplay.Views.MapView.BoundsListener;

public class StandardGRIBView extends View implements BoundsListener
{

    private final String label = "GRIB View";
    /**
     * These stay at zero until the first onBoundsChanged call.
     */
    private double northLat, southLat, eastLon, westLon;
    private float viewWidth, viewHeight;

    public StandardGRIBView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public void onBoundsChanged(double northLat, double southLat, double eastLon, double westLon)
    {
        this.northLat = northLat;
        this.southLat = southLat;
        this.eastLon = eastLon;
        this.westLon = westLon;

        invalidateView();
    }

    public void invalidateView()
    {
        // invalidate must run on the UI thread, so it is posted here, which lets onBoundsChanged
        // be called from any thread.
        this.post(new Runnable(){
            @Override
            public void run() {
                invalidate();
            }
        });
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
        drawGrib(canvas);
    }

    private void drawGrib(Canvas canvas)
    {
    }
}
