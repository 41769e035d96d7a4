/*
 * Draws a compass ring whose arc, dot and arrow mark a measured direction, with the direction and
 * speed values, their unit titles and their ± spreads written inside. setUnits picks display units
 * and the convention, and setMeasurement and clearMeasurement swap the sample; each one
 * invalidates so onDraw runs again. onDraw converts the sample's raw direction and speed from the
 * units the DataStore reports for the WCT fields. It turns the direction by 180 degrees when the
 * convention differs from the store's default reference. Without a sample only the ring, a
 * horizontal line and the N, S, W and E letters are drawn.
 */
package com.mivetec.windbotdisplay.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.mivetec.common.model.Measurement;
import com.mivetec.common.model.Unit;
import com.mivetec.windbotdisplay.Helper.UnitConversion;
import com.mivetec.windbotdisplay.R;
import com.mivetec.windbotdisplay.api.DataStore;
import com.mivetec.windbotdisplay.enums.DataField;
import com.mivetec.windbotdisplay.enums.WctConvention;
import com.mivetec.windbotdisplay.settings.Settings;

import java.util.Locale;

public class WCTView extends View {
    private Unit directionUnit;
    private Unit speedUnit;
    /**
     * Used for all text, the dot and the arrow, and changed during each draw. onDraw resets only
     * its size to 50, so the typeface left by the previous draw's last text carries over to the
     * compass letters.
     */
    private Paint textPaint = new Paint();
    private WctConvention viewMode;
    private Measurement measurement;
    private int ringColor;
    private int arrowColor;

