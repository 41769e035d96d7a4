package com.jjoe64.graphview.series;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.mivetec.windbotdisplay.Helper.Logger;
import com.jjoe64.graphview.GraphView;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 *
 * Used to plot the data on the display. The paths are built on a background drawing thread; if a time scale is set,
 * points that lie too far apart on the x axis are not connected.
 *
 */
public class ThreadedLineGraphSeries<E extends DataPointInterface> extends BaseSeries<E> implements Serializable {
    /**
     * Transient, so a deserialized series has no thread here until startDrawingThread runs again.
     */
    private transient Paint linePaint;
    private transient Path linePath;
    private transient Path fillPath;
    private transient Paint fillPaint;
    private transient SeriesStyle style;

    private transient Thread drawingThread;
    /**
     * Set by the drawing thread when it publishes new paths and cleared by draw() once they are
     * drawn; both sides change it under lock.
     */
    private AtomicBoolean dataReady = new AtomicBoolean(false);
    /**
     * Set once by the first draw() and never cleared; until then the drawing thread only sleeps.
     */
    private boolean boundsCaptured = false;


    /**
     * These are placeholders until the first draw() call captures real bounds; drawLoop waits for
     * boundsCaptured before using them.
     */
    private double maxX = -999.9;
    private double minX = -999.9;
    private double maxY = -999.9;
    private double minY = -999.9;
    private float graphHeight=-999.9f;
    private float graphWidth=-999.9f;
    private float graphLeft=-999.9f;
    private float graphTop=-999.9f;
    /**
     * Pixel x of the last segment end and of the first segment start; draw() closes the fill path
     * between them along the bottom edge.
     */
    private float lastX=-999.9f;
    private float secondLastX=-999.9f;
    /**
     * Guards the bounds, the paths, timeScale and boundsCaptured, which the UI call and the
     * drawing thread share. An empty array, so the series stays serializable.
     */
    private final Object lock=new Object[0];
    private transient Paint customPaint;
    /**
     * 0 turns the gap check off, so segments are broken only where both ends sit on the top or
     * bottom edge.
     */
    private double timeScale=0;

    /**
     * Volatile so the drawing thread sees the flag that stopDrawingThread sets.
     */
    private volatile boolean running=true;

    /**
     * The graphs this series was added to, for scrolling them to a new last point.
     */
    private final transient List<WeakReference<GraphView>> attachedGraphs = new CopyOnWriteArrayList<>();

    /**
     * The title is set before initPaints because initPaints starts the drawing thread, which is
     * named after the title.
     */
    public ThreadedLineGraphSeries(String title) {
        super();
        setTitle(title);
        initPaints();
    }

    public void setTimeScale(double timeScale) {
        synchronized (lock)
        {
            this.timeScale = timeScale;
        }

    }

    /**
     * The paint and path fields are transient, so a deserialized series has them null until this
     * runs again.
     */
    protected void initPaints() {

        synchronized(lock)
        {
            linePath = new Path();

            linePaint = new Paint();
            fillPaint = new Paint();
            style = new SeriesStyle();

            linePaint.setStrokeWidth(style.strokeWidth);
            linePaint.setColor(getColor());
            linePaint.setStrokeCap(Paint.Cap.ROUND);
            linePaint.setStyle(Paint.Style.STROKE);

            fillPaint.setColor(style.fillColor);
        }
        // Called outside the lock; the drawing thread takes the lock itself when it needs it.
        startDrawingThread();
    }


    public void startDrawingThread()
    {
        // Set before the liveness check, so a thread still alive after a stop request keeps
        // running and no second thread starts.
        running=true;
        if(drawingThread==null || !drawingThread.isAlive())
        {
            Logger.logFinest(this,"Starting drawing thread for %s",getTitle());
            drawingThread=new Thread(new Runnable() {
                @Override
                public void run() {
                    drawLoop();
                }
            });
            drawingThread.setName(getTitle());
            drawingThread.start();
        }
    }

    public void stopDrawingThread()
    {
        Logger.logFinest(this,"Sending stop drawing thread message to %s",getTitle());
        // Only sets the flag; the thread exits after its current rebuild or 50 ms sleep, and
        // nothing waits for it.
        running=false;
    }

    @Override
    public void onGraphViewAttached(GraphView graphView) {
        super.onGraphViewAttached(graphView);
        // Weak references let a discarded graph be collected; cleared ones are skipped when
        // scrolling. The copy-on-write list lets appendData iterate while a graph attaches.
        attachedGraphs.add(new WeakReference<>(graphView));
    }

