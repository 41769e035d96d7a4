/*
 * Draws the time-axis strip under the graphs: annotation icons along the top, HH:mm labels, and a
 * NOW marker near the right. Callers push in the time range, the pixel span it maps to, the labels
 * and the annotations, and onDraw maps each timestamp linearly to an x position. A local
 * "graph_full_redraw" broadcast re-reads the time-zone setting for the labels, and that receiver
 * stays registered until unregisterReceiver is called. onDraw also records rightLimit, the
 * boundary that isAtOrPastRightLimit tests touches against.
 */
package com.mivetec.windbotdisplay.Views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.View;

import com.mivetec.common.model.Annotation;
import com.mivetec.common.model.AnnotationType;
import com.mivetec.common.model.Unit;
import com.mivetec.windbotdisplay.Helper.TimedSample;
import com.mivetec.windbotdisplay.R;
import com.mivetec.windbotdisplay.settings.Settings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

public class XAxisLabelView extends View {
    private long minTime;
    private long maxTime;

    private Paint labelPaint = new Paint();
    private Paint linePaint;

    private Rect textBounds;

    private ArrayList<Annotation> annotations;
    private boolean annotationsOn;

    /**
     * Pixels each icon is shifted left. It stays 0 until scaleIcons shrinks an icon, then becomes
     * 12 percent of the 60-pixel width, 7.2.
     */
    private double iconOffset = 0;

    Bitmap startIcon;
    Bitmap finishIcon;
    Bitmap tideIcon;
    Bitmap poiIcon;
    Bitmap markIcon;
    Bitmap tackIcon;
    Bitmap gybeIcon;
    Bitmap crossIcon;

    /**
     * Written only by onDraw, so it is 0 before the first draw and every non-negative touch counts
     * as past it.
     */
    float rightLimit;
    /**
     * Reset to 0 on every draw; icons and labels left of it are skipped.
     */
    float leftLimit;
    /**
     * Starts at 0 because the view is not yet measured in the constructor, so every annotation
     * maps to leftOfView until setRightOfView is called.
     */
    float rightOfView;
    float leftOfView;
    private ArrayList<TimedSample> labels;

