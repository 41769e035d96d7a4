/*
 * Draws a light-grey grid of latitude and longitude lines for the bounds last passed to setBounds.
 * setBounds stores the edges and posts a redraw. onDraw reads the measured size and calls the two
 * line helpers, which pick a power-of-ten spacing from each span and map each line's degree offset
 * to pixels.
 */
package com.mivetec.windbotdisplay.Views.MapView.Implementation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Blank tiler view that just shows bounds as lines.
 */
public class BlankTilerView extends View
{

    /**
     * These are copied from the measured size at the start of each onDraw, before the line helpers
     * read them.
     */
    private float viewWidth, viewHeight;
    private double westLon, eastLon, northLat, southLat;
    private Paint paint = new Paint();

    public BlankTilerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.LTGRAY);
        paint.setStrokeWidth(2);
        paint.setAlpha(0xFF);
    }

    public void setBounds(double northLat, double southLat, double eastLon, double westLon)
    {
        this.northLat = northLat;
        this.southLat = southLat;
        this.eastLon = eastLon;
        this.westLon = westLon;

        invalidateView();
    }

    public void invalidateView()
    {
        // Posting runs invalidate on the UI thread, so setBounds may be called from another
        // thread.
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
        drawGrid(canvas);
    }

    private void drawGrid(Canvas canvas)
    {
        drawVerticalLines(canvas);
        drawHorizontalLines(canvas);
    }

    private void drawHorizontalLines(Canvas canvas)
    {
        double deltaY = Math.abs(northLat - southLat);
        int decimals = 0;
        // The loop finds the smallest power of ten that lifts the span to at least one, capped at
        // ten so that a zero span still ends it. A span of 0.05 stops at 2, which gives an
        // interval of 0.01.
        while(decimals < 10 && !((Math.pow(10.0, decimals) * deltaY) >= 1)){
            decimals++;
        }
        double interval = Math.pow(10.0, -decimals);
        // Java's % keeps the sign of southLat, so 10.3 gives 11 while -10.3 gives -9.
        double firstLatitude = southLat - (southLat % interval) + interval; // round up to next even number
        // With south 10.3 and north 12.8, the span is 2.5, the interval is 1 and the quantity is
        // 3. The lines fall at 11, 12 and 13, and the last one lands above the top edge.
        int quantity = (int)(deltaY / interval) + 1; // account for the one we rounded

        for(int i = 0; i < quantity; i++)
        {
            double currentLatitude = firstLatitude + (interval * i);
            double deltaDegrees = northLat - currentLatitude;
            // The scale maps northLat to y 0 and southLat to the bottom edge.
            double pixelFactor = viewHeight/deltaY;
            float pixelsFromTop = (float) (deltaDegrees * pixelFactor);

            canvas.drawLine(0, pixelsFromTop, viewWidth, pixelsFromTop, paint);
        }
    }

    private void drawVerticalLines(Canvas canvas)
    {
        double deltaX = Math.abs(westLon - eastLon);
        int decimals = 0;
        while(decimals < 10 && !((Math.pow(10.0, decimals) * deltaX) >= 1)){
            decimals++;
        }
        // The same spacing rule is applied to the longitude span, starting from westLon.
        double interval = Math.pow(10.0, -decimals);
        double firstLongitude = westLon - (westLon % interval) + interval; // round up to next even number
        int quantity = (int)(deltaX / interval) + 1; // account for the one we rounded

        for(int i = 0; i < quantity; i++)
        {
            double currentLongitude = firstLongitude + (interval * i);
            double deltaDegrees = currentLongitude - westLon;
            double pixelFactor = viewWidth/deltaX;
            // Measured from the west edge, so x grows eastward like the marks drawn over it.
            float pixelsFromLeft = (float) (deltaDegrees * pixelFactor);

            canvas.drawLine(pixelsFromLeft, 0, pixelsFromLeft, viewHeight, paint);
        }
    }
}