    /**
     * Scrolling to the end keeps the window width and puts its right edge on the newest point.
     * The library's own scroll reads the graph's range before the point is counted in it, so the
     * point is added first (which updates the range) and the graphs are scrolled after.
     */
    @Override
    public void appendData(E dataPoint, boolean scrollToEnd, int maxDataPoints, boolean silent) {
        super.appendData(dataPoint, false, maxDataPoints, silent);
        if (scrollToEnd && !silent) {
            for (WeakReference<GraphView> graph : attachedGraphs) {
                GraphView graphView = graph.get();
                if (graphView != null)
                    graphView.getViewport().scrollToEnd();
            }
        }
    }

    /**
     * Public here: GraphBox calls it on the series it builds in the background.
     */
    @Override
    public void resetDataPoints() {
        super.resetDataPoints();
    }

    /**
     * Handshake: this thread rebuilds the paths only while dataReady is false and bounds exist.
     * draw() draws them and clears the flag, so each drawn frame triggers exactly one rebuild.
     */
    private void drawLoop()
    {
        // Only placeholders; each rebuild replaces both before they are used.
        Path tempLinePath=new Path();
        Path tempFillPath=new Path();

        while(running)
        {
            boolean dataNotReady=false;
            synchronized(lock)
            {
               // Both flags are read under the lock because draw() changes them together with the
               // bounds.
               dataNotReady= !dataReady.get() && boundsCaptured;
            }
            if(dataNotReady) {
                resetDataPoints();
                try {

                    double tempMinX;
                    double tempMaxX;
                    double tempMinY;
                    double tempMaxY;
                    float tempGraphHeight;
                    float tempGraphWidth;
                    // These stay 0 when fewer than two points are in range, and the paths then
                    // stay empty.
                    float tempLastX=0;
                    float tempSecondLastX=0;
                    float tempGraphLeft;
                    float tempGraphTop;
                    double tempTimeScale;
                    // Snapshot under the lock so one rebuild uses a consistent set of bounds even
                    // if draw() updates them meanwhile.
                    synchronized(lock)
                    {
                        tempMinX=minX;
                        tempMaxX=maxX;
                        tempMinY=minY;
                        tempMaxY=maxY;
                        tempGraphHeight=graphHeight;
                        tempGraphWidth=graphWidth;
                        tempGraphLeft=graphLeft;
                        tempGraphTop=graphTop;
                        tempTimeScale= this.timeScale;
                    }
                    Iterator<E> values= getValues(tempMinX, tempMaxX);

                    double prevX=0;
                    double prevY=0;
                    int counter = 0;

                    // If the range is zero, the scaling below divides by zero and yields infinity
                    // or NaN.
                    double diffY = tempMaxY - tempMinY;
                    double diffX = tempMaxX - tempMinX;

                    // New paths each time: the last ones are published and may be drawing.
                    tempLinePath = new Path();
                    tempFillPath = new Path();

                    while(values.hasNext()) {
                        DataPointInterface value=values.next();
                        double valX = value.getX();
                        double valY = value.getY();

                        // Value-to-pixel scaling: minY 0, maxY 20, height 400 and valY 5 give 100
                        // px above the bottom.
                        double intervallY = ((valY - tempMinY)/diffY)*tempGraphHeight;
                        // Same for x: minX 0, maxX 60000, width 600 and valX 30000 give 300 px
                        // from the left.
                        double intervallX = ((valX - tempMinX)/diffX)*tempGraphWidth;

                        // The first point only seeds prevX and prevY; segments start at the second
                        // point.
                        if(counter > 0) {
                            // draw data point
                            if(intervallX > tempGraphWidth) {
                                // A point past the right edge is pinned to the edge at the
                                // previous height.
                                intervallX =  tempGraphWidth;
                                intervallY = prevY;
                            }

                            // A point above or below the range is pinned to that edge at the
                            // previous x, giving a vertical segment.
                            if(intervallY < 0) {
                                intervallY = 0;
                                intervallX = prevX;
                            }

                            if(intervallY>tempGraphHeight) {
                                intervallY = tempGraphHeight;
                                intervallX = prevX;
                            }

                            // draw line
                            if(prevY < 0) {
                                // The previous point, if it lay outside, is moved onto the edge it
                                // crossed and keeps the current point's coordinate on the other
                                // axis.
                                prevY = 0;
                                prevX = intervallX;
                            }
                            if(prevX < 0) {
                                prevX = 0;
                                prevY = intervallY;
                            }
                            if(prevY>tempGraphHeight) {
                                prevY = tempGraphHeight;
                                prevX = intervallX;
                            }

                            // Canvas y grows downward, so y is flipped: top + height - offset. x
                            // is shifted one pixel right of the content's left edge.
                            float startX = 1 + tempGraphLeft + (float) prevX;
                            // Top 20, height 400 and prevY 100 give startY 320.
                            float startY = (float) (tempGraphTop - prevY) + tempGraphHeight;
                            float endX = 1 + tempGraphLeft + (float) intervallX;
                            float endY = (float) (tempGraphTop - intervallY) + tempGraphHeight;
                            tempLastX = endX;

                            // Gap check below: width 600 and timeScale 60000 give 600 / 60000 *
                            // 10000 = 100 px; a longer rightward step starts a new subpath at the
                            // end point.
                            if(counter == 1) {
                                tempLinePath.moveTo(startX, startY);
                            }
                            //Check for large X difference. Disconnect for large differences to prevent long line sweep across screen
                            if(tempTimeScale!=0 && endX-startX>tempGraphWidth/ tempTimeScale *10*1000)
                            {
                                //diffrerence greater that 10 seconds. Disconnect point
                                tempLinePath.moveTo(endX, endY);
                            }
                            else
                            {
                                //for timescale breaks
                                if (prevY==tempGraphHeight && intervallY==tempGraphHeight)
                                {
                                    //mouth, pointing down
                                    tempLinePath.moveTo(endX, endY);
                                }
                                else if (prevY==0 && intervallY==0)
                                {
                                    //mouth, pointing up
                                    tempLinePath.moveTo(endX, endY);
                                }
                                else
                                {
                                    // Reached only when the step is short and the segment does not
                                    // run along the top or bottom edge, so clamped stretches leave
                                    // a gap.
                                    tempLinePath.lineTo(endX, endY);
                                }
                            }

                            // The fill path is never broken; tempSecondLastX keeps its first x so
                            // draw() can close the fill down to the bottom edge.
                            if(counter == 1) {
                                tempFillPath.moveTo(startX, startY);
                                tempSecondLastX = startX;
                            }
                            tempFillPath.lineTo(endX, endY);
                        }

                        // The clamped values are kept, so the next segment starts where this one
                        // ended on screen.
                        prevY = intervallY;
                        prevX = intervallX;
                        counter++;
                    }
                    // Paths, edge x values and the ready flag are published together under the
                    // lock so draw() never sees a half-updated set.
                    synchronized(lock)
                    {
                        linePath=tempLinePath;
                        fillPath=tempFillPath;
                        dataReady.set(true);
                        secondLastX = tempSecondLastX;
                        lastX = tempLastX;
                    }
                }catch (ConcurrentModificationException ex)
                {
                    // A list changed during iteration drops this rebuild; dataReady stays false,
                    // so the next pass retries without sleeping.
                    Logger.logSevere(this,ex,"Concurrent Modification Exception");
                }
            }
            else
            {
                try
                {
                    // Polling interval while waiting for draw() to consume the last paths.
                    Thread.sleep(50);
                }
                catch (Exception ex)
                {
                    // An interrupt is only logged; the loop ends only when running is false.
                    Logger.logSevere(this,ex,"Thread sleep failure");
                }

            }
        }
        Logger.logFinest(this,"Stopping drawing thread %s",getTitle());
    }

