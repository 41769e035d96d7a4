/*
 * Shows two stacked graph boxes built from the stored graph settings, with a shared time-axis
 * strip under them that carries annotation icons. A java.util.Timer only posts a runnable to a
 * main-thread Handler, which then calls syncViewport on both boxes. The timer ticks slowly after
 * onCreateView and faster while resumed, and pause and destroy cancel it. Annotation samples are
 * requested from the DataStore and come back through onSamplesReceived into the axis view. A long
 * press on the axis turns the last touch position into a timestamp and broadcasts a note request.
 */
package com.mivetec.windbotdisplay.Views;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mivetec.common.model.Annotation;
import com.mivetec.common.model.Unit;
import com.mivetec.windbotdisplay.Helper.DataValue;
import com.mivetec.windbotdisplay.Helper.Logger;
import com.mivetec.windbotdisplay.Helper.Refreshable;
import com.mivetec.windbotdisplay.Helper.SamplesListener;
import com.mivetec.windbotdisplay.R;
import com.mivetec.windbotdisplay.api.DataStore;
import com.mivetec.windbotdisplay.enums.DataField;
import com.mivetec.windbotdisplay.settings.GeneralSettings;
import com.mivetec.windbotdisplay.settings.GraphSettings;
import com.mivetec.windbotdisplay.settings.Settings;
import com.mivetec.windbotdisplay.settings.ViewSettings;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class GraphFragment extends Fragment implements Refreshable, SamplesListener {

    private XAxisLabelView xAxisView;
    private View rootView;
    private ArrayList<GraphBox> graphViews;
    /**
     * Never null: onCreateView and onResume each swap in a freshly scheduled timer, and onPause
     * and onDestroy only cancel it.
     */
    private Timer updateTimer = new Timer();
    private Handler updateHandler;
    private Runnable updateRunnable;

    /**
     * X of the latest ACTION_DOWN on the axis strip, in view pixels; the long-click listener reads
     * it because a long click carries no coordinates.
     */
    private double touchX = 0;

    @Override
    public void onDestroy() {
        Logger.logFinest("Graph View Frag", "On Destroy");
        super.onDestroy();
        // The timer's thread would otherwise keep firing after destruction. Receivers are
        // unregistered before the list is cleared, while the boxes are still reachable. A page
        // destroyed while shown never gets the hint that removes its store listener.
        if (updateTimer != null) updateTimer.cancel();
        for (GraphBox graphBox : graphViews) {
            graphBox.unregisterReceivers();
        }
        graphViews.clear();
        xAxisView.unregisterReceiver();
        DataStore.getInstance().removeListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.logFinest("Graph View Frag", "Initialising Graph View");
        rootView = inflater.inflate(R.layout.fragment_graph, container, false);

        // Holds the bottom box first and the top box second, and every lifecycle loop below walks
        // both.
        graphViews = new ArrayList<>(2);

        GraphSettings graphSettings = Settings.getInstance().getGraphSettings();

        // Missing entries are created and stored back so later reads find them: the bottom graph
        // defaults to TWS in KN, the top one to TWD in the general wind unit.
        if (!graphSettings.hasGraph("graph_bottom")) {
            graphSettings.putGraph("graph_bottom", new ViewSettings("graph_bottom", -999, -999, "Bottom", new DataValue(DataField.TWS, Unit.KN), false));
        }
        if (!graphSettings.hasGraph("graph_top")) {
            graphSettings.putGraph("graph_top", new ViewSettings("graph_top", -999, -999, "Top", new DataValue(DataField.TWD, GeneralSettings.getInstance().getWindUnit()), false));
        }

        GraphBox bottomBox = new GraphBox(
                this.getContext(),
                graphSettings.getGraph("graph_bottom"),
                false,
                rootView.findViewById(R.id.lower_graph_redraw_indicator)
        );
        // Only the top box is passed true and handed the axis strip below.
        GraphBox topBox = new GraphBox(
                this.getContext(),
                graphSettings.getGraph("graph_top"),
                true,
                rootView.findViewById(R.id.upper_graph_redraw_indicator)
        );

        topBox.setXAxisLabelRenderer((XAxisLabelView) rootView.findViewById(R.id.xAxis_labels_area));

        ((FrameLayout) rootView.findViewById(R.id.upper_graph)).addView(topBox.getLabelLayout());
        ((FrameLayout) rootView.findViewById(R.id.lower_graph)).addView(bottomBox.getLabelLayout());

        graphViews.add(bottomBox);
        graphViews.add(topBox);

        xAxisView = (XAxisLabelView) rootView.findViewById(R.id.xAxis_labels_area);

        // Answers arrive through onSamplesReceived, which uses xAxisView, so the strip is looked
        // up first.
        DataStore.getInstance().loadSamples(this);

        // The strip sets this flag true in its constructor and offers no setter, so the listeners
        // below are installed.
        if (xAxisView.getAnnotationsOn()) {
            Logger.logInfo("Graph View Frag", "Annotations enabled");
            xAxisView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        touchX = (double) event.getX();
                    }
                    // handle click
                    v.performClick();
                    // Returning false leaves the event unconsumed, so the view's own long-press
                    // detection still runs and can reach the listener below.
                    return false;
                }
            });

            xAxisView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    long labelTime;

                    long timeRangeMin = xAxisView.getMinTime(false);
                    long timeRangeMax = xAxisView.getMaxTime(false);

                    float pixelRangeMin = xAxisView.getLeftOfView();
                    float pixelRangeMax = xAxisView.getRightOfView();

                    // A press over the NOW label, or before the strip's first draw while its limit
                    // is still 0, stamps the note with the store's current time, or with the
                    // device clock if that time is 0.
                    if (xAxisView.isAtOrPastRightLimit(touchX)) {
                        labelTime = DataStore.getInstance().getDateTime().getTime();
                        if (labelTime == 0) {
                            labelTime = System.currentTimeMillis();
                        }
                    } else {
                        // Linear mapping from pixels to milliseconds: with times 1,000,000 to
                        // 1,600,000, pixels 0 to 600 and a touch at 150, the fraction is 0.25 and
                        // the note time is 1,150,000.
                        labelTime = timeRangeMin + (long) ((timeRangeMax - timeRangeMin) * ((touchX - pixelRangeMin) / (pixelRangeMax - pixelRangeMin)));
                    }

                    Intent intent = new Intent("note_requested");
                    intent.putExtra("time", labelTime);
                    // Returning true consumes the long click.
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                    return true;
                }
            });
        } else {
            Logger.logInfo("Graph View Frag", "Annotations disabled");
        }

        // Created on the thread running onCreateView, so the runnable runs on the main thread even
        // though the timer fires on its own thread.
        updateHandler = new Handler();
        updateRunnable = new Runnable() {
            public void run() {
                // An exception from a box is logged instead of escaping the main-thread message,
                // which would end the app.
                try {
                    for (GraphBox graphBox : graphViews) graphBox.syncViewport();
                } catch (Exception e) {
                    Logger.logSevere("Graph View Frag", "Error with graph update timer");
                    e.printStackTrace();
                }
            }
        };
        updateTimer = new Timer();
        // Ticks every 5 seconds here. Resuming cancels it and starts a fresh 1-second timer.
        updateTimer.scheduleAtFixedRate(new UpdateTask(), 0, 5000);

        Logger.logInfo("Graph View Frag", "Graph View Initialised");

        return rootView;
    }

    @Override
    public void onSamplesReceived(ArrayList<Annotation> samples) {
        // Replaces the annotation list and invalidates so the icons are redrawn.
        xAxisView.setAnnotations(samples);
        xAxisView.invalidate();
    }

    @Override
    public void onUpdate() {
        // Refreshable callback; it reloads the annotation samples.
        DataStore.getInstance().loadSamples(this);
    }

    @Override
    public void setUserVisibleHint(boolean active) {
        super.setUserVisibleHint(active);
        // When the page becomes visible it reloads samples and registers with the store; when
        // hidden it stops listening.
        if (active) {
            DataStore.getInstance().loadSamples(this);
            DataStore.getInstance().addListener(this);
        } else {
            DataStore.getInstance().removeListener(this);
        }
    }

    @Override
    public void onResume() {
        // Axes are refreshed before the boxes rebind to their sources below.
        GraphSettings.getInstance().refreshAxes();
        super.onResume();
        try {
            // A cancelled Timer rejects new tasks, so a new one has to be made.
            updateTimer.cancel();
            updateTimer = new Timer();
            updateTimer.scheduleAtFixedRate(new UpdateTask(), 0, 1000);

            for (GraphBox graphBox : graphViews) graphBox.bindSource();

            DataStore.getInstance().loadSamples(this);
        } catch (Exception ex) {
            Logger.logSevere("Graph View Frag", "Failed to resume graph display: ", ex);
            getActivity().finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        updateTimer.cancel();

        // Paired with bindSource in onResume.
        for (GraphBox graphBox : graphViews) graphBox.releaseSeries();
    }

    /**
     * Runs on the timer's own thread and only hands the work to updateHandler.
     */
    class UpdateTask extends TimerTask {
        @Override
        public void run() {
            // postDelayed returns false when the message can't be queued, typically because the
            // looper is quitting.
            if (!updateHandler.postDelayed(updateRunnable, 0)) {
                Logger.logSevere("Graph View Frag", "Failed to post graph update runnable");
            }
        }
    }
}
