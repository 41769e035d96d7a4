/*
 * Draws a pannable, zoomable plan view of race marks, current readings and a wind arrow,
 * projecting latitude and longitude to screen pixels with one pixels-per-degree scale shared by
 * both axes. Each onDraw first rebuilds the four edge coordinates from that scale and the view
 * size and hands them to the tiler and GRIB visualiser. It then draws readings, marks with their
 * connecting lines, and a scale bar, in that order. Touch gestures and a background auto-fit task
 * both work by rewriting the same edge and scale fields, which the next onDraw reads. The
 * MapDisplay setters store their value (some also log), and setMarks alone also requests a redraw.
 */
package com.mivetec.windbotdisplay.Views.MapView.Implementation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.mivetec.common.model.Measurement;
import com.mivetec.common.model.Unit;
import com.mivetec.windbotdisplay.Helper.GeoPoint;
import com.mivetec.windbotdisplay.Helper.Logger;
import com.mivetec.windbotdisplay.Helper.UnitConversion;
import com.mivetec.windbotdisplay.R;
import com.mivetec.windbotdisplay.Views.MapView.BoundsListener;
import com.mivetec.windbotdisplay.Views.MapView.MapDisplay;
import com.mivetec.windbotdisplay.Views.MapView.MapTiler;
import com.mivetec.windbotdisplay.Views.MapView.model.MapMark;
import com.mivetec.windbotdisplay.Views.MapView.model.MarkType;
import com.mivetec.windbotdisplay.api.DataStore;
import com.mivetec.windbotdisplay.enums.DataField;
import com.mivetec.windbotdisplay.enums.WctConvention;
import com.mivetec.windbotdisplay.settings.GeneralSettings;
import com.mivetec.windbotdisplay.settings.Settings;

import java.util.ArrayList;
import java.util.Locale;

public class StandardMapView extends View implements MapDisplay
{
    private final String logTag = "MAP";
    /**
     * Wind direction in degrees; -999.9 means none has been set, and drawMarks then leaves out the
     * arrow.
     */
    public double twd;
    /**
     * Target unit handed to UnitConversion.convertDeclination for every direction label; starts as
     * Unit.MAG.
     */
    private Unit bearingMode;
    /**
     * Read from the DataStore once, when the view is constructed; drawWindReadings turns a
     * reading's direction round by 180° whenever wctConvention differs from it.
     */
    private WctConvention defaultConvention = DataStore.getInstance().getDefaultReference();
    private WctConvention wctConvention;
    private MapTiler tiler;
    private double westLon;
    private double eastLon;
    private double southLat;
    private double northLat;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    /**
     * True from a fit task's onPreExecute until its onPostExecute, so drawMarks runs at most one
     * fit at a time.
     */
    private boolean autoScaling = false;
    /**
     * Factor applied to pixelsPerDegree when computeViewport must zoom out; 0.3 makes each step
     * show about 3.3 times as many degrees across the view.
     */
    private final double zoomStep = 0.3;
    /**
     * Screen pixels per degree, used unchanged for both latitude and longitude; -999.9 until the
     * first fitBounds derives it from the view width.
     */
    private double pixelsPerDegree;
    /**
     * Event time of the last two-finger move seen by the e-ink pan handler, in the MotionEvent
     * uptime base.
     */
    private long lastTouchTime = 0;
    /**
     * Wall-clock milliseconds before which drawMarks starts no new auto-fit; set two seconds ahead
     * whenever a fit starts.
     */
    private long autoScaleUntil;
    private float lastTouchX;
    private float lastTouchY;
    /**
     * Measured size, refreshed at the top of every onDraw; projection, icon size and the
     * background fit all read these.
     */
    private float viewWidth;
    private float viewHeight;
    private Paint textPaint;
    private Paint linePaint;
    Bitmap flagBitmap;
    Bitmap committeeBoatBitmap;
    Bitmap startPinBitmap;
    Bitmap orangeBuoyBitmap;
    Bitmap blackBuoyBitmap;
    /**
     * Current readings with start and end positions; null means nothing to draw and nothing extra
     * to fit.
     */
    private Measurement[] wctReadings;
    Bitmap stickInBitmap;
    Bitmap stickOutBitmap;
    private BoundsListener gribVisualiser;
    private DashPathEffect dashEffect;
    /**
     * Two-finger moves further apart in time than this only reset the e-ink pan reference and do
     * not scroll.
     */
    private final long touchIntervalMs = 50;
    /**
     * When true, drawMarks may launch a fit task and gestures clear the stored auto-fit setting.
     */
    private boolean autoScale;
    /**
     * Zoom-out limit in metres, compared in onScale with the width of the window measured along
     * its south edge.
     */
    private int maxScaleDistance;
    /**
     * Icon and text height is the view height divided by this, e.g. 40 px on a 1000 px tall view.
     */
    private int iconDivisor;
    private int labelGap;
    /**
     * Lines to draw from a mark to other marks or to start-line geometry; cleared and refilled on
     * each drawMarks pass.
     */
    ArrayList<MarkEntry> markLinks;
    /**
     * Starts as an empty array, so drawing and fitting can loop over it before setMarks is first
     * called.
     */
    private MapMark[] marks;

    public StandardMapView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        autoScale = true;
        maxScaleDistance = 50000;
        iconDivisor = 25;
        labelGap = 35;
        bearingMode = Unit.MAG;
        dashEffect = new DashPathEffect(new float[] { 10, 10 }, 0);
        // Both sentinels are compared with == -999.9 elsewhere, so they must keep exactly this
        // value.
        twd = -999.9;
        pixelsPerDegree = -999.9;
        markLinks = new ArrayList<MarkEntry>();
        autoScaleUntil = 0;

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setColor(Color.BLACK);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(30);

        linePaint = new Paint();
        linePaint.setColor(Color.parseColor("#a3ccff"));