    /**
     * With new paths ready, this recaptures the bounds for the next rebuild and draws. The first
     * call only captures the bounds and draws nothing. Any other call redraws the last line path.
     */
    @Override
    public void draw(GraphView graphView,Canvas canvas,boolean isSecondScale) {
        // Runs on the UI thread. The drawing thread holds the lock only to copy bounds and publish
        // paths, never during the rebuild itself.
        synchronized(lock) {
            if (dataReady.get()) {

                // The paths drawn below were built from the previous bounds; these new ones feed
                // the next rebuild, so the line lags the viewport by one frame.
                graphHeight=graphView.getGraphContentHeight();
                graphWidth=graphView.getGraphContentWidth();
                graphLeft=graphView.getGraphContentLeft();
                graphTop=graphView.getGraphContentTop();
                maxX = graphView.getViewport().getMaxX(false);
                minX = graphView.getViewport().getMinX(false);
                // If the viewport reports min above max, this recalculates its range and reads the bounds
                // again.
                if (minX > maxX) {
                    graphView.getViewport().calcCompleteRange();
                    maxX = graphView.getViewport().getMaxX(false);
                    minX = graphView.getViewport().getMinX(false);
                }

                if (isSecondScale) {
                    maxY = graphView.getSecondScale().getMaxY(false);
                    minY = graphView.getSecondScale().getMinY(false);
                } else {
                    maxY = graphView.getViewport().getMaxY(false);
                    minY = graphView.getViewport().getMinY(false);
                }
                // Refreshed on each ready frame so a changed series color shows without rebuilding
                // the paints.
                linePaint.setColor(getColor());
                fillPaint.setColor(style.fillColor);
                canvas.drawPath(linePath, customPaint!=null?customPaint:linePaint);
                // Clearing the flag asks the drawing thread to rebuild with the bounds captured
                // above.
                dataReady.set(false);
                // fill under the line
                if (style.fillEnabled) {
                    // Closes the fill along the bottom edge from the last point back to the first
                    // point's x.
                    fillPath.lineTo(lastX, graphHeight+ graphTop);
                    // lastX 580, secondLastX 21, top 20 and height 400 close the shape along y 420
                    // from x 580 back to x 21.
                    fillPath.lineTo(secondLastX, graphHeight+ graphTop);
                    fillPath.close();
                    canvas.drawPath(fillPath, fillPaint);
                }
            }
            else if(!boundsCaptured)
            {
                // Captures the bounds only; the paths are still empty, so nothing is drawn on this
                // call.
                graphHeight=graphView.getGraphContentHeight();
                graphWidth=graphView.getGraphContentWidth();
                graphLeft=graphView.getGraphContentLeft();
                graphTop=graphView.getGraphContentTop();
                maxX = graphView.getViewport().getMaxX(false);
                minX = graphView.getViewport().getMinX(false);
                if (minX > maxX) {
                    graphView.getViewport().calcCompleteRange();
                    maxX = graphView.getViewport().getMaxX(false);
                    minX = graphView.getViewport().getMinX(false);
                }
                if (isSecondScale) {
                    maxY = graphView.getSecondScale().getMaxY(false);
                    minY = graphView.getSecondScale().getMinY(false);
                } else {
                    maxY = graphView.getViewport().getMaxY(false);
                    minY = graphView.getViewport().getMinY(false);
                }
                // Never reset, so every later call goes through the ready or redraw branch.
                boundsCaptured=true;
            }
            else
            {
                // Between rebuilds the last line path is drawn again; the fill appears only on
                // frames with new paths.
                canvas.drawPath(linePath, customPaint!=null?customPaint:linePaint);
            }
        }
    }