    public WCTView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.BLACK);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(50);
        // E-ink screens take map_blue for the ring and other screens take top_bar; the spread arc
        // always uses start_green.
        if (Settings.getInstance().isEinkDisplay()) {
            ringColor = this.getResources().getColor(R.color.map_blue);
        } else {
            ringColor = this.getResources().getColor(R.color.top_bar);
        }
        arrowColor = this.getResources().getColor(R.color.start_green);
    }

    /**
     * onDraw passes these units to the conversions and unit titles whenever a sample is present.
     */
    public void setUnits(Unit rawDirection, Unit rawSpeed, WctConvention mode) {
        directionUnit = rawDirection;
        speedUnit = rawSpeed;
        viewMode = mode;
        invalidate();
    }

    public void setMeasurement(Measurement sample) {
        measurement = sample;
        invalidate();
    }

    public void clearMeasurement() {
        measurement = null;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        //direction comes in RAW from data store
        double direction = 0;
        double directionSpread = 0;
        double speed = 0;
        double speedSpread = 0;

        Rect bounds = new Rect();
        Matrix matrix = new Matrix();
        RectF rect = new RectF();
        RectF ringBounds = new RectF();
        Paint sectionPaint = new Paint();

        // Center x,y for the circle
        float cx = getMeasuredWidth() / 2;
        float cy = getMeasuredHeight() / 2;

        if (measurement == null) {
            direction = 0;
            directionSpread = 0;
            speed = 0;
            speedSpread = 0;
        } else {
            direction = UnitConversion.convertUnits(DataStore.getInstance().unitFor(DataField.WCT_DIRECTION), directionUnit, measurement.getDirection());

            // Example: 30 becomes (30 + 180 + 360) % 360 = 210, and 270 becomes 810 % 360 = 90.
            if (viewMode != DataStore.getInstance().getDefaultReference()) {
                direction = (direction + 180 + 360) % 360;
            }
            // The spread is used as it arrives, without unit conversion, for both the arc and its
            // ± text.
            directionSpread = measurement.getDirectionSpread();

            speedSpread = UnitConversion.convertUnits(DataStore.getInstance().unitFor(DataField.WCT_SPEED), speedUnit, measurement.getSpeedSpread());
            speed = UnitConversion.convertUnits(DataStore.getInstance().unitFor(DataField.WCT_SPEED), speedUnit, measurement.getSpeed());
        }

        // calculate the height of a 'W' to use for labelling the compass points
        textPaint.setTextSize(50);
        // The bounds of W at size 50 serve as the cell size for all four letters and the margin
        // they need.
        textPaint.getTextBounds("W", 0, 1, bounds);
        float labelHeight = (float) bounds.height();
        float labelWidth = (float) bounds.width();

        // Work out available width and height
        float bound_width = getMeasuredWidth() - (3 * labelWidth);
        float bound_height = getMeasuredHeight() - (3 * labelHeight);

        float radius;

        // The shorter side limits the radius: a taller-than-wide view uses the width, so the 600
        // by 1000 example gives 480 / 2 - 40 / 2 = 220.
        if (cy > cx) {
            radius = (bound_width / 2) - (labelWidth / 2);
        } else {
            radius = (bound_height / 2) - (labelHeight / 2);
        }

        ringBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);

        // draw compass ring
        sectionPaint.setAntiAlias(true);
        sectionPaint.setStyle(Paint.Style.STROKE);
        sectionPaint.setColor(ringColor);
        // A 40-pixel stroke makes the ring a band, and the spread arc below is drawn over it at
        // the same width.
        sectionPaint.setStrokeWidth(40);

        canvas.drawCircle(cx, cy, radius, sectionPaint);
        sectionPaint.setStrokeWidth(10);
        // Horizontal diameter across the ring at a thinner stroke.
        canvas.drawLine(cx - radius, cy, cx + radius, cy, sectionPaint);

        // draw compass points
        canvas.drawText("N", cx - (labelWidth / 2), cy - radius - 20, textPaint);
        canvas.drawText("S", cx - (labelWidth / 2), cy + radius + 20 + labelHeight, textPaint);
        canvas.drawText("W", cx - labelWidth - radius - 20, cy + labelHeight / 2, textPaint);
        canvas.drawText("E", cx + radius + 20, cy + labelHeight / 2, textPaint);

        if (measurement != null) {
            // draw the direction spread arc segment
            sectionPaint.setStrokeWidth(40);
            sectionPaint.setColor(arrowColor);
            // Canvas arc angles start at 3 o'clock and run clockwise, so 90 is subtracted to start
            // from north, and the arc spans direction ± spread. Example: direction 90 and spread
            // 15 give start -15 and sweep 30, centred on east.
            canvas.drawArc(ringBounds, (float) (direction - directionSpread - 90), (float) directionSpread * 2, false, sectionPaint);
            // Sine gives x and cosine gives y for a compass bearing, and y is subtracted below
            // because screen y grows downwards; at 90 degrees the point is (cx + radius, cy).
            double arrowX = radius * Math.sin(Math.toRadians(direction));
            double arrowY = radius * Math.cos(Math.toRadians(direction));

            //draw a solid dot on the ring at the direction
            canvas.drawCircle((float) arrowX + cx, cy - (float) arrowY, 20, textPaint);

            float arrowHeight = 1.5f * 40;
            float arrowWidth = 1.5f * 40;
            float tailLen = 40;
            float tailWidth = 10;

            // The arrow is built pointing up and centred on the ring point, then turned clockwise
            // by the direction about its own bounds centre, so 0 points north.
            Path arrowPath = createArrowPath(arrowHeight, arrowWidth, tailLen, tailWidth, cx + (float) arrowX, cy - (float) arrowY);

            //rotate
            arrowPath.computeBounds(rect, true);
            matrix.postRotate((float) direction, rect.centerX(), rect.centerY());
            arrowPath.transform(matrix);

            canvas.drawPath(arrowPath, textPaint);


            // Direction section
            String directionString = String.format(Locale.getDefault(), "%.0f", direction);

            // set a big fontsize
            textPaint.setTextSize(500);
            float actualHeight = 999;
            int fontsize = 500;
            // shrink font size until string height small enough, or down to 5 when the ring is
            // too small for any text
            while (actualHeight > radius / 3 && fontsize > 5) {
                // The fixed sample AAA.A sizes the font, so direction and speed share one size
                // however many digits they show.
                textPaint.getTextBounds("AAA.A", 0, 5, bounds);
                actualHeight = bounds.height();
                // Each pass measures at the current size and then steps 5 down, so the loop ends 5
                // below the first size whose sample fits within a third of the radius: if 100
                // first fits, fontsize ends at 95.
                fontsize -= 5;
                textPaint.setTextSize(fontsize);
            }
            textPaint.setTextSize(fontsize);
            textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            textPaint.getTextBounds(directionString, 0, directionString.length(), bounds);
            float text_height = (float) bounds.height();
            float text_width = (float) bounds.width();
            // The direction baseline sits 20 above centre and its title goes 30 above the value's
            // top; below centre the speed title comes first, then the speed value 20 below it.
            canvas.drawText(directionString, cx - text_width / 2, cy - 20, textPaint);
            // Direction label
            String directionTitle = String.format("Direction (%s)", UnitConversion.unitSymbol(directionUnit));
            // Titles use 40 percent of the value size and spreads 30 percent, truncated to whole
            // sizes.
            textPaint.setTextSize((int) (fontsize * 0.4));
            textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
            textPaint.getTextBounds(directionTitle, 0, directionTitle.length(), bounds);
            canvas.drawText(directionTitle, cx - bounds.width() / 2f, cy - 20 - text_height - 20 - 10, textPaint);

            // Speed label
            String speedTitle = String.format("Speed (%s)", UnitConversion.unitSymbol(speedUnit));
            textPaint.setTextSize((int) (fontsize * 0.4));
            textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
            textPaint.getTextBounds(speedTitle, 0, speedTitle.length(), bounds);
            float speedTitleHeight = (float) bounds.height();
            canvas.drawText(speedTitle, cx - bounds.width() / 2f, cy + speedTitleHeight + 10, textPaint);

            // Speed section
            String speedString = String.format(Locale.getDefault(), "%.1f", speed);
            textPaint.setTextSize(fontsize);
            textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            textPaint.getTextBounds(speedString, 0, speedString.length(), bounds);
            float speed_text_height = (float) bounds.height();
            float speed_text_width = (float) bounds.width();
            canvas.drawText(speedString, cx - speed_text_width / 2, cy + speed_text_height + 20 + speedTitleHeight + 10, textPaint);

            // Spread section
            // Direction spread
            textPaint.setTextSize((int) (fontsize * 0.3));
            textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
            String directionSpreadString = String.format(Locale.getDefault(), " \u00b1%.0f", directionSpread);
            textPaint.getTextBounds(directionSpreadString, 0, directionSpreadString.length(), bounds);
            // Each spread starts at the right edge of its value, and its baseline is offset by its
            // own height so its top lines up with the value's top.
            canvas.drawText(directionSpreadString, cx + text_width / 2, cy - text_height + bounds.height() - 20, textPaint);

            // Speed spread
            textPaint.setTextSize((int) (fontsize * 0.3));
            textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
            String speedSpreadString = String.format(Locale.getDefault(), " \u00b1%.1f", speedSpread);
            textPaint.getTextBounds(speedSpreadString, 0, speedSpreadString.length(), bounds);
            canvas.drawText(speedSpreadString, cx + speed_text_width / 2, cy + bounds.height() + 20 + speedTitleHeight + 10, textPaint);
        }
    }

    /**
     * Builds a filled arrow outline: a triangular head arrowWidth wide and arrowHeight tall with
     * its tip up, over a centred tail tailWidth wide and tailLen long, with the whole shape
     * centred on (x, y). With the sizes onDraw passes (60, 60, 40, 10) the shape is 60 wide and
     * 100 tall, and the tail spans 25 to 35 across it.
     */
    private Path createArrowPath(float arrowHeight, float arrowWidth, float tailLen, float tailWidth, float x, float y) {
        //center the tail on the center of the arrow
        float maxWidth = arrowWidth;
        // Horizontal centring uses the wider of head and tail.
        if (tailWidth > arrowWidth) {
            maxWidth = tailWidth;
        }

        x -= maxWidth / 2;
        y -= (arrowHeight + tailLen) / 2;

        Path p = new Path();
        p.rewind();
        p.moveTo(0 + x, 0 + y + arrowHeight);
        p.lineTo(0 + arrowWidth / 2 + x, 0 + y);
        p.lineTo(0 + arrowWidth + x, 0 + y + arrowHeight);
        p.lineTo((arrowWidth - tailWidth) / 2 + tailWidth + x, 0 + y + arrowHeight);
        p.lineTo((arrowWidth - tailWidth) / 2 + tailWidth + x, 0 + y + arrowHeight + tailLen);
        p.lineTo(0 + (arrowWidth - tailWidth) / 2 + x, 0 + y + arrowHeight + tailLen);
        p.lineTo(0 + (arrowWidth - tailWidth) / 2 + x, 0 + y + arrowHeight);
        // The outline returns to its start point, and drawing with a fill style closes it in any
        // case.
        p.lineTo(0 + x, 0 + y + arrowHeight);
        return p;
    }
}