    /**
     * Formats with the default locale; the time zone is set below and again on each redraw
     * broadcast.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    public XAxisLabelView(Context context, AttributeSet att) {
        super(context, att);

        labelPaint.setAntiAlias(true);
        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setColor(Color.BLACK);
        labelPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        labelPaint.setTextAlign(Paint.Align.LEFT);
        labelPaint.setTextSize(30);

        startIcon = BitmapFactory.decodeResource(getResources(), Annotation.getIconResource(AnnotationType.START));
        finishIcon = BitmapFactory.decodeResource(getResources(), Annotation.getIconResource(AnnotationType.FINISH));
        tideIcon = BitmapFactory.decodeResource(getResources(), Annotation.getIconResource(AnnotationType.TIDE_MEASUREMENT));
        poiIcon = BitmapFactory.decodeResource(getResources(), Annotation.getIconResource(AnnotationType.POINT_OF_INTEREST));
        markIcon = BitmapFactory.decodeResource(getResources(), Annotation.getIconResource(AnnotationType.MARK_ROUNDING));
        tackIcon = BitmapFactory.decodeResource(getResources(), Annotation.getIconResource(AnnotationType.TACK));
        gybeIcon = BitmapFactory.decodeResource(getResources(), Annotation.getIconResource(AnnotationType.GYBE));
        crossIcon = BitmapFactory.decodeResource(getResources(), Annotation.getIconResource(AnnotationType.CROSS));

        linePaint = new Paint();
        linePaint.setColor(ContextCompat.getColor(context, R.color.top_bar));

        labels = new ArrayList<>();

        textBounds = new Rect();

        annotationsOn = true;
        annotations = new ArrayList<>();

        rightOfView = this.getMeasuredWidth();
        leftOfView = 0;

        // Stays registered for as long as the view lives, until unregisterReceiver releases it.
        LocalBroadcastManager.getInstance(context).registerReceiver(timeZoneReceiver, new IntentFilter("graph_full_redraw"));

        // The layout editor skips the settings lookup and keeps the format's default zone.
        if (!isInEditMode()) {
            if (Settings.getInstance().getGraphSettings().getTimeZone() == Unit.TIME_LOCAL) {
                timeFormat.setTimeZone(TimeZone.getDefault());
            } else {
                timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            }
        }
    }

    /**
     * Field initialisers run before the constructor body, so this receiver already exists when the
     * constructor registers it.
     */
    private BroadcastReceiver timeZoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Settings.getInstance().getGraphSettings().getTimeZone() == Unit.TIME_LOCAL) {
                timeFormat.setTimeZone(TimeZone.getDefault());
            } else {
                timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            }
        }
    };

    /**
     * Releases the time-zone receiver; the graph page calls it when it is destroyed.
     */
    public void unregisterReceiver() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(timeZoneReceiver);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Types not listed get null, and onDraw draws nothing for them.
     */
    private Bitmap iconFor(AnnotationType type) {
        switch (type) {
            case START:
                return startIcon;
            case FINISH:
                return finishIcon;
            case TIDE_MEASUREMENT:
                return tideIcon;
            case POINT_OF_INTEREST:
                return poiIcon;
            case MARK_ROUNDING:
                return markIcon;
            case TACK:
                return tackIcon;
            case GYBE:
                return gybeIcon;
            case CROSS:
                return crossIcon;
            default:
                return null;
        }
    }

    public void setLabels(ArrayList<TimedSample> newLabels) {
        this.labels = newLabels;
    }

    public void setRightOfView(float newRight) {
        this.rightOfView = newRight;
    }

    public void setLeftOfView(float newLeft) {
        this.leftOfView = newLeft;
    }

    public float getLeftOfView() {
        return leftOfView;
    }

    public float getRightOfView() {
        return rightOfView;
    }

    /**
     * True for touchX >= rightLimit, which onDraw sets 5 pixels left of where NOW is drawn.
     */
    public boolean isAtOrPastRightLimit(double touchX) {
        return !(touchX < this.rightLimit);
    }

    /**
     * Fractions are truncated to whole milliseconds.
     */
    public void setTimeRange(double min, double max) {
        this.minTime = (long) min;
        this.maxTime = (long) max;
    }

    public void setAnnotations(ArrayList<Annotation> newAnnotations) {
        this.annotations = newAnnotations;
    }

    public long getMinTime(boolean withOffset) {
        // With the offset, the general settings' last-updated value is added.
        if (withOffset)
            return this.minTime + Settings.getInstance().getGeneralSettings().getLastUpdated();
        else
            return this.minTime;
    }

    public void setMin(long newMin) {
        this.minTime = newMin;
    }

    public long getMaxTime(boolean withOffset) {
        if (withOffset)
            return this.maxTime + Settings.getInstance().getGeneralSettings().getLastUpdated();
        else
            return this.maxTime;
    }

    public boolean getAnnotationsOn() {
        return this.annotationsOn;
    }

    public void setMax(long newMax) {
        this.maxTime = newMax;
    }

    /**
     * Any icon taller than height is replaced by a copy 60 wide and (int) height tall. Because the
     * copy is kept, later draws at the same height leave it alone, and a smaller height later
     * scales it down again from the copy.
     */
    public void scaleIcons(float height) {
        if (startIcon.getHeight() > height) {
            startIcon = Bitmap.createScaledBitmap(startIcon, 60, (int) height, true);
            iconOffset = startIcon.getWidth() * 0.12;
        }
        if (markIcon.getHeight() > height) {
            markIcon = Bitmap.createScaledBitmap(markIcon, 60, (int) height, true);
            iconOffset = markIcon.getWidth() * 0.12;
        }
        if (finishIcon.getHeight() > height) {
            finishIcon = Bitmap.createScaledBitmap(finishIcon, 60, (int) height, true);
            iconOffset = finishIcon.getWidth() * 0.12;
        }
        if (poiIcon.getHeight() > height) {
            poiIcon = Bitmap.createScaledBitmap(poiIcon, 60, (int) height, true);
            iconOffset = poiIcon.getWidth() * 0.12;
        }
        if (tackIcon.getHeight() > height) {
            tackIcon = Bitmap.createScaledBitmap(tackIcon, 60, (int) height, true);
            iconOffset = tackIcon.getWidth() * 0.12;
        }
        if (gybeIcon.getHeight() > height) {
            gybeIcon = Bitmap.createScaledBitmap(gybeIcon, 60, (int) height, true);
            iconOffset = gybeIcon.getWidth() * 0.12;
        }
        if (crossIcon.getHeight() > height) {
            crossIcon = Bitmap.createScaledBitmap(crossIcon, 60, (int) height, true);
            iconOffset = crossIcon.getWidth() * 0.12;
        }
        if (tideIcon.getHeight() > height) {
            tideIcon = Bitmap.createScaledBitmap(tideIcon, 60, (int) height, true);
            iconOffset = tideIcon.getWidth() * 0.12;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // NOW and the time labels are laid out within 85 percent of the measured width.
        float viewWidth = (float) (this.getMeasuredWidth() * 0.85);
        float viewHeight = this.getMeasuredHeight();

        // Pixels per millisecond: a 600-pixel span over 600,000 ms gives 0.001. The arithmetic is
        // float, so equal min and max yield infinity or NaN rather than an exception.
        double xScaling = (rightOfView - leftOfView) / (maxTime - minTime);

        labelPaint.setColor(Color.BLACK);
        leftLimit = 0;
        textBounds.setEmpty();
        if (annotationsOn) {

            // Icons are scaled to the strip's full height before any are drawn.
            scaleIcons(viewHeight);

            for (Annotation note : annotations) {
                // Example: with minTime 0 and the scale above, a note at 300,000 ms lands 300
                // pixels right of leftOfView; notes at or left of x 0 are skipped.
                double xPos = ((double) note.getTime() - minTime) * xScaling + leftOfView;
                if (xPos > leftLimit && iconFor(note.getType()) != null) {
                    canvas.drawBitmap(iconFor(note.getType()), (float) (xPos - iconOffset), 0, null);
                }
            }
        }

        labelPaint.setColor(Color.BLACK);

        labelPaint.setTextSize(30);
        labelPaint.getTextBounds("NOW", 0, 3, textBounds);
        // NOW is right-aligned 5 pixels inside viewWidth and centred vertically, since the
        // baseline sits half the text height below the middle.
        canvas.drawText("NOW", viewWidth - textBounds.width() - 5, viewHeight / 2 + textBounds.height() / 2, labelPaint);
        rightLimit = viewWidth - textBounds.width() - 10;

        labelPaint.setColor(Color.BLACK);

        for (TimedSample label : labels) {
            textBounds.setEmpty();
            String timeLabel = timeFormat.format(label.timestamp);
            labelPaint.getTextBounds(timeLabel, 0, timeLabel.length(), textBounds);
            float textHeight = textBounds.height();
            float textWidth = textBounds.width();

            float xpos;
            // value is a percentage of viewWidth, and the label is centred on that point. 0 pins
            // it flush at x 0 instead of half off the left edge. Example: value 50, viewWidth 850,
            // leftOfView 0 and a 60-pixel label give x 395.
            if (label.value == 0f) {
                xpos = 0;
            } else {
                xpos = (label.value) / 100f * viewWidth + leftOfView - textWidth / 2;
            }
            float ypos = textHeight / 2 + viewHeight / 2;

            // A label is drawn only if it fits wholly between leftLimit and rightLimit, so none
            // overlaps NOW or hangs off the left.
            if ((xpos >= leftLimit) && (textBounds.width() + xpos <= rightLimit)) {
                canvas.drawText(timeLabel, xpos, ypos, labelPaint);
            }
        }
    }
}