    /**
     * Marks the selected point (cursor mode) with a dot of the point radius, placed with the
     * graph's current bounds.
     */
    @Override
    public void drawSelection(GraphView graphView, Canvas canvas, boolean isSecondScale, DataPointInterface value) {
        // Reads the bounds live, not the captured ones, so the dot follows the current viewport
        // even while the line lags.
        double minXNow = graphView.getViewport().getMinX(false);
        double maxXNow = graphView.getViewport().getMaxX(false);
        double minYNow = isSecondScale ? graphView.getSecondScale().getMinY(false) : graphView.getViewport().getMinY(false);
        double maxYNow = isSecondScale ? graphView.getSecondScale().getMaxY(false) : graphView.getViewport().getMaxY(false);
        // minX 0, maxX 100, left 10, width 500 and x 40 give 210; unlike the line, there is no
        // one-pixel shift.
        float x = (float) (graphView.getGraphContentLeft() + (value.getX() - minXNow) / (maxXNow - minXNow) * graphView.getGraphContentWidth());
        float y = (float) (graphView.getGraphContentTop() + graphView.getGraphContentHeight()
                - (value.getY() - minYNow) / (maxYNow - minYNow) * graphView.getGraphContentHeight());
        // A new paint on each call; the dot takes the series color but none of linePaint's stroke
        // settings.
        Paint selectionPaint = new Paint();
        selectionPaint.setColor(getColor());
        canvas.drawCircle(x, y, style.pointRadius, selectionPaint);
    }


    /**
     * Defaults: 5 px stroke, fill off, fill alpha 100 of 255.
     */
    private final class SeriesStyle {
        private int strokeWidth = 5;
        private boolean fillEnabled = false;
        private boolean dashed = false;
        private float pointRadius = 10;
        private int fillColor = Color.argb(100, 172, 218, 255);
    }


}