        // Decoded at full resource size; scaleIcons shrinks them to the symbol height on the first
        // draw.
        flagBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.place_flag);
        committeeBoatBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.committee_boat);
        startPinBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.start_pin);
        orangeBuoyBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.buoy_orange);
        blackBuoyBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.buoy_black);
        stickInBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.stick_in);
        stickOutBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.stick_out);

        // Starting window of 0.002919° by 0.001124°, about 226 m wide at this latitude; the first
        // fitBounds keeps its centre and width and stretches the latitude span to the view's
        // aspect ratio.
        westLon = 170.502849;
        eastLon = 170.505768;
        southLat = -45.878169;
        northLat = -45.877045;


        // scrollListener and scaleListener are field initialisers, which Java runs after super()
        // and before this body, so both are already assigned here.
        gestureDetector = new GestureDetector(context, scrollListener);
        scaleDetector = new ScaleGestureDetector(context, scaleListener);

        marks = new MapMark[0];
        // wctConvention comes from general settings while defaultConvention comes from the
        // DataStore; when the two differ, reading directions are reversed when drawn.
        wctConvention = GeneralSettings.getInstance().getWctConvention();

    }

    @Override
    public void setTWDValue(double value)
    {
        // Only stored; the arrow changes at the next invalidate, as with the other value setters
        // here.
        this.twd = value;
    }

    @Override
    public void setWCTMeasurements(Measurement[] data)
    {
        // Replaces the array reference; the next draw and any fit whose worker runs after this use
        // the new readings.
        wctReadings = data;
    }

    @Override
    public void setDirectionOption(Unit option)
    {
        Logger.logFinest(logTag, "Setting direction output: " + option);
        this.bearingMode = option;
    }

    @Override
    public void setWCTConvention(WctConvention convention)
    {
        this.wctConvention = convention;
    }


    @Override
    public void setMarks(MapMark[] marks)
    {
        // redraw posts the invalidate to the UI thread, so marks can be handed in from a worker
        // thread.
        this.marks = marks;
        redraw();
    }

    /**
     * Turns GestureDetector callbacks into map panning; only a scroll with two pointers down moves
     * the window.
     */
    private final GestureDetector.SimpleOnGestureListener scrollListener = new GestureDetector.SimpleOnGestureListener()
    {
        @Override
        public boolean onDown(MotionEvent e)
        {
            // Returning true from onDown makes GestureDetector keep delivering the rest of the
            // gesture, including onScroll.
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float dX, float dY)
        {
            // One-finger drags are consumed but ignored, so panning always needs two fingers.
            if (e1.getPointerCount() == 2 || e2.getPointerCount() == 2)
            {
                return scrollBy(dX, dY);
            }
            else
            {
                return true;
            }
        }

        // dX and dY follow GestureDetector's convention of previous minus current position, so a
        // finger moving left gives positive dX and the window moves east. Example: dX = 100 at
        // 342583 px/degree shifts both longitude edges by about 0.00029°. Both edges of each axis
        // move by the same amount, so span and scale stay fixed.
        private boolean scrollBy(float dX, float dY)
        {
            cancelAutoScale();
            // Latitude grows northward while screen y grows downward, so a positive dY (finger
            // moving up) lowers both latitude edges and the window moves south.
            northLat = northLat - dY / pixelsPerDegree;
            southLat = southLat - dY / pixelsPerDegree;
            eastLon = eastLon + dX / pixelsPerDegree;
            westLon = westLon + dX / pixelsPerDegree;
            invalidate();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            // Flings are consumed without any momentum scrolling.
            return true;
        }


    };


    @Override
    public boolean onTouchEvent(MotionEvent event)
    {

        // |= does not short-circuit, so the scale detector sees every event even after the gesture
        // detector returned true.
        boolean result = gestureDetector.onTouchEvent(event);
        result |= scaleDetector.onTouchEvent(event);

        // On e-ink displays two-finger pans are also driven by hand from raw move events.
        if (Settings.getInstance().isEinkDisplay())
        {
            result |= handleTwoFingerTouch(event);
        }

        return result;

    }

    /**
     * Follows pointer 0 through consecutive two-finger ACTION_MOVE events and feeds the negated
     * movement into onScroll, matching GestureDetector's previous-minus-current sign. Passing the
     * same two-pointer event as both arguments satisfies onScroll's pointer-count test.
     */
    private boolean handleTwoFingerTouch(MotionEvent event)
    {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_MOVE && event.getPointerCount() == 2)
        {

                // Only moves within 50 ms of the previous one scroll; after a longer pause the
                // move just records a new reference, so the map does not jump by the gap from the
                // stale position.
                if (event.getEventTime() - lastTouchTime < touchIntervalMs)
                {

                    scrollListener.onScroll(event, event, -(event.getX() - lastTouchX), -(event.getY() - lastTouchY));

                }

            // Runs on every two-finger move, including those that only reset the reference.
            cancelAutoScale();

            lastTouchX = event.getX();
            lastTouchY = event.getY();
            lastTouchTime = event.getEventTime();

        }
        // Always reports the event as consumed.
        return true;
    }

    /**
     * Changes only the stored auto-fit map setting; the autoScale field itself changes only
     * through setAutoScale.
     */
    private void cancelAutoScale()
    {
        if (autoScale)
        {
            Logger.logFinest(logTag, "Cancelling autoscale");
            Settings.getInstance().getMapSettings().setAutoFit(false);
        }
    }

    private final ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.OnScaleGestureListener()
    {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector)
        {
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector)
        {
        }

        // Zooming out (scale factor at or below 1) is refused once the south edge spans more than
        // maxScaleDistance metres, while zooming in is always allowed. Only pixelsPerDegree
        // changes here; the next fitBounds rebuilds the edges about the current centre. Example:
        // factor 1.2 at 342583 px/degree gives about 411100 px/degree, shrinking a 226 m window to
        // about 188 m.
        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            if ((distanceMetres(new com.mivetec.common.model.GeoPoint(0L, southLat, westLon), new com.mivetec.common.model.GeoPoint(0L, southLat, eastLon)) > maxScaleDistance) && detector.getScaleFactor() <= 1.0)
            {
            }
            else
            {
                pixelsPerDegree = pixelsPerDegree * detector.getScaleFactor();
                cancelAutoScale();
                invalidate();
            }
            return true;
        }

    };

    @Override
    public void setTiler(MapTiler tiler)
    {
        this.tiler = tiler;
    }

    @Override
    public void setGRIBVisualiser(BoundsListener visualiser)
    {
        this.gribVisualiser = visualiser;
    }

    /**
     * fitBounds must run first, because it sets pixelsPerDegree on the first frame and makes the
     * edges agree with the current size before anything is projected. Readings are drawn before
     * marks, so mark icons and lines sit above them and the scale bar above all.
     */
    @Override
    public void onDraw(Canvas canvas)
    {
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
        fitBounds(canvas);
        drawWindReadings(canvas);
        drawMarks(canvas);
        drawScaleBar(canvas);
    }

    /**
     * Screen x relative to the west edge. Both branches compute the same value, as in latToY.
     */
    private double lonToX(double lon, double westLon, double pixelsPerDegree)
    {
        // Example: a longitude 0.001° east of westLon at 342583 px/degree lands at x ≈ 342.6, and
        // points west of the edge give negative x.
        double x;
        if (lon > 0)
        {
            x = (lon - westLon) * pixelsPerDegree;
        }
        else
        {
            x = (lon - westLon) * pixelsPerDegree;
        }
        return x;
    }

    /**
     * y counts down from the north edge, so southern points get larger y. Example: with northLat
     * -45.876731 and 342583 px/degree, latitude -45.877607 gives y ≈ 300, the middle of a 600 px
     * tall view.
     */
    private double latToY(double lat, double northLat, double pixelsPerDegree)
    {
        double y;
        if (lat > 0)
        {
            y = (northLat - lat) * pixelsPerDegree;
        }
        else
        {
            y = (northLat - lat) * pixelsPerDegree;
        }
        return y;
    }

    /**
     * Resets each span to view size divided by pixelsPerDegree, centred on the old midpoint, so
     * the window matches the view at the current scale. Example with the starting window on a 1000
     * by 600 view: pixelsPerDegree = 1000 / 0.002919 ≈ 342583, the latitude span becomes 600 /
     * 342583 ≈ 0.001751°, and north and south land at -45.877607 ± 0.000876. The listeners are
     * told the edges on every frame, even when nothing moved.
     */
    public void fitBounds(Canvas canvas)
    {

        double widthLon = Math.abs(eastLon - westLon);
        double heightLat = Math.abs(northLat - southLat);

        // First frame only: the scale comes from the width, so the starting longitude span fills
        // the view exactly.
        if (pixelsPerDegree == -999.9)
        {
            pixelsPerDegree = viewWidth / widthLon;
        }

        // The exact != test acts as a change check; when the ratio already matches, the edges are
        // left as they are.
        if ((viewHeight / heightLat) != pixelsPerDegree)
        {
            double centreLat = (northLat + southLat) / 2;
            northLat = centreLat + (viewHeight / pixelsPerDegree) / 2;
            southLat = centreLat - (viewHeight / pixelsPerDegree) / 2;
        }

        if ((viewWidth / widthLon) != pixelsPerDegree)
        {
            double centreLon = (eastLon + westLon) / 2;
            westLon = centreLon - (viewWidth / pixelsPerDegree) / 2;
            eastLon = centreLon + (viewWidth / pixelsPerDegree) / 2;
        }

        // Both listeners receive the edges in north, south, east, west order.
        if (tiler != null)
        {
            tiler.setBounds(northLat, southLat, eastLon, westLon);
        }

        if (gribVisualiser != null)
        {
            gribVisualiser.onBoundsChanged(northLat, southLat, eastLon, westLon);
        }

    }

    /**
     * Each selected mark is projected and its screen position stored on the mark through
     * setEstimatedHeading (x) and setEstimatedSpeed (y); the link pass later reads those back as
     * line ends. Marks outside the window are not drawn but still get a position when their
     * coordinates are usable, so lines can run off screen to them. Afterwards it may start a
     * background fit of the window.
     */
    public void drawMarks(Canvas canvas)
    {

        float symbolHeight = viewHeight / iconDivisor;
        // Must precede the drawBitmap calls, whose half-symbolHeight offsets centre an icon only
        // once it is symbolHeight tall.
        scaleIcons(symbolHeight);

        textPaint.setTextSize(symbolHeight);

        // The arrow is built tip-up by buildMarkerPath centred at (viewWidth - 90, 90), near the
        // top-right corner, and then rotated about its own bounds centre.
        if (twd != -999.9)
        {
            Matrix matrix = new Matrix();

            RectF original = new RectF();

            Path arrow = buildMarkerPath(25 * 1.5f, 25 * 1.5f, 25 * 2f, 25 / 4f, (viewWidth - 100) + 10, 100 - 10);

            arrow.computeBounds(original, true);

            // Rotating by twd + 180 points the tip where the wind blows to. Example: twd 90 gives
            // 270° clockwise, so the tip points west; twd 0 gives 180, tip down. Adding 360 keeps
            // the result non-negative for twd down to -360, since Java's % keeps the dividend's
            // sign.
            float arrowRotation = (float) (twd + 180 + 360) % 360.0f;

            matrix.postRotate(arrowRotation, original.centerX(), original.centerY());

            arrow.transform(matrix);

            canvas.drawPath(arrow, textPaint);
        }

        ArrayList<GeoPoint> fitPoints = new ArrayList<GeoPoint>();
        // Cleared so this frame's links come only from the marks drawn below.
        markLinks.clear();

        for (MapMark mark : marks)
        {
            // Drops last frame's screen position before this frame decides whether to store a new
            // one.
            mark.clearEstimate();

            // Marks that are not selected are neither drawn, linked nor fitted.
            if (mark.isSelected())
            {
                // Selected marks that are not visible are drawn at alpha 150 instead of fully
                // opaque.
                if (mark.isVisible())
                {
                    textPaint.setAlpha(255);
                }
                else
                {
                    textPaint.setAlpha(150);
                }

                double lat = mark.getLatitude();
                double lon = mark.getLongitude();

                // Only coordinates strictly inside (-180, 180) on both axes count; other marks are
                // left out of the fit and get no screen position.
                if (lat > -180 && lat < 180 && lon > -180 && lon < 180)
                {
                    fitPoints.add(new GeoPoint(lat, lon));
                }

                double x = -999;
                double y = -999;

                // Strict comparisons, so a mark exactly on an edge counts as outside and is not
                // drawn.
                if (lat > southLat && lat < northLat && lon < eastLon && lon > westLon)
                {
                    x = lonToX(lon, westLon, pixelsPerDegree);
                    y = latToY(lat, northLat, pixelsPerDegree);


                    mark.setEstimatedHeading(x);
                    mark.setEstimatedSpeed(y);
                }
                else
                {
                    if (lat > -180 && lat < 180 && lon > -180 && lon < 180)
                    {
                        mark.setEstimatedHeading(lonToX(lon, westLon, pixelsPerDegree));
                        mark.setEstimatedSpeed(latToY(lat, northLat, pixelsPerDegree));
                    }
                    // Off-screen marks skip icons and labels but keep their stored position for
                    // the link pass.
                    continue;
                }

                // Drawn types may queue links: committee boat to pin, pin to ideal committee boat,
                // and top mark to the middle of the start line and to the reference mark. The
                // third MarkEntry argument is the line's alpha. Ideal committee boat and reference
                // mark draw nothing themselves but still have positions for lines to end at.
                switch (mark.getType())
                {
                    case IDEAL_COMMITTEE_BOAT:
                        break;
                    case COMMITTEE_BOAT:
                        canvas.drawBitmap(committeeBoatBitmap, (float) x - symbolHeight / 2, (float) y - symbolHeight / 2, textPaint);
                        markLinks.add(new MarkEntry(mark, MarkType.PIN, 150));
                        break;
                    case PIN:
                        canvas.drawBitmap(startPinBitmap, (float) x - symbolHeight / 2, (float) y - symbolHeight / 2, textPaint);
                        markLinks.add(new MarkEntry(mark, MarkType.IDEAL_COMMITTEE_BOAT, 100));
                        break;
                    case TOP_MARK:
                        canvas.drawBitmap(orangeBuoyBitmap, (float) x - symbolHeight / 2, (float) y - symbolHeight / 2, textPaint);
                        markLinks.add(new MarkEntry(mark, MarkType.MIDDLE_OF_START_LINE, 150));
                        markLinks.add(new MarkEntry(mark, MarkType.REFERENCE_MARK, 100));
                        break;
                    case REFERENCE_MARK:
                        break;
                    case DEVICE:
                        canvas.drawBitmap(blackBuoyBitmap, (float) x - symbolHeight / 2, (float) y - symbolHeight / 2, textPaint);
                        // The alignment stays LEFT for the rest of the frame; the fresh-data
                        // labels and later marks draw with it until drawScaleBar sets CENTER.
                        textPaint.setTextAlign(Paint.Align.LEFT);
                        canvas.drawText(mark.getLabel(), (float) x + symbolHeight / 2, (float) y, textPaint);
                        break;
                    default:
                        // Any other type gets a flag at alpha 100, overriding the visibility alpha
                        // set above.
                        textPaint.setAlpha(100);
                        canvas.drawBitmap(flagBitmap, (float) x - symbolHeight / 2, (float) y - symbolHeight / 2, textPaint);
                        textPaint.setTextAlign(Paint.Align.LEFT);
                        canvas.drawText(mark.getLabel(), (float) x + symbolHeight / 2, (float) y, textPaint);
                        break;
                }


                // Marks with fresh data get a second label, taking getLatSeries as a direction and
                // getLonSeries as a speed in knots. Example: a converted direction of 123.4 and a
                // speed of 5.67 format as "123°  5.7kt", with the decimal separator of the default
                // locale.
                if(mark.isFresh()){


                    // Converts from the unit the DataStore reports for TWD into bearingMode, using
                    // the mark's source id.
                    double direction = UnitConversion.convertDeclination(mark.getSourceId(), DataStore.getInstance().unitFor(DataField.TWD), bearingMode, mark.getLatSeries().getY());


                    String label = String.format(Locale.getDefault(), "%.0f°  %.01fkt", direction, mark.getLonSeries().getY());

                    // A mark without a name gets the reading on the name's line; a named mark gets
                    // it one symbol height lower, under the name.
                    if(mark.getLabel().equals(""))
                    {
                        canvas.drawText(label, (float) x + symbolHeight / 2, (float) y, textPaint);
                    }
                    else
                    {
                        canvas.drawText(label, (float) x + symbolHeight / 2, (float) y + symbolHeight, textPaint);
                    }
                }

            }


        }


        // Runs only after every mark has its screen position, so a link can reach a mark that
        // comes later in the array.
        for (MarkEntry markLink : markLinks)
        {
            if (!markLink.getMark().hasEstimate())
            {
                continue;
            }

            // These three target types are derived from the start line rather than matched to a
            // mark, so they need a pin and a committee boat.
            if (markLink.getType() == MarkType.CLOSEST_POINT_ON_START_LINE
                    || markLink.getType() == MarkType.MIDDLE_OF_START_LINE
                    || markLink.getType() == MarkType.DISTANCE_TO_START_LINE)
            {

                MapMark pin = null;
                MapMark committeeBoat = null;

                // When several pins or committee boats exist, the last of each in the array is
                // used.
                for (MapMark mark : marks)
                {
                    if (mark.getType() == MarkType.PIN)
                    {
                        pin = mark;
                    }
                    else if (mark.getType() == MarkType.COMMITTEE_BOAT)
                    {
                        committeeBoat = mark;
                    }
                }

                // Start-line lines are drawn only when both ends are visible and were given a
                // screen position this frame.
                if (pin == null || committeeBoat == null || !pin.isVisible() || !committeeBoat.isVisible())
                {
                    continue;
                }

                if (!committeeBoat.hasEstimate() || !pin.hasEstimate())
                {
                    continue;

                }

                // Draws a perpendicular from the mark to the start line: the bearing and distance
                // to the line give the foot point through projectPoint, and that point is
                // projected to the screen.
                if (markLink.getType() == MarkType.CLOSEST_POINT_ON_START_LINE)
                {


                    double bearingToStartLine = UnitConversion.bearingFromLine(committeeBoat.getPosition(), pin.getPosition(), markLink.getMark().getPosition());
                    double distanceToStartLine = UnitConversion.distanceFromLine(committeeBoat.getPosition(), pin.getPosition(), markLink.getMark().getPosition());


                    GeoPoint closestPoint = UnitConversion.projectPoint(markLink.getMark().getPosition(), bearingToStartLine, distanceToStartLine);


                    double x = lonToX(closestPoint.longitude, westLon, pixelsPerDegree);
                    double y = latToY(closestPoint.latitude, northLat, pixelsPerDegree);

                    textPaint.setAlpha(markLink.getAlpha());

                    canvas.drawLine((float) markLink.getMark().getEstimatedHeading(),
                            (float) markLink.getMark().getEstimatedSpeed(),
                            (float) x,
                            (float) y, textPaint);

                }
                else if (markLink.getType() == MarkType.MIDDLE_OF_START_LINE)
                {

                    // The midpoint comes from UnitConversion.intermediatePoint between pin and
                    // committee boat; the line uses alpha 150, whatever the link's own alpha.
                    GeoPoint middleOfStartLine = UnitConversion.intermediatePoint(pin.getPosition(), committeeBoat.getPosition());

                    double x = lonToX(middleOfStartLine.longitude, westLon, pixelsPerDegree);
                    double y = latToY(middleOfStartLine.latitude, northLat, pixelsPerDegree);

                    textPaint.setAlpha(150);

                    canvas.drawLine((float) markLink.getMark().getEstimatedHeading(),
                            (float) markLink.getMark().getEstimatedSpeed(),
                            (float) x,
                            (float) y, textPaint);
                }
                else if (markLink.getType() == MarkType.DISTANCE_TO_START_LINE)
                {

                    // Lines through each end of the start line are laid along twd + 90 and its
                    // opposite, each reaching 1000 from the end in projectPoint's distance unit.
                    // Example: twd 10 gives bearings 100 and 280, since (100 + 540) % 360 = 280.
                    // The mark then gets a perpendicular to each of those lines, and both lines
                    // themselves are drawn, four lines in all.
                    double bearingFromStartLine = (twd + 90 + 360) % 360;

                    GeoPoint pinLine1 = UnitConversion.projectPoint(pin.getPosition(), bearingFromStartLine, 1000);
                    GeoPoint pinLine2 = UnitConversion.projectPoint(pin.getPosition(), (bearingFromStartLine + 540) % 360, 1000);
                    GeoPoint committeeBoatLine1 = UnitConversion.projectPoint(committeeBoat.getPosition(), bearingFromStartLine, 1000);
                    GeoPoint committeeBoatLine2 = UnitConversion.projectPoint(committeeBoat.getPosition(), (bearingFromStartLine + 540) % 360, 1000);


                    double distancePinLine = UnitConversion.distanceFromLine(pinLine1, pinLine2, markLink.getMark().getPosition());
                    double bearingPinLine = UnitConversion.bearingFromLine(pinLine1, pinLine2, markLink.getMark().getPosition());

                    double distanceCommitteeBoatLine = UnitConversion.distanceFromLine(committeeBoatLine1, committeeBoatLine2, markLink.getMark().getPosition());
                    double bearingCommitteeBoatLine = UnitConversion.bearingFromLine(committeeBoatLine1, committeeBoatLine2, markLink.getMark().getPosition());

                    GeoPoint distancePoint1 = UnitConversion.projectPoint(markLink.getMark().getPosition(), bearingPinLine, distancePinLine);
                    GeoPoint distancePoint2 = UnitConversion.projectPoint(markLink.getMark().getPosition(), bearingCommitteeBoatLine, distanceCommitteeBoatLine);


                    double x = lonToX(distancePoint1.longitude, westLon, pixelsPerDegree);
                    double y = latToY(distancePoint1.latitude, northLat, pixelsPerDegree);

                    textPaint.setAlpha(150);

                    canvas.drawLine((float) markLink.getMark().getEstimatedHeading(),
                            (float) markLink.getMark().getEstimatedSpeed(),
                            (float) x,
                            (float) y, textPaint);

                    x = lonToX(distancePoint2.longitude, westLon, pixelsPerDegree);
                    y = latToY(distancePoint2.latitude, northLat, pixelsPerDegree);

                    textPaint.setAlpha(150);

                    canvas.drawLine((float) markLink.getMark().getEstimatedHeading(),
                            (float) markLink.getMark().getEstimatedSpeed(),
                            (float) x,
                            (float) y, textPaint);


                    double x1 = lonToX(pinLine1.longitude, westLon, pixelsPerDegree);
                    double y1 = latToY(pinLine1.latitude, northLat, pixelsPerDegree);

                    double x2 = lonToX(pinLine2.longitude, westLon, pixelsPerDegree);
                    double y2 = latToY(pinLine2.latitude, northLat, pixelsPerDegree);

                    textPaint.setAlpha(150);

                    canvas.drawLine((float) x1,
                            (float) y1,
                            (float) x2,
                            (float) y2, textPaint);

                    x1 = lonToX(committeeBoatLine1.longitude, westLon, pixelsPerDegree);
                    y1 = latToY(committeeBoatLine1.latitude, northLat, pixelsPerDegree);

                    x2 = lonToX(committeeBoatLine2.longitude, westLon, pixelsPerDegree);
                    y2 = latToY(committeeBoatLine2.latitude, northLat, pixelsPerDegree);

                    textPaint.setAlpha(150);

                    canvas.drawLine((float) x1,
                            (float) y1,
                            (float) x2,
                            (float) y2, textPaint);

                }
                // Start-line types never fall through to the mark matching below.
                continue;

            }

            // Generic links go to every placed mark of the target type, so two marks of that type
            // give two lines.
            for (MapMark mark : marks)
            {
                if (mark.getType() == markLink.getType() && mark.hasEstimate())
                {
                    textPaint.setAlpha(markLink.getAlpha());
                    canvas.drawLine((float) markLink.getMark().getEstimatedHeading(),
                            (float) markLink.getMark().getEstimatedSpeed(),
                            (float) mark.getEstimatedHeading(),
                            (float) mark.getEstimatedSpeed(), textPaint);
                }
            }
        }


        // fitPoints holds the selected marks with usable coordinates, whether or not they are on
        // screen.
        if (autoScale)
        {
            double largestDistance = 0;

            if (fitPoints.size() > 1)
            {
                // The nested loops reach every pair at least once, and some twice or a point with
                // itself at distance zero; only the maximum is kept.
                for (int i = 0; i < fitPoints.size() - 1; i++)
                {
                    for (int j = 1; j < fitPoints.size(); j++)
                    {
                        double distance = UnitConversion.haversineDistance(fitPoints.get(i), fitPoints.get(j));
                        if (distance > largestDistance)
                        {
                            largestDistance = distance;
                        }
                    }
                }
            }

            // A fit starts for a single point, or for several spread more than 3 apart as
            // haversineDistance measures them, and only after the hold-off expires and while no
            // fit is running.
            boolean doAutoScale = largestDistance > 3 || fitPoints.size() == 1;

            doAutoScale = doAutoScale && System.currentTimeMillis() > autoScaleUntil;

            if (doAutoScale && !autoScaling)
            {
                // The fit runs on an AsyncTask worker, while onPreExecute and onPostExecute run on
                // the UI thread, so only the UI thread writes autoScaling and the edge fields.
                new AsyncTask()
                {
                    double[] fitted;

                    @Override
                    protected Object doInBackground(Object[] params)
                    {
                        // execute receives the MapMark[][] as its whole varargs array, so this
                        // cast holds and markSources[0] is the marks array handed to execute.
                        return fitInBackground((MapMark[][]) params);
                    }

                    protected Void fitInBackground(MapMark[]... markSources)
                    {
                        Thread.currentThread().setName(getClass().getName());

                        // The edge, scale and size arguments are the field values when the worker
                        // runs, not when the task was created.
                        fitted = computeViewport(markSources[0], northLat, southLat, eastLon, westLon, pixelsPerDegree, viewWidth, viewHeight, false);

                        return null;
                    }

                    @Override
                    protected void onPreExecute()
                    {
                        autoScaling = true;
                        // The two-second hold-off is counted from launch, not from completion.
                        autoScaleUntil = System.currentTimeMillis() + 2000;
                    }

                    protected void applyViewport(Void result)
                    {
                        // Writes the five results back in the order computeViewport returns them,
                        // then redraws; that redraw's fitBounds recentres the spans at the new
                        // scale.
                        if (fitted != null)
                        {
                            northLat = fitted[0];
                            southLat = fitted[1];
                            eastLon = fitted[2];
                            westLon = fitted[3];
                            pixelsPerDegree = fitted[4];
                        }
                        invalidate();
                        autoScaling = false;
                    }

                    @Override
                    protected void onPostExecute(Object result)
                    {
                        applyViewport((Void) result);
                    }
                }.execute(new MapMark[][] { marks });
            }
        }


    }

    /**
     * Each reading is a segment from its start to its end position, drawn only when both ends lie
     * strictly inside the window, so partly visible readings are skipped entirely. The start gets
     * the stick_in icon and the end the stick_out icon, joined by a dashed black line and labelled
     * at the end with speed and direction.
     */
    public void drawWindReadings(Canvas canvas)
    {

        if (wctReadings != null)
        {
            float symbolHeight = viewHeight / iconDivisor;

            // Shrinks the shared icons here too, because this runs before drawMarks in onDraw.
            scaleIcons(symbolHeight);

            textPaint.setTextSize(symbolHeight);
            textPaint.setAlpha(255);

            // A new dashed stroke paint on each call; the shared text paint draws the icons and
            // labels.
            Paint paint = new Paint();
            paint.setPathEffect(new DashPathEffect(new float[] { 10, 10.5f }, 0));
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);


            for (Measurement reading : wctReadings)
            {

                double lat1;
                double lon1;
                double lat2;
                double lon2;

                if (reading.startPosition == null || reading.endPosition == null)
                {
                    continue;
                }

                lat1 = reading.startPosition.getLatitude();
                lon1 = reading.startPosition.getLongitude();
                lat2 = reading.endPosition.getLatitude();
                lon2 = reading.endPosition.getLongitude();


                if (lat1 > southLat && lat1 < northLat && lon1 < eastLon && lon1 > westLon && lat2 > southLat && lat2 < northLat && lon2 < eastLon && lon2 > westLon)
                {
                    float x1 = (float) lonToX(lon1, westLon, pixelsPerDegree);
                    float y1 = (float) latToY(lat1, northLat, pixelsPerDegree);
                    float x2 = (float) lonToX(lon2, westLon, pixelsPerDegree);
                    float y2 = (float) latToY(lat2, northLat, pixelsPerDegree);

                    canvas.drawBitmap(stickInBitmap, x1 - symbolHeight / 2, y1 - symbolHeight / 2, textPaint);
                    canvas.drawBitmap(stickOutBitmap, x2 - symbolHeight / 2, y2 - symbolHeight / 2, textPaint);

                    canvas.drawLine(x1, y1, x2, y2, paint);

                    double direction = reading.getDirection();

                    // Reversing by 180° switches convention: 350° becomes 170°, and adding 360
                    // keeps the sum non-negative.
                    if(wctConvention != defaultConvention)
                    {
                        direction = (direction + 180 + 360) % 360;
                    }

                    direction = UnitConversion.convertDeclination(reading.getSourceId(), DataStore.getInstance().unitFor(DataField.WCT_DIRECTION), bearingMode, direction);

                    // Example: speed 1.234 and direction 45.6 give "1.2kt at 46°".
                    String label = String.format(Locale.getDefault(), "%.1fkt at %.0f°", reading.getSpeed(), direction);

                    textPaint.setTextAlign(Paint.Align.LEFT);
                    canvas.drawText(label, symbolHeight / 2 + x2, y2, textPaint);

                }
            }
        }
    }

    /**
     * Runs on a background thread and reads fields only through its parameters, except wctReadings
     * and this.viewHeight. It returns {north, south, east, west, pixelsPerDegree}. The points to
     * fit are the selected marks with coordinates strictly inside (-180, 180), plus both ends of
     * every complete WCT reading. When singlePass is true, the result is after exactly one pass.
     */
    private double[] computeViewport(MapMark[] marks, double northLat, double southLat, double eastLon, double westLon, double pixelsPerDegree, float viewWidth, float viewHeight, boolean singlePass)
    {
        // Start time for the five-second limit near the end of the loop.
        long initialTime = System.currentTimeMillis();
        ArrayList<MapMark> fitToPoints = new ArrayList<MapMark>();
        for (MapMark point : marks)
        {
            if (point.getLatitude() > -180 && point.getLatitude() < 180 && point.getLongitude() > -180 && point.getLongitude() < 180 && point.isSelected())
            {
                fitToPoints.add(point);
            }
        }

        if (wctReadings != null)
        {
            for (Measurement reading : wctReadings)
            {
                if (reading.startPosition == null || reading.endPosition == null)
                {
                    continue;
                }
                fitToPoints.add(new MapMark(reading.getSourceId(), reading.getStartReference(), reading.startPosition.getLatitude(), reading.startPosition.getLongitude(), MarkType.GENERIC, "", true));
                fitToPoints.add(new MapMark(reading.getSourceId(), reading.getEndReference(), reading.endPosition.getLatitude(), reading.endPosition.getLongitude(), MarkType.GENERIC, "", true));
            }
        }

        boolean autoScaleComplete = false;
        // Margins as shares of the view: on a 1000 by 600 view, padding is 100 and 60 px, the
        // adjustment 175 and 105 px, and the centre band margins 250 and 150 px.
        double paddingX = viewWidth / 100 * 10;
        double paddingY = viewHeight / 100 * 10;

        double adjustmentX = viewWidth / 100 * 17.5;
        double adjustmentY = viewHeight / 100 * 17.5;
        double densityPaddingX = viewWidth / 100 * 25;
        double densityPaddingY = viewHeight / 100 * 25;

        // Each pass starts from the previous pass's result, because the parameters are overwritten
        // at the end of the loop.
        while (!autoScaleComplete)
        {


            double newNorthLat = northLat;
            double newSouthLat = southLat;
            double newEastLon = eastLon;
            double newWestLon = westLon;
            double newPixelsPerDegree = pixelsPerDegree;


            double widthLon = Math.abs(newEastLon - newWestLon);
            double heightLat = Math.abs(newNorthLat - newSouthLat);

            // Same first-use fallback as in fitBounds.
            if (newPixelsPerDegree == -999.9)
            {
                newPixelsPerDegree = viewWidth / widthLon;
            }

            // Pan the bounds for points inside the edge padding, zooming out when the pan would push another point out
            for (MapMark point : fitToPoints)
            {

                // Position is computed against the bounds as already moved by earlier points in
                // this pass, so points are handled one after another rather than all at once.
                double x = lonToX(point.getLongitude(), newWestLon, newPixelsPerDegree);
                double y = latToY(point.getLatitude(), newNorthLat, newPixelsPerDegree);

                // Point too close to the top: the north edge moves so the point sits adjustmentY
                // px below it. Example: 105 px at 342583 px/degree puts the edge about 0.000306°
                // north of the point.
                if (y < paddingY)
                {
                    double newBoundsLat = point.getLatitude() + adjustmentY / newPixelsPerDegree;

                    // If the new edge lands on the other side of the equator from the point, its
                    // sign is flipped.
                    if (point.getLatitude() < 0 && newBoundsLat > 0 || point.getLatitude() > 0 && newBoundsLat < 0)
                    {
                        newBoundsLat = newBoundsLat * -1;
                    }

                    boolean valid = true;

                    // The pan is rejected if it would push any other point below the bottom
                    // padding.
                    for (MapMark chkPt : fitToPoints)
                    {
                        if (chkPt != point)
                        {
                            double checkY = latToY(chkPt.getLatitude(), newBoundsLat, newPixelsPerDegree);
                            if (checkY > viewHeight - paddingY)
                            {
                                valid = false;
                            }
                        }
                    }

                    if (!valid)
                    {
                        // Instead of panning, zoom out by zoomStep; the point is checked again
                        // next pass at the smaller scale.
                        newPixelsPerDegree = newPixelsPerDegree * zoomStep;
                    }
                    else
                    {
                        // Both latitude edges move by the same amount, keeping the span.
                        newSouthLat = newSouthLat - (newNorthLat - newBoundsLat);
                        newNorthLat = newBoundsLat;
                    }

                }
                else if (y > this.viewHeight - paddingY)
                {
                    // Point too close to the bottom: the north edge is placed so the point ends up
                    // at viewHeight - adjustmentY, e.g. y = 495 on a 600 px view.
                    double newBoundsLat = point.getLatitude() + (this.viewHeight - adjustmentY) / newPixelsPerDegree;

                    if (point.getLatitude() < 0 && newBoundsLat > 0 || point.getLatitude() > 0 && newBoundsLat < 0)
                    {
                        newBoundsLat = newBoundsLat * -1;
                    }

                    boolean valid = true;
                    for (MapMark chkPt : fitToPoints)
                    {
                        if (chkPt != point)
                        {
                            double checkY = latToY(chkPt.getLatitude(), newBoundsLat, newPixelsPerDegree);
                            if (checkY < paddingY)
                            {
                                valid = false;
                            }
                        }
                    }

                    if (!valid)
                    {
                        newPixelsPerDegree = newPixelsPerDegree * zoomStep;
                    }
                    else
                    {
                        newSouthLat = newSouthLat - (newNorthLat - newBoundsLat);
                        newNorthLat = newBoundsLat;
                    }

                }

                // Horizontal checks run independently of the vertical ones, so one point may move
                // both latitude and longitude in the same pass.
                if (x < paddingX)
                {
                    // The west edge moves adjustmentX px left of the point, putting it at x = 175
                    // on a 1000 px view.
                    double newBoundsLon = point.getLongitude() - (adjustmentX) / newPixelsPerDegree;
                    if (point.getLongitude() < 0 && newBoundsLon > 0 || point.getLongitude() > 0 && newBoundsLon < 0)
                    {
                        newBoundsLon = newBoundsLon * -1;
                    }

                    boolean valid = true;
                    for (MapMark chkPt : fitToPoints)
                    {
                        if (chkPt != point)
                        {
                            double checkX = lonToX(chkPt.getLongitude(), newBoundsLon, newPixelsPerDegree);
                            if (checkX > viewWidth - paddingX)
                            {
                                valid = false;
                            }
                        }
                    }

                    if (!valid)
                    {
                        newPixelsPerDegree = newPixelsPerDegree * zoomStep;
                    }
                    else
                    {
                        newEastLon = newEastLon - (newWestLon - newBoundsLon);
                        newWestLon = newBoundsLon;
                    }

                }
                else if (x > viewWidth - paddingX)
                {
                    // The west edge is placed so the point lands at viewWidth - adjustmentX, e.g.
                    // x = 825 on a 1000 px view.
                    double newBoundsLon = point.getLongitude() - (viewWidth - adjustmentX) / newPixelsPerDegree;
                    if (point.getLongitude() < 0 && newBoundsLon > 0 || point.getLongitude() > 0 && newBoundsLon < 0)
                    {
                        newBoundsLon = newBoundsLon * -1;
                    }

                    boolean valid = true;
                    for (MapMark chkPt : fitToPoints)
                    {
                        if (chkPt != point)
                        {
                            double checkX = lonToX(chkPt.getLongitude(), newBoundsLon, newPixelsPerDegree);
                            if (checkX < paddingX)
                            {
                                valid = false;
                            }
                        }
                    }

                    if (!valid)
                    {
                        newPixelsPerDegree = newPixelsPerDegree * zoomStep;
                    }
                    else
                    {
                        newEastLon = newEastLon - (newWestLon - newBoundsLon);
                        newWestLon = newBoundsLon;
                    }

                }


            }


            // A pass that changed nothing means no point lay in the padding; with more than one
            // point the fit then tightens the zoom.
            if (northLat == newNorthLat && southLat == newSouthLat && eastLon == newEastLon && westLon == newWestLon && pixelsPerDegree == newPixelsPerDegree && fitToPoints.size() > 1)
            {

                // Spread and centre count are in screen pixels at the current scale; the centre
                // band leaves 25% margins on every side.
                double pointCountInCentre = 0;
                double minX = 999;
                double minY = 999;
                double maxX = 0;
                double maxY = 0;

                for (MapMark point : fitToPoints)
                {
                    double x = lonToX(point.getLongitude(), newWestLon, newPixelsPerDegree);
                    double y = latToY(point.getLatitude(), newNorthLat, newPixelsPerDegree);

                    if (x > maxX)
                    {
                        maxX = x;
                    }
                    if (y > maxY)
                    {
                        maxY = y;
                    }
                    if (x < minX)
                    {
                        minX = x;
                    }
                    if (y < minY)
                    {
                        minY = y;
                    }


                    if (y > densityPaddingY && y < viewHeight - densityPaddingY && x > densityPaddingX && x < viewWidth - densityPaddingX)
                    {
                        pointCountInCentre++;
                    }
                }

                // Finished once at least one point lies outside the centre band and the points
                // spread 200 px or more on at least one axis; otherwise zoom in by 5% and repeat.
                // Example: three points all inside the band on a 1000 by 600 view keep zooming in,
                // 5% per pass, until one leaves the band.
                if (pointCountInCentre != fitToPoints.size() && (!(maxX - minX < 200) || !(maxY - minY < 200)))
                {
                    autoScaleComplete = true;
                }
                else
                {
                    newPixelsPerDegree = newPixelsPerDegree * 1.05;
                }
            }
            else if (fitToPoints.size() == 1)
            {
                double x = lonToX(fitToPoints.get(0).getLongitude(), newWestLon, newPixelsPerDegree);
                double y = latToY(fitToPoints.get(0).getLatitude(), newNorthLat, newPixelsPerDegree);

                if (x < viewWidth && x > 0 && y < viewHeight && y > 0)
                {
                    autoScaleComplete = true;
                }
            }

            // singlePass forces exactly one pass.
            if (singlePass)
            {
                autoScaleComplete = true;
            }
            else if (System.currentTimeMillis() - initialTime > 5000)
            {
                // After five seconds the loop returns this pass's bounds. With no points to fit
                // neither branch above can finish, so only singlePass or this limit ends the loop.
                return new double[] { newNorthLat, newSouthLat, newEastLon, newWestLon, newPixelsPerDegree };
            }

            // Carries this pass's result into the next pass.
            pixelsPerDegree = newPixelsPerDegree;
            westLon = newWestLon;
            eastLon = newEastLon;
            southLat = newSouthLat;
            northLat = newNorthLat;
        }
        return new double[] { northLat, southLat, eastLon, westLon, pixelsPerDegree };
    }


    /**
     * Picks a round bar length below the window width from a fixed ladder and draws it ending 100
     * px from the right edge, with the label centred underneath. Example: a 226 m window falls in
     * the over-100 band, so the bar is 50 m; on a 1000 px view that is 1000 / 226 × 50 ≈ 221 px,
     * from x ≈ 679 to 900.
     */
    public void drawScaleBar(Canvas canvas)
    {
        // The width is measured along the south edge, then converted to nautical miles when that
        // is the unit.
        double distanceMetres = distanceMetres(new com.mivetec.common.model.GeoPoint(0L, southLat, westLon), new com.mivetec.common.model.GeoPoint(0L, southLat, eastLon));
        // Metres unless the unit setting is nautical miles, as for the controller's line labels;
        // a speed unit such as knots has no distance to convert to.
        Unit displayUnit = (GeneralSettings.getInstance().getSpeedUnit() == Unit.NMI ? Unit.NMI : Unit.M);

        if (displayUnit != Unit.M)
        {
            distanceMetres = UnitConversion.convertUnits(Unit.M, displayUnit, distanceMetres);
        }

        // Pixels per metre, or per nautical mile after conversion; the bar length is this times
        // the chosen scale.
        double pixelsPerUnit = viewWidth / distanceMetres;

        float right = viewWidth - 100;
        float left;
        double targetScale = -999.9;

        // Wider than 500000 the sentinel stays and no bar is drawn.
        if (distanceMetres > 500000)
        {
            targetScale = -999.9;
        }
        else if (distanceMetres > 50000)
        {
            targetScale = 20000;
        }
        else if (distanceMetres > 20000)
        {
            targetScale = 10000;
        }
        else if (distanceMetres > 10000)
        {
            targetScale = 5000;
        }
        else if (distanceMetres > 5000)
        {
            targetScale = 1000;
        }
        else if (distanceMetres > 1000)
        {
            targetScale = 500;
        }
        else if (distanceMetres > 500)
        {
            targetScale = 250;
        }
        else if (distanceMetres > 250)
        {
            targetScale = 100;
        }
        else if (distanceMetres > 100)
        {
            targetScale = 50;
        }
        else if (distanceMetres > 50)
        {
            targetScale = 25;
        }
        else if (distanceMetres > 25)
        {
            targetScale = 10;
        }
        else if (distanceMetres > 10)
        {
            targetScale = 5;
        }
        else if (distanceMetres < 1.5)
        {
            // Below 1.5 the bar is the largest power of ten, down to 10^-9, that is less than a
            // third of the width. Example: 0.9 gives a target of 0.3, exp stops at 1, and the bar
            // is 0.1.
            double target = distanceMetres / 3;
            int exp;

            for (exp = 0; exp < 10; exp++)
            {
                if (Math.pow(10, exp) * target > 1)
                {
                    break;
                }
            }

            targetScale = Math.pow(10, -exp);
        }
        else
        {
            // Widths from 1.5 up to 10 get a bar of 1.
            targetScale = 1.0;
        }


        if (targetScale != -999.9)
        {
            left = (float) (right - (pixelsPerUnit * targetScale));

            // Whole scales print as integers, e.g. 250, and fractional ones through
            // Double.toString, e.g. 0.1, each followed by the display unit's symbol.
            String label = (targetScale % 1 == 0) ? Integer.toString((int) targetScale) + UnitConversion.unitSymbol(displayUnit) : Double.toString(targetScale) + UnitConversion.unitSymbol(displayUnit);
            textPaint.setAlpha(255);
            // The bar sits 70 px above the bottom with 25 px end ticks rising from it; the label
            // baseline is 25 px above the bottom.
            canvas.drawLine(left, viewHeight - 70, right, viewHeight - 70, textPaint);
            canvas.drawLine(left, viewHeight - 95, left, viewHeight - 70, textPaint);
            canvas.drawLine(right, viewHeight - 95, right, viewHeight - 70, textPaint);
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(label, (right + left) / 2, viewHeight - 25, textPaint);
        }
    }

    public void redraw()
    {
        // View.post queues the invalidate on the UI thread, so callers on other threads can ask
        // for a redraw.
        this.post(new Runnable()
        {
            @Override
            public void run()
            {
                invalidate();
            }
        });
    }

    @Override
    public void setAutoScale(boolean state)
    {
        Logger.logFinest(logTag, "Setting auto scale: " + state);
        // Only stores the flag; the next drawMarks decides whether to fit.
        autoScale = state;
    }

    /**
     * Each icon only ever shrinks, to a height-by-height square. The scaled copy replaces the
     * field, so a later, larger height leaves the icon at its smaller size. Example: on a 1000 px
     * tall view any icon taller than 40 px becomes 40 by 40.
     */
    public void scaleIcons(float height)
    {
        if (flagBitmap.getHeight() > height)
        {
            flagBitmap = Bitmap.createScaledBitmap(flagBitmap, (int) height, (int) height, true);
        }

        if (committeeBoatBitmap.getHeight() > height)
        {
            committeeBoatBitmap = Bitmap.createScaledBitmap(committeeBoatBitmap, (int) height, (int) height, true);
        }

        if (blackBuoyBitmap.getHeight() > height)
        {
            blackBuoyBitmap = Bitmap.createScaledBitmap(blackBuoyBitmap, (int) height, (int) height, true);
        }

        if (startPinBitmap.getHeight() > height)
        {
            startPinBitmap = Bitmap.createScaledBitmap(startPinBitmap, (int) height, (int) height, true);
        }

        if (orangeBuoyBitmap.getHeight() > height)
        {
            orangeBuoyBitmap = Bitmap.createScaledBitmap(orangeBuoyBitmap, (int) height, (int) height, true);
        }

        if (stickInBitmap.getHeight() > height)
        {
            stickInBitmap = Bitmap.createScaledBitmap(stickInBitmap, (int) height, (int) height, true);
        }

        if (stickOutBitmap.getHeight() > height)
        {
            stickOutBitmap = Bitmap.createScaledBitmap(stickOutBitmap, (int) height, (int) height, true);
        }
    }

    // Haversine distance in metres
    private double distanceMetres(com.mivetec.common.model.GeoPoint a, com.mivetec.common.model.GeoPoint b)
    {
        // Works on a sphere of radius 6371 km. Example: 0.002919° of longitude along latitude
        // -45.878 comes to about 226 m.
        Double latDistance = Math.toRadians(b.getLatitude() - a.getLatitude());
        Double lonDistance = Math.toRadians(b.getLongitude() - a.getLongitude());
        Double h = (Math.sin(latDistance / 2) * Math.sin(latDistance / 2)) + (Math.cos(Math.toRadians(a.getLatitude())) * Math.cos(Math.toRadians(b.getLatitude())) * Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2));
        Double angle = 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
        Double radDistance = angle * 6371;
        return radDistance * 1000;


    }

    /**
     * Outlines an upward-pointing arrow, a triangle with its tip at the top over a narrow shaft,
     * placed so the shape centres on the given point. With drawMarks' values the triangle is 37.5
     * px wide and tall and the shaft 6.25 by 50 px, so the shape is 87.5 px tall and its top sits
     * 43.75 px above the centre.
     */
    private Path buildMarkerPath(float triangleHeight, float triangleWidth, float rectHeight, float rectWidth, float xCentrePoint, float yCentrePoint)
    {
        float adjustedWidth = (triangleWidth > rectWidth) ? triangleWidth / 2 : rectWidth / 2;
        float pivotHeight = (triangleHeight + rectHeight) / 2;
        float x = xCentrePoint - adjustedWidth;
        float y = yCentrePoint - pivotHeight;

        Path path = new Path();
        path.rewind();
        path.moveTo(0 + x, triangleHeight + y);
        path.lineTo(triangleWidth / 2 + x, 0 + y);
        path.lineTo(triangleWidth + x, triangleHeight + y);
        // From the right base corner the outline steps in to the shaft, runs down it, across its
        // foot and back up, then closes at the left base corner.
        path.lineTo(triangleWidth - (triangleWidth - rectWidth) / 2 + x, triangleHeight + y);
        path.lineTo(triangleWidth - (triangleWidth - rectWidth) / 2 + x, triangleHeight + rectHeight + y);
        path.lineTo((triangleWidth - rectWidth) / 2 + x, triangleHeight + rectHeight + y);
        path.lineTo((triangleWidth - rectWidth) / 2 + x, triangleHeight + y);
        path.lineTo(0 + x, 0 + y + triangleHeight);

        return path;
    }

}
