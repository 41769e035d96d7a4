/*
 * Plots one field of one device as a live time series with the newest value, units and statistics,
 * plus optional overlays: a moving average, constant and alarm lines, and for TWS/TWD a
 * current-corrected sailing series. After bindSource registers the box with DataStore, samples
 * arrive through onItemUpdate and are appended live. redraw rebuilds the series from DataStore
 * history on background tasks and ignores live samples until finishRedraw swaps it in and rebuilds
 * the overlays. Local broadcasts matched by graphName or "all" change the window, averaging,
 * constants, source, scaling and overlay. Direction values are plotted unwrapped across turns,
 * with currentDirection as the shared running reference.
 */
package com.mivetec.windbotdisplay.Views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.mivetec.common.model.GeoPoint;
import com.mivetec.common.model.Measurement;
import com.mivetec.common.model.ReferenceFrame;
import com.mivetec.common.model.Unit;
import com.mivetec.common.model.WindVector;
import com.mivetec.windbotdisplay.Helper.DataListener;
import com.mivetec.windbotdisplay.Helper.Device;
import com.mivetec.windbotdisplay.Helper.ErrorDialogManager;
import com.mivetec.windbotdisplay.Helper.GraphConstant;
import com.mivetec.windbotdisplay.Helper.Logger;
import com.mivetec.windbotdisplay.Helper.RecordListener;
import com.mivetec.windbotdisplay.Helper.SampleWindow;
import com.mivetec.windbotdisplay.Helper.TimedSample;
import com.mivetec.windbotdisplay.Helper.UnitConversion;
import com.mivetec.windbotdisplay.R;
import com.mivetec.windbotdisplay.Views.NumericalView.EmptyBox;
import com.mivetec.windbotdisplay.api.DataStore;
import com.mivetec.windbotdisplay.settings.DeviceSettings;
import com.mivetec.windbotdisplay.settings.GraphSettings;
import com.mivetec.windbotdisplay.settings.Settings;
import com.mivetec.windbotdisplay.settings.ViewSettings;
import com.mivetec.windbotdisplay.enums.ConstantType;
import com.mivetec.windbotdisplay.enums.DataField;
import com.jjoe64.graphview.DefaultLabelFormatter;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GridLabelRenderer;
import com.jjoe64.graphview.Viewport;
import com.jjoe64.graphview.series.ThreadedLineGraphSeries;
import com.jjoe64.graphview.series.DataPoint;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Receives live samples from DataStore through the DataListener callbacks and water-current
 * readings through RecordListener.onRecord. The type, units, context and timestamp fields used
 * throughout are inherited from EmptyBox.
 */
public class GraphBox extends EmptyBox implements RecordListener, DataListener {
    /**
     * Held while onItemUpdate appends to mainSeries, while showMovingAverage reads its recent
     * points, and while computeAutoScale and AutoScaleTask read series values. This keeps those
     * background reads from interleaving with live appends.
     */
    private final Object dataLock = new Object();
    private LinearLayout labelLayout;
    private ViewSettings source;
    /**
     * Visible time span in milliseconds. It is read from GraphSettings and updated when the user
     * pans or zooms, and a negative value is replaced with 1800000 (30 minutes) wherever it is
     * checked.
     */
    private int windowLength;
    /**
     * Moving-average span in milliseconds from GraphSettings for this graph; 0 or less means no
     * average series is built.
     */
    private int movingAverageLength = 0;
    private String graphName;
    /**
     * Step, in y units, to which autoscale centres are rounded and from which direction label
     * spacing is derived; updateGridLabels sets it back to 5 each time.
     */
    private int labelStep = 5;
    private GraphView graphView;
    private AutoResizeTextView unitsLabel;
    private AutoResizeTextView valueLabel;
    private AutoResizeTextView valueUnitsLabel;
    private AutoResizeTextView additionalInfo1;
    private AutoResizeTextView additionalInfo2;
    /**
     * Wall-clock times in milliseconds before which the gust/lull and direction texts are not
     * rebuilt; each rebuild pushes them 5000 ms on.
     */
    private long gustLullNextUpdate = 0;
    private long directionNextUpdate = 0;
    /**
     * Built from history by GustLullTask and DirectionStatsTask and then fed by live samples. Both
     * are set to null at the start of a redraw and in the tasks' onPreExecute, and live samples
     * skip them while they are null.
     */
    private SampleWindow gustLullStats;
    private SampleWindow directionStats;
    /**
     * Constant and alarm lines, keyed by their plotted y value after any turn adjustment. The
     * concurrent map lets onItemUpdate iterate it while UI-thread code clears and refills it.
     */
    private ConcurrentHashMap<Float, ThreadedLineGraphSeries<DataPoint>> constantSeries;
    private ThreadedLineGraphSeries<DataPoint> mainSeries;
    private ThreadedLineGraphSeries<DataPoint> averageSeries;
    private ThreadedLineGraphSeries<DataPoint> sailingSeries;
    /**
     * Latest plotted main value, or the latest moving-average value while an average is shown.
     * Autoscale keeps it in view, and runs early when it leaves the visible y range.
     */
    private double lastAverage;
    /**
     * When autoscale last ran. Setting it to the epoch makes the next sample's 2-second check
     * pass, so several places use new Date(0) to force an autoscale.
     */
    private Date lastAutoScaleTime;
    /**
     * Running windows that the live path continues: showMovingAverage seeds movingAverageStats,
     * and SailingWindTask seeds the two sailing windows when an average length is set.
     */
    private SampleWindow movingAverageStats;
    private SampleWindow sailingSpeedStats;
    private SampleWindow sailingDirectionStats;
    /**
     * Latest sample whose type differs from the graph's. It comes from the sailing consumer (TWS
     * for a TWD graph, TWD for a TWS graph), and the next main sample is combined with it to plot
     * a sailing point.
     */
    private com.mivetec.windbotdisplay.Helper.DataPoint pendingSample;
    /**
     * These colours also identify the line type: removeConstant finds the lines to remove by
     * comparing colours.
     */
    private final int constantColor = 0xffff00ff;
    private final int minAlarmColor = 0xff00ff00;
    private final int maxAlarmColor = 0xffff0000;
    /**
     * When the constants were last re-laid; onItemUpdate calls refreshConstants once more than
     * 30000 ms have passed.
     */
    private Date lastRefreshTime;
    /**
     * The alarm constants currently set; checkAlarms only checks a side whose alarm is non-null.
     */
    private GraphConstant minAlarm;
    private GraphConstant maxAlarm;
    /**
     * Consumer update interval handed to DataStore in addConsumer and updateConsumer;
     * updateRefreshInterval derives it from windowLength.
     */
    private int updateIntervalMs = 1000;
    private boolean autoScaleEnabled = true;
    /**
     * Y bounds applied when autoscale is off. They are set from autoScaleReceiver's bounds and
     * overwritten by every applied autoscale.
     */
    private double autoScaleMin = 0;
    private double autoScaleMax = 360;
    private boolean localTime = true;
    /**
     * sailingShown becomes true only once the overlay series is attached on the UI thread;
     * showSailingWind is the setting that asks for the overlay.
     */
    private boolean sailingShown = false;
    private boolean showSailingWind = false;
    /**
     * X value (epoch milliseconds) of the last accepted sample. 0 means none yet, which makes the
     * next sample force a full redraw.
     */
    private double lastSampleValue = 0;
    private Measurement tideReading;
    /**
     * Last plotted main value, unwrapped. (int)(currentDirection / 360) is its whole turn, so 725
     * gives turn 2. It starts mid-turn at 180, and RedrawTask resets it to 180 before seeding.
     */
    private double currentDirection = 180;
    /**
     * Reference for unwrapping sailing-direction points. It is set at the end of SailingWindTask
     * and moved on by each live sailing point.
     */
    private double sailingDirection = 180;
    /**
     * True while the user has set a custom x range. finishRedraw then keeps that range instead of
     * moving its left edge to the newest point minus windowLength.
     */
    private boolean customZoom = false;
    /**
     * For each alarm side: the time the value first went past the limit (0 while inside it), and
     * the earliest time the side is checked again.
     */
    private long lowAlarmStart = 0;
    private long highAlarmStart = 0;
    private long lowAlarmNext = 0;
    private long highAlarmNext = 0;
    /**
     * Alarm limits in plotted units. addConstant sets them after turn adjustment, so they compare
     * against the unwrapped currentDirection.
     */
    private float lowAlarmValue = 0;
    private float highAlarmValue = 0;
    private String gustLullFormat;
    private String averageGustLullFormat;
    private String averageSpeedFormat;
    /**
     * Set when redraw is called while another redraw runs; finishRedraw then starts one more.
     */
    private boolean redrawQueued = false;
    /**
     * DataStore consumer id for the main series. -999 means not yet registered, and several
     * methods skip DataStore calls while it holds that value.
     */
    private int graphId = -999;
    private XAxisLabelView xAxisLabelRenderer;
    /**
     * Values last handed to the x-axis strip. feedXAxisLabels returns early when all five are
     * unchanged, so the strip is not rebuilt on every frame.
     */
    private double fedMinX;
    private double fedMaxX;
    private float fedLeft;
    private float fedRight;
    private float fedLabelWidth;
    /**
     * DataStore consumer id for the other sailing field; -999 until it is first added.
     */
    private int sailingSourceId = -999;
    /**
     * Made visible when a redraw starts and hidden again when it ends.
     */
    private View parentView;
    /**
     * True from redraw until finishRedraw; onItemUpdate drops every sample while it is set.
     */
    private boolean redrawing = false;
    /**
     * Handles "graph_full_redraw". Extras default to -999 when absent, and a bound is applied only
     * when present. The redraw runs only when source_id names this graph's main or sailing
     * consumer, or is absent.
     */
    private BroadcastReceiver fullRedrawReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String target = intent.getStringExtra("target");
            if (target != null && (target.equalsIgnoreCase(graphName) || target.equalsIgnoreCase("all") )) {
                Logger.logInfo("Graph Box", "Received graph modified message for graph number: " + graphId);
                double minX = intent.getDoubleExtra("min_x", -999);
                double maxX = intent.getDoubleExtra("max_x", -999);
                int senderId = intent.getIntExtra("source_id", -999);

                // custom_zoom is read only when zoom_modified is set, so messages without
                // zoom_modified leave customZoom as it was.
                if(intent.getBooleanExtra("zoom_modified", false)){
                    customZoom = intent.getBooleanExtra("custom_zoom", false);
                }

                if (minX != -999) {
                    graphView.getViewport().setMinX(minX);
                }
                if (maxX != -999) {
                    graphView.getViewport().setMaxX(maxX);
                }

                if (senderId == graphId || senderId == sailingSourceId || senderId == -999) {
                    Logger.logFinest("Graph Box", "Redrawing graph due to mGraphModified");
                    redraw();
                }

            }
        }
    };
    /**
     * Re-reads this graph's average length. A positive length rebuilds the average series from
     * history; otherwise the average is removed and the main line turned back to black.
     */
    private BroadcastReceiver averageChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String target = intent.getStringExtra("target");
            if (target != null && (target.equalsIgnoreCase(graphName) || target.equalsIgnoreCase("all"))) {
                movingAverageLength = Settings.getInstance().getGraphSettings().getAverage(graphName);
                if (movingAverageLength > 0) {
                    resetAverage();
                } else {
                    clearAverage();
                }
            }
        }
    };
    /**
     * Applies a new time window by keeping the right edge and moving the left edge. customZoom is
     * cleared so that finishRedraw re-anchors the range to the newest data.
     */
    private BroadcastReceiver viewChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String target = intent.getStringExtra("target");
            if (target != null && (target.equalsIgnoreCase(graphName) || target.equalsIgnoreCase("all") )){
                windowLength = (int) Settings.getInstance().getGraphSettings().getTimeWindow();
                graphView.getViewport().setMinX(graphView.getViewport().getMaxX(false) - windowLength);
                customZoom = false;
                Logger.logFinest("Graph Box", "Redrawing graph due to view length changed");
                redraw();
            }
        }
    };
    /**
     * Switches autoscale on or off and, when both "lower" and "upper" are present, sets manual y
     * bounds given in degrees. Unlike the other receivers, it matches only this graph's own name,
     * not "all".
     */
    private BroadcastReceiver autoScaleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String target = intent.getStringExtra("target");
            boolean scale = intent.getBooleanExtra("autoscale", true);
            int lower = intent.getIntExtra("lower", -999);
            int upper = intent.getIntExtra("upper", -999);

            if (target != null && target.equalsIgnoreCase(graphName)) {
                Logger.logFinest("Graph Box", "Setting should auto scale: " + autoScaleEnabled + " with bounds: " + lower + "," + upper);
                autoScaleEnabled = scale;
                if(lower != -999 && upper != -999) {
                    // Converts the requested degree bounds into the same 360-degree turn as the
                    // visible window. lowerTurn and upperTurn are the whole turns at the bottom and
                    // top of the view. Example: view 370..420 gives normalized 10..60 with both
                    // turns 1, so lower=20 becomes 380.
                    double rightLimit = graphView.getViewport().getMaxY(false);
                    double leftLimit = graphView.getViewport().getMinY(false);
                    double normalizedRight = UnitConversion.normalizeDegrees(rightLimit);
                    double normalizedLeft = UnitConversion.normalizeDegrees(leftLimit);
                    int lowerTurn = (int) (leftLimit / 360);
                    int upperTurn = (int) (rightLimit / 360);
                    // When the view crosses a turn, the normalized left edge is above the
                    // normalized right edge (view 350..370 gives 350..10), so the first branch
                    // cannot hold. A bound equal to a normalized edge matches no branch, and the
                    // previous value stays. Example for the third branch: view 370..420 and
                    // lower=300 give 300.
                    if (lower > normalizedLeft && lower < normalizedRight) {
                        autoScaleMin = lower + 360 * lowerTurn;
                    } else if (lower < normalizedLeft) {
                        autoScaleMin = lower + 360 * lowerTurn;
                    } else if (lower > normalizedRight) {
                        autoScaleMin = lower + 360 * (lowerTurn - 1);
                    }

                    // Example: view 370..420 has lowerTurn 1. upper=5 is below the normalized left
                    // edge 10, and upperTurn equals lowerTurn, so autoScaleMax becomes 360 * 2 + 5
                    // = 725.
                    if (upper > normalizedLeft && upper < normalizedRight) {
                        autoScaleMax = 360 * lowerTurn + upper;
                    } else if (upper > normalizedRight) {
                        autoScaleMax = 360 * lowerTurn + upper;
                    } else if (upper < normalizedLeft) {
                        if(upperTurn > lowerTurn)
                            autoScaleMax = 360 * upperTurn + upper;
                        else{
                            autoScaleMax = 360 * (upperTurn + 1) + upper;
                        }
                    }
                }
                else{
                    // Without both bounds, autoscale is switched back on whatever the "autoscale"
                    // extra said.
                    autoScaleEnabled = true;
                }



                // Manual bounds take effect at once. With autoscale on, the next sample past the
                // 2-second check rescales.
                if(!autoScaleEnabled){
                    graphView.getViewport().setMinY(autoScaleMin);
                    graphView.getViewport().setMaxY(autoScaleMax);
                }

                updateGridLabels();
                graphView.invalidate();
            }
        }
    };
    /**
     * Same bound and zoom handling as fullRedrawReceiver, but without a redraw.
     * broadcastAxisChange sends this action with target "all", so every graph box, this one
     * included, receives each pan or zoom.
     */
    private BroadcastReceiver axisChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String target = intent.getStringExtra("target");
            if (target != null && (target.equalsIgnoreCase(graphName) || target.equalsIgnoreCase("all"))) {
                Logger.logInfo("Graph Box", "Received axis changed message for graph number: " + graphName);
                double minX = intent.getDoubleExtra("min_x", -999);
                double maxX = intent.getDoubleExtra("max_x", -999);

                if (intent.getBooleanExtra("zoom_modified", false)) {
                    customZoom = intent.getBooleanExtra("custom_zoom", false);
                }

                if (minX != -999) {
                    graphView.getViewport().setMinX(minX);
                }
                if (maxX != -999) {
                    graphView.getViewport().setMaxX(maxX);
                }

                Logger.logFinest("Graph Box", "Graph axis changed, view id: " + graphId);
            }
        }
    };
    /**
     * The "adding" extra picks add or remove. An alarm constant also becomes minAlarm or maxAlarm,
     * which checkAlarms reads, so only one alarm of each kind is tracked at a time.
     */
    private BroadcastReceiver constantChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String target = intent.getStringExtra("target");
            if (target != null && (target.equalsIgnoreCase(graphName) || target.equalsIgnoreCase("all"))) {
                Logger.logInfo("Graph Box", "Received graph modified message for graph number: " + graphName);
                GraphConstant constant = (GraphConstant) intent.getSerializableExtra("value");

                if (constant != null) {
                    if (intent.getBooleanExtra("adding", false)) {
                        if (constant.getType() == ConstantType.MIN_ALARM) {
                            minAlarm = constant;
                        } else if (constant.getType() == ConstantType.MAX_ALARM) {
                            maxAlarm = constant;
                        }
                        // Added at the turn of the current value, with points across the x range.
                        addConstantExtern(constant, true);

                    } else {
                        if (constant.getType() == ConstantType.MIN_ALARM) {
                            minAlarm = null;
                        } else if (constant.getType() == ConstantType.MAX_ALARM) {
                            maxAlarm = null;
                        }
                        removeConstant(constant);
                    }

                }
            }
        }
    };
    /**
     * A missing "value" extra gives -999, which is ignored.
     */
    private BroadcastReceiver sourceChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String target = intent.getStringExtra("target");
            if (target != null && (target.equalsIgnoreCase(graphName) || target.equalsIgnoreCase("all"))) {
                Logger.logInfo("Graph Box", "Received source changed message for graph number: " + graphName);
                int sourceId = intent.getIntExtra("value", -999);
                if (sourceId != -999) {
                    changeSource(sourceId);
                }
            }
        }
    };
    /**
     * No target filter: every "wct_measurement_taken" broadcast rebuilds the sailing overlay of
     * every graph box.
     */
    private BroadcastReceiver measurementReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateSailingWind();
        }
    };
    /**
     * Stores whether the overlay is wanted, then rebuilds or removes it through updateSailingWind.
     */
    private BroadcastReceiver sailingWindReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String target = intent.getStringExtra("target");
            if (target != null && (target.equalsIgnoreCase(graphName) || target.equalsIgnoreCase("all"))) {
                showSailingWind = intent.getBooleanExtra("should_plot", false);
                Logger.logFinest("Graph Box", "Received sailing wind should be displayed: " + showSailingWind);
                updateSailingWind();
            }
        }
    };

    /**
     * Builds the views from one of two layouts and creates the empty main series. It then sets the
     * x range to start now, registers the broadcast receivers, and reads type and units from
     * sourceSettings. It does not register with DataStore; bindSource does that. If no
     * LayoutInflater is available, only an error is logged.
     */
    public GraphBox(Context context, ViewSettings sourceSettings, boolean labelOnTop, View parentView) {
        super();

        Logger.logFine("Graph Box", "Setting up new graph box");

        this.parentView = parentView;

        // graphName is both the broadcast target name and the key under which GraphSettings stores
        // this graph.
        graphName = sourceSettings.getIdString();


        this.context = context;
        this.type = DataField.NIL;
        this.units = Unit.NIL;

        GraphSettings settings = Settings.getInstance().getGraphSettings();
        windowLength = (int) settings.getTimeWindow();

        gustLullFormat = context.getString(R.string.gust_lull_format);
        averageGustLullFormat = context.getString(R.string.average_gust_lull_format);
        averageSpeedFormat = context.getString(R.string.average_speed_format);

        // Writes the graph time-zone setting from localTime; redraw later reads it back into
        // localTime.
        if (localTime) {
            Settings.getInstance().getGraphSettings().setTimeZone(Unit.TIME_LOCAL);
        } else {
            Settings.getInstance().getGraphSettings().setTimeZone(Unit.TIME_UTC);
        }


        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {

            if (labelOnTop)
                labelLayout = (LinearLayout) inflater.inflate(R.layout.graph_label_top, null, false);
            else
                labelLayout = (LinearLayout) inflater.inflate(R.layout.graph_label_bottom, null, false);

            graphView = (GraphView) labelLayout.findViewById(R.id.graphView_graph);
            graphView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            unitsLabel = (AutoResizeTextView) labelLayout.findViewById(R.id.graph_units);
            valueLabel = (AutoResizeTextView) labelLayout.findViewById(R.id.current_value);
            valueUnitsLabel = (AutoResizeTextView) labelLayout.findViewById(R.id.current_value_units);
            additionalInfo1 = (AutoResizeTextView) labelLayout.findViewById(R.id.additional_info_1);
            additionalInfo2 = (AutoResizeTextView) labelLayout.findViewById(R.id.additional_info_2);

            // On e-ink displays the info labels keep a fixed text size.
            if (Settings.getInstance().isEinkDisplay()) {
                additionalInfo1.setScalable(false);
                additionalInfo2.setScalable(false);
            }

            synchronized (dataLock) {
                replaceMainSeries(new ThreadedLineGraphSeries<DataPoint>("mSeries:" + graphName));
                constantSeries = new ConcurrentHashMap<Float, ThreadedLineGraphSeries<DataPoint>>() {
                };
                mainSeries.setColor(Color.BLACK);

                // A series' time scale is kept at windowLength; every place that appends to or
                // installs a series sets it again.
                mainSeries.setTimeScale((double) windowLength);

            }

            // start the x axis at the current time
            Date now = new Date();
            // X values are epoch milliseconds.
            graphView.getViewport().setMinX(now.getTime());
            graphView.getViewport().setMaxX(now.getTime() + windowLength);
            graphView.getViewport().setScalable(true);

            graphView.getGridLabelRenderer().setHighlightZeroLines(false);
            graphView.getGridLabelRenderer().setVerticalLabelsVisible(true);
            graphView.getGridLabelRenderer().setHorizontalLabelsVisible(false);
            graphView.getGridLabelRenderer().setGridStyle(GridLabelRenderer.GridStyle.BOTH);
            graphView.getGridLabelRenderer().setNumVerticalLabels(3);
            // Y bounds are manual, so only autoscale, autoScaleReceiver and the construction-time
            // defaults decide them.
            graphView.getViewport().setYAxisBoundsManual(true);

            synchronized (dataLock) {
                graphView.addSeries(mainSeries);
            }

            lastAverage = 0;

            // Epoch 0 means no sample yet. onItemUpdate sets the units label on the first sample,
            // and the two other dates make that sample run autoscale and the constants refresh.
            timestamp = new Date(0);
            lastAutoScaleTime = new Date(0);
            lastRefreshTime = new Date(0);

            // These registrations stay until unregisterReceivers removes them.
            LocalBroadcastManager.getInstance(context).registerReceiver(fullRedrawReceiver, new IntentFilter("graph_full_redraw"));
            LocalBroadcastManager.getInstance(context).registerReceiver(axisChangedReceiver, new IntentFilter("graph_axis_changed"));
            LocalBroadcastManager.getInstance(context).registerReceiver(averageChangeReceiver, new IntentFilter("graph_average_change"));
            LocalBroadcastManager.getInstance(context).registerReceiver(viewChangeReceiver, new IntentFilter("graph_view_change"));
            LocalBroadcastManager.getInstance(context).registerReceiver(constantChangeReceiver, new IntentFilter("graph_constant_change"));
            LocalBroadcastManager.getInstance(context).registerReceiver(sourceChangeReceiver, new IntentFilter("source_change"));
            LocalBroadcastManager.getInstance(context).registerReceiver(measurementReceiver, new IntentFilter("wct_measurement_taken"));
            LocalBroadcastManager.getInstance(context).registerReceiver(sailingWindReceiver, new IntentFilter("sailing_wind_selection_changed"));
            LocalBroadcastManager.getInstance(context).registerReceiver(autoScaleReceiver, new IntentFilter("graph_auto_scale_changed"));


            source = sourceSettings;

            // Runs on each x-range change, such as a pan or zoom. It tells the other graphs, then
            // stores the new span as windowLength and through GraphSettings.setVersion. The
            // 30-minute fallback applies only to the field, after the raw span has been stored.
            graphView.getViewport().setOnXAxisBoundsChangedListener(new Viewport.OnXAxisBoundsChangedListener() {
                @Override
                public void onXAxisBoundsChanged(double minX, double maxX, Viewport.OnXAxisBoundsChangedListener.Reason reason) {
                    broadcastAxisChange();

                    int previousWindow = windowLength;
                    // The span in milliseconds is truncated to an int, which holds up to about
                    // 24.8 days.
                    windowLength = (int) (long) (graphView.getViewport().getMaxX(false) - graphView.getViewport().getMinX(false));
                    Settings.getInstance().getGraphSettings().setVersion(windowLength);

                    if (windowLength < 0) {
                        windowLength = 1800000;
                    }
                }
            });

            showSailingWind = settings.isPlotWind();

            if (windowLength < 0) {
                windowLength = 1800000;
            }

            // Calls the EmptyBox version, so the series clearing and consumer update of the
            // override below do not run during construction.
            super.setType(sourceSettings.getSettings().type);
            boolean unitSpeed = UnitConversion.isSpeedUnit(units);
            // Speed units keep GraphView's default label formatter. Other units get
            // DirectionLabelFormatter once the view runs its queued work.
            if (!unitSpeed) {
                // Non-speed fields get their y labels shown within one turn once the view is laid out.
                graphView.post(new Runnable() {
                    @Override
                    public void run() {
                        graphView.getGridLabelRenderer().setLabelFormatter(new DirectionLabelFormatter());
                    }
                });
            }

            // setUnits reports whether the units changed; the change is logged only then.
            if (super.setUnits(sourceSettings.getSettings().units))
                Logger.logFine("Graph Box", "Units updated to " + UnitConversion.unitSymbol(sourceSettings.getSettings().units) + " from " + UnitConversion.unitSymbol(defaultUnits));

            // Must run before bindSource, which hands updateIntervalMs to DataStore.
            updateRefreshInterval();

            // Posted so it runs after layout. The second info label is linked to the first, sized
            // from the given sample text, and then both labels are cleared.
            additionalInfo1.post(new Runnable() {
                @Override
                public void run() {
                    additionalInfo1.addLinkedView(additionalInfo2);
                    additionalInfo1.setScaleOffString(" Gust/Lull: 200km/h (200 / 200) ");
                    additionalInfo1.resizeText();
                    setInfoOne("");
                    setInfoTwo("");
                }
            });


        } else {
            Logger.logSevere("Graph Box", new NullPointerException("LayoutInflater null"), "Layout Inflater cannot be null");
        }
    }

    /**
     * Stops the old series' drawing thread before it is replaced. The same pattern is used for
     * the average and sailing series.
     */
    private void replaceMainSeries(ThreadedLineGraphSeries<DataPoint> newSeries) {
        Logger.logInfo(this, "Replacing mSeries on " + graphName);

        if (mainSeries != null) {
            mainSeries.stopDrawingThread();
        }

        mainSeries = newSeries;
    }

    private void replaceAverageSeries(ThreadedLineGraphSeries<DataPoint> newSeries) {
        if (averageSeries != null) {
            averageSeries.stopDrawingThread();
        }

        averageSeries = newSeries;
    }

    private void replaceSailingSeries(ThreadedLineGraphSeries<DataPoint> newSeries) {
        if (sailingSeries != null) {
            sailingSeries.stopDrawingThread();
        }

        sailingSeries = newSeries;
    }


    /**
     * Releases the DataStore consumers and drawing threads, then removes each receiver registered
     * in the constructor.
     */
    public void unregisterReceivers() {
        releaseSeries();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(fullRedrawReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(axisChangedReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(averageChangeReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(viewChangeReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(constantChangeReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(sourceChangeReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(measurementReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(sailingWindReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(autoScaleReceiver);
    }

    /**
     * Callable from background threads, because the text change is posted to the UI thread. The
     * first label is resized to fit after each change.
     */
    public void setInfoOne(String text) {
        final String realText = text;

        additionalInfo1.post(new Runnable() {
            @Override
            public void run() {
                additionalInfo1.setText(realText);
                additionalInfo1.resizeText();
            }
        });

    }

    /**
     * Posted through additionalInfo1's queue like setInfoOne, so updates to the two labels run in
     * the order they were requested. Only the first label is resized.
     */
    public void setInfoTwo(String text) {
        final String realText = text;
        additionalInfo1.post(new Runnable() {
            @Override
            public void run() {
                additionalInfo2.setText(realText);
            }
        });
    }

    /**
     * Resource-id versions of the two setters, with the same posting and resizing.
     */
    public void setInfoOne(int resId) {
        final int realId = resId;
        additionalInfo1.post(new Runnable() {
            @Override
            public void run() {
                additionalInfo1.setText(realId);
                additionalInfo1.resizeText();
            }
        });

    }

    public void setInfoTwo(int resId) {
        final int realId = resId;
        additionalInfo1.post(new Runnable() {
            @Override
            public void run() {
                additionalInfo2.setText(realId);
            }
        });
    }

    /**
     * Chooses the consumer interval from the window. On e-ink it is 2000 ms up to 30 minutes and
     * 5000 ms beyond. Otherwise it is 0 up to 30 minutes, 2000 ms up to an hour and 3000 ms
     * beyond. Example: a 45-minute window (2700000 ms) on a normal display gives 2000.
     */
    private void updateRefreshInterval() {
        if(Settings.getInstance().isEinkDisplay()){
            if (windowLength <= 1800000) {
                updateIntervalMs = 2000;
            }
            else {
                updateIntervalMs = 5000;
            }
        }
        else {
            if (windowLength <= 600000) {
                updateIntervalMs = 0;
            } else if (windowLength <= 600000) {
                updateIntervalMs = 0;
            } else if (windowLength <= 1800000) {
                updateIntervalMs = 0;
            } else if (windowLength <= 3600000) {
                updateIntervalMs = 2000;
            } else {
                updateIntervalMs = 3000;
            }
        }
    }

    /**
     * Sends the visible x range to every graph box so their time axes stay in step.
     */
    private void broadcastAxisChange() {
        Intent msg = new Intent("graph_axis_changed");
        msg.putExtra("sender_id", graphId);
        msg.putExtra("target", "all");

        msg.putExtra("min_x", graphView.getViewport().getMinX(false));
        msg.putExtra("max_x", graphView.getViewport().getMaxX(false));
        LocalBroadcastManager.getInstance(context).sendBroadcast(msg);
    }

    /**
     * Removes both DataStore consumers when registered and stops the drawing thread of every
     * series, constant lines included. The ids themselves are left unchanged.
     */
    public void releaseSeries() {
        if (graphId != -999)
            DataStore.getInstance().removeConsumer(graphId);

        if (sailingSourceId != -999)
            DataStore.getInstance().removeConsumer(sailingSourceId);

        if (mainSeries != null) {
            mainSeries.stopDrawingThread();
        }

        if (averageSeries != null) {
            averageSeries.stopDrawingThread();
        }

        if (sailingSeries != null) {
            sailingSeries.stopDrawingThread();
        }

        for (ThreadedLineGraphSeries<DataPoint> constantLine : constantSeries.values()) {
            constantLine.stopDrawingThread();
        }
    }

    /**
     * Registers this box as a DataStore consumer for its device. If the saved device no longer
     * exists, it falls back to the first sorted device; with no device in the session it keeps
     * the saved one. Reuses graphId when it is already registered.
     */
    public void bindSource() {
        ArrayList<Device> devices = DeviceSettings.getInstance().getSortedDevices();
        // The smoothing length is handed to DataStore as the consumer's graph time, here and in
        // changeSource, redraw and updateSailingWind.
        int graphTime = GraphSettings.getInstance().getSmoothingLength();

        boolean deviceExists = false;
        for (Device d : devices) {
            if (d.getId() == source.getSourceId()) {
                deviceExists = true;
            }
        }

        // With no device in the session the saved id is kept. Otherwise an unknown id falls back
        // to the first sorted device: saved id 7 with devices [3, 5] becomes 3.
        if (!deviceExists && !devices.isEmpty()) {
            source.setSourceId(devices.get(0).getId());
        }

        if (graphId == -999)
            graphId = DataStore.getInstance().addConsumer(source.getSourceId(), source.getSettings().type, source.isMod360(), graphTime, GraphBox.this, updateIntervalMs);
        else
            DataStore.getInstance().updateConsumer(graphId, source.getSourceId(), source.getSettings().type, source.isMod360(), graphTime, GraphBox.this, updateIntervalMs);

        // Stores the consumer id and saves the settings under graphName, which redraw later reads
        // back with getGraph.
        source.setViewId(graphId);
        Settings.getInstance().getGraphSettings().putGraph(source.getIdString(), source);
        updateTypeLabel();

        // The next accepted sample then counts as the first and forces a full redraw.
        lastSampleValue = 0;
    }

    /**
     * Points the consumer at another device, adding a consumer when none is registered yet. It
     * then saves the settings and posts a redraw. With -999 DataStore is left alone, but -999 is
     * still written as the source id.
     */
    public void changeSource(int newSourceId) {
        int graphTime = GraphSettings.getInstance().getSmoothingLength();

        if (newSourceId != -999) {
            if (graphId != -999)
                DataStore.getInstance().updateConsumer(graphId, newSourceId, source.getSettings().type, source.isMod360(), graphTime, GraphBox.this, updateIntervalMs);
            else
                graphId = DataStore.getInstance().addConsumer(newSourceId, source.getSettings().type, source.isMod360(), graphTime, GraphBox.this, updateIntervalMs);
        }

        source.setViewId(graphId);
        source.setSourceId(newSourceId);

        Settings.getInstance().getGraphSettings().putGraph(source.getIdString(), source);
        graphView.post(new Runnable() {
            @Override
            public void run() {
                Logger.logFinest("Graph Box", "Redrawing graph due to updateSource");
                redraw();
            }
        });
    }

    ///Get full label
    private void updateTypeLabel() {
        try {
            // The device name is shown only when more than one device is known.
            if (DeviceSettings.getInstance().getSortedDevices().size() > 1) {
                final String deviceName = DeviceSettings.getInstance().getDeviceName(source.getSourceId());
                graphView.post(new Runnable() {
                    @Override
                    public void run() {
                        unitsLabel.setText(String.format(Locale.getDefault(), "%s (%s) - %s", UnitConversion.typeLabel(type), UnitConversion.unitSymbol(units), deviceName));
                    }
                });
            } else {
                graphView.post(new Runnable() {
                    @Override
                    public void run() {
                        unitsLabel.setText(String.format(Locale.getDefault(), "%s (%s)", UnitConversion.typeLabel(type), UnitConversion.unitSymbol(units)));
                    }
                });
            }

        } catch (Exception e) {
            Logger.logSevere("Graph Box", e.toString());
            Logger.logSevere("Graph Box", "Failed to set type label");
        }
    }

    @Override
    public void setType(DataField newType) {
        Logger.logFine("Graph Box", "Setting graph to type " + UnitConversion.typeLabel(newType));
        if (UnitConversion.isDirectionType(type) != UnitConversion.isDirectionType(newType)) {
            graphView.post(new Runnable() {
                @Override
                public void run() {
                    graphView.removeAllSeries();
                    for (ThreadedLineGraphSeries<DataPoint> constantLine : constantSeries.values()) {
                        constantLine.stopDrawingThread();
                    }
                    constantSeries.clear();
                }
            });
            Settings.getInstance().getGraphSettings().resetConstants();
        }

        super.setType(newType);

        boolean unitSpeed = UnitConversion.isSpeedUnit(units);
        if (!unitSpeed) {
            graphView.post(new Runnable() {
                @Override
                public void run() {
                    graphView.getGridLabelRenderer().setLabelFormatter(new DirectionLabelFormatter());
                }
            });
        }

        updateTypeLabel();

        // Unlike bindSource/redraw, this passes mod360=false and graph time 0. Before bindSource
        // there is no consumer to update.
        if (graphId != -999)
            DataStore.getInstance().updateConsumer(graphId, source.getSourceId(), newType, false, 0, this, updateIntervalMs);
    }

    /**
     * Detaches the current average on the UI thread. When the length is positive, it then rebuilds
     * the average from history on a MovingAverageTask, and it rebuilds the overlay too when that
     * is wanted.
     */
    private void updateAverageSeries() {

        graphView.post(new Runnable() {
            @Override
            public void run() {
                if (averageSeries != null)
                    graphView.removeSeries(averageSeries);

                replaceAverageSeries(null);
            }
        });

        movingAverageLength = Settings.getInstance().getGraphSettings().getAverage(graphName);
        if (movingAverageLength > 0) {
            new MovingAverageTask().execute();
        }

        if (showSailingWind)
            updateSailingWind();

    }

    /**
     * Seeds movingAverageStats with the last movingAverageLength ms of main data, so live samples
     * continue the average. The main data is read under dataLock, which live appends hold. The
     * series swap runs on the UI thread.
     */
    private void showMovingAverage(final ThreadedLineGraphSeries<DataPoint> result, final int averageLength) {
        movingAverageStats = new SampleWindow(movingAverageLength);
        synchronized (dataLock) {
            if (mainSeries != null) {
                // Seeds the window with the points from the newest x back by movingAverageLength.
                // Example: newest point at 10:00:00 and a 60000 ms average give the points from
                // 09:59:00 on.
                Iterator<DataPoint> historic = mainSeries.getValues(mainSeries.getHighestValueX() - movingAverageLength, mainSeries.getHighestValueX());
                while (historic.hasNext()) {
                    movingAverageStats.addPoint(historic.next());
                }
            }
        }

        graphView.post(new Runnable() {
            @Override
            public void run() {
                result.setColor(Color.BLACK);

                // The raw series is drawn light grey while an average is shown; resetAverage and
                // clearAverage turn it back to black.
                mainSeries.setColor(0xffcccccc);

                replaceAverageSeries(result);
                averageSeries.setTimeScale((double) windowLength);

                graphView.addSeries(averageSeries);

                Logger.logFine("Graph Box", "Added moving average to '" + graphName + "' with length: " + averageLength);

                // Forces the next sample to autoscale and re-lay the constants with the new series
                // in place.
                lastAutoScaleTime = new Date(0);
                lastRefreshTime = new Date(0);

                if (sailingShown) {
                    updateSailingWind();
                }
            }
        });

        if (autoScaleEnabled) {
            startAutoScale(lastAverage, mainSeries, averageSeries, sailingSeries);
        }
    }

    /**
     * Only TWS and TWD graphs get an overlay. The old sailing consumer is removed. When the
     * overlay is wanted, a consumer for the other field is added so onItemUpdate receives
     * pendingSample, any plotted overlay is detached, and SailingWindTask rebuilds it. For other
     * types, only the consumer is removed and the tide reading dropped.
     */
    private void updateSailingWind() {
        int graphTime = GraphSettings.getInstance().getSmoothingLength();

        if (sailingSourceId != -999)
            DataStore.getInstance().removeConsumer(sailingSourceId);

        tideReading = null;
        if (type == DataField.TWS || type == DataField.TWD) {

            if (showSailingWind) {
                if (type == DataField.TWD) {
                    sailingSourceId = DataStore.getInstance().addConsumer(source.getSourceId(), DataField.TWS, source.isMod360(), graphTime, GraphBox.this, updateIntervalMs);
                } else {
                    sailingSourceId = DataStore.getInstance().addConsumer(source.getSourceId(), DataField.TWD, source.isMod360(), graphTime, GraphBox.this, updateIntervalMs);
                }
            }

            sailingShown = false;

            if (graphView.getSeries().contains(sailingSeries)) {
                graphView.post(new Runnable() {
                    @Override
                    public void run() {
                        graphView.removeSeries(sailingSeries);
                    }
                });
            }

            if (showSailingWind) {
                new SailingWindTask().execute();
            }
        }
    }

    /**
     * Runs on the UI thread with the task result. Null removes the sailing consumer and resets the
     * overlay state. Otherwise it requests the latest water current (delivered to onRecord),
     * attaches the series on the UI thread and starts an autoscale.
     */
    private void applySailingWind(ThreadedLineGraphSeries<DataPoint> result) {
        Logger.logFinest("Graph Box", "Finished calculating sailing wind");

        if (result == null) {
            if (sailingSourceId != -999)
                DataStore.getInstance().removeConsumer(sailingSourceId);

            sailingShown = false;
            replaceSailingSeries(null);

            lastAutoScaleTime = new Date(0);
            lastRefreshTime = new Date(0);

            Logger.logFinest("Graph Box", "No sailing wind calculated so not displaying");
        } else {
            tideReading = null;

            DataStore.getInstance().loadLatestWaterCurrent(this);

            final ThreadedLineGraphSeries<DataPoint> finalSailingSeries = result;
            graphView.post(new Runnable() {
                @Override
                public void run() {
                    replaceSailingSeries(finalSailingSeries);
                    if (Settings.getInstance().isEinkDisplay()) {
                        sailingSeries.setColor(context.getResources().getColor(R.color.start_green));
                    } else {
                        sailingSeries.setColor(0xff0000ff);
                    }
                    sailingSeries.setTimeScale((double) windowLength);

                    graphView.addSeries(sailingSeries);
                    Logger.logFine("Graph Box", "Added sailing wind plot");

                    lastAutoScaleTime = new Date(0);
                    lastRefreshTime = new Date(0);

                    sailingShown = true;
                }
            });

            // If the overlay was switched off while the task ran, updateSailingWind removes the
            // consumer and starts no new task.
            if (!showSailingWind) {
                updateSailingWind();
            }

            if (autoScaleEnabled)
                startAutoScale(-999, mainSeries, averageSeries, sailingSeries);
        }
    }

    /**
     * Lines are matched by colour, not by value, so removing one constant removes every line of
     * that type. With plain constants at 10 and 20, removing either removes both.
     * ConstantType.NONE leaves the colour at -999, which no line here carries.
     */
    private void removeConstant(GraphConstant value) {
        Logger.logFine("Graph Box", "Constant list size (before): " + constantSeries.size());
        int colour = -999;
        if (value.getType() == ConstantType.CONSTANT) {
            colour = constantColor;
        } else if (value.getType() == ConstantType.MIN_ALARM) {
            colour = minAlarmColor;
        } else if (value.getType() == ConstantType.MAX_ALARM) {
            colour = maxAlarmColor;
        }

        try {
            // With no lines plotted, the settings entry for the type is still removed.
            if (constantSeries == null || constantSeries.size() == 0) {
                Settings.getInstance().getGraphSettings().removeByType(value.getType(), graphName);
            }

            Iterator<Map.Entry<Float, ThreadedLineGraphSeries<DataPoint>>> iter = constantSeries.entrySet().iterator();

            while (iter.hasNext()) {
                Map.Entry<Float, ThreadedLineGraphSeries<DataPoint>> entry = iter.next();
                if (entry.getValue().getColor() == colour) {
                    graphView.removeSeries(entry.getValue());
                    entry.getValue().stopDrawingThread();
                    iter.remove();
                    Logger.logFine("Graph Box", "Constant list size (after): " + constantSeries.size());
                    Settings.getInstance().getGraphSettings().removeByType(value.getType(), graphName);
                }
            }

        } catch (Exception e) {
            Logger.logSevere("Graph Box", "Failed to remove constant", e);
        }
    }

    /**
     * If a redraw is already running, only a follow-up is queued. Otherwise it shows parentView,
     * drops the stats windows so live samples skip them, clears the info text and blocks live
     * samples. It then reloads this graph's settings, applies type and units, updates the consumer
     * and rebuilds the series on a RedrawTask.
     */
    public void redraw() {
        if (!redrawing) {

            if (parentView != null)
                parentView.post(new Runnable() {
                    @Override
                    public void run() {
                        parentView.setVisibility(View.VISIBLE);
                    }
                });

            gustLullStats = null;
            directionStats = null;

            additionalInfo1.post(new Runnable() {
                @Override
                public void run() {
                    setInfoOne(R.string.empty_string);
                    setInfoTwo(R.string.empty_string);
                }
            });

            Logger.logFinest("Graph Box", "Locking updates for graph redraw");
            redrawing = true;
            redrawQueued = false;

            Logger.logFinest("Graph Box", "Redrawing graph number: " + graphId);

            updateRefreshInterval();
            GraphSettings settings = Settings.getInstance().getGraphSettings();

            // Replaces the settings object given to the constructor with the one GraphSettings
            // holds for graphName.
            source = settings.getGraph(graphName);

            windowLength = (int) settings.getTimeWindow();
            if (windowLength < 0) {
                windowLength = 1800000;
                settings.setVersion(windowLength);
            }

            localTime = (settings.getTimeZone() == Unit.TIME_LOCAL);

            // setType may drop every constant when the type family changes.
            if (type != settings.getGraphType(graphName)) {
                setType(settings.getGraphType(graphName));
            }

            updateTypeLabel();

            if (units != settings.getGraphUnits(graphName)) {
                if (super.setUnits(settings.getGraphUnits(graphName)))
                    Logger.logFinest("Graph Box", "Units updated to " + UnitConversion.unitSymbol(settings.getGraphUnits(graphName)) + " from " + UnitConversion.unitSymbol(defaultUnits));
            }

            int graphTime = GraphSettings.getInstance().getSmoothingLength();
            if (graphId != -999)
                DataStore.getInstance().updateConsumer(graphId, source.getSourceId(), source.getSettings().type, source.isMod360(), graphTime, GraphBox.this, updateIntervalMs);

            updateTypeLabel();
            Logger.logFinest("Graph Box", "About to start redraw!!!");
            // executeOnExecutor with THREAD_POOL_EXECUTOR lets the rebuild run in parallel with
            // the other tasks here. Those use execute, so they run one at a time on AsyncTask's
            // serial executor.
            new RedrawTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            redrawQueued = true;
        }
    }

    /**
     * Runs on the UI thread with RedrawTask's result. A series replaces the old one, the x range
     * is re-anchored unless custom zoom is on, and the average, constants and overlay are rebuilt.
     * Null means no data in the window, and an empty series is installed instead.
     */
    private void finishRedraw(final ThreadedLineGraphSeries<DataPoint> result) {
        if (result != null) {
            graphView.post(new Runnable() {
                @Override
                public void run() {
                    // removeAllSeries also detaches the average, constant and sailing lines;
                    // resetAverage, refreshConstants and updateSailingWind below put them back.
                    graphView.removeAllSeries();

                    replaceMainSeries(result);

                    // Example: newest point at 12:00:00 and a 1800000 ms window put the left edge
                    // at 11:30:00. The right edge is not moved here.
                    if(!customZoom)
                        graphView.getViewport().setMinX(mainSeries.getHighestValueX() - windowLength);

                    updateGridLabels();
                    mainSeries.setTimeScale((double) windowLength);
                    graphView.addSeries(mainSeries);
                }
            });

            resetAverage();
            refreshConstants();
            updateSailingWind();

            Logger.logFinest("Graph Box", "Redraw complete of graph number: " + graphId);

            // Live samples are accepted again from here, while the posted series swap above may
            // not have run yet.
            redrawing = false;

            // A redraw requested in the meantime starts now. Otherwise the statistics windows are
            // rebuilt for TWS and TWD graphs and parentView is hidden.
            if (redrawQueued) {
                Logger.logFinest("Graph Box", "Redrawing graph due to queued redraw");
                redraw();
            } else {
                if (type == DataField.TWS) {
                    additionalInfo1.resizeText();
                    new GustLullTask().execute();
                } else if (type == DataField.TWD) {
                    additionalInfo1.resizeText();
                    new DirectionStatsTask().execute();
                }
                if (parentView != null)
                    parentView.post(new Runnable() {
                        @Override
                        public void run() {
                            parentView.setVisibility(View.GONE);
                        }
                    });
            }
        } else {
            graphView.post(new Runnable() {
                @Override
                public void run() {
                    graphView.removeAllSeries();
                    replaceMainSeries(new ThreadedLineGraphSeries<DataPoint>("mSeries:" + graphName));
                    mainSeries.setColor(Color.BLACK);
                    mainSeries.setTimeScale((double) windowLength);
                    graphView.addSeries(mainSeries);
                    // On this branch live samples stay blocked until the posted swap runs.
                    redrawing = false;
                }
            });
            if (type == DataField.TWS) {
                additionalInfo1.resizeText();
                new GustLullTask().execute();
            } else if (type == DataField.TWD) {
                additionalInfo1.resizeText();
                new DirectionStatsTask().execute();
            }
            if (parentView != null)
                parentView.post(new Runnable() {
                    @Override
                    public void run() {
                        parentView.setVisibility(View.GONE);
                    }
                });
        }

    }

    /**
     * Detaches the average and turns the main line black on the UI thread, then rebuilds the
     * average when this graph's length is positive.
     */
    public void resetAverage() {

        graphView.post(new Runnable() {
            @Override
            public void run() {
                if (averageSeries != null)
                    graphView.removeSeries(averageSeries);
                replaceAverageSeries(null);
                mainSeries.setColor(Color.BLACK);
            }
        });
        movingAverageLength = Settings.getInstance().getGraphSettings().getAverage(graphName);
        if (movingAverageLength > 0) {
            updateAverageSeries();
        }

    }

    /**
     * Removes the average without rebuilding it; afterwards the overlay is rebuilt when wanted.
     */
    public void clearAverage() {

        graphView.post(new Runnable() {
            @Override
            public void run() {
                mainSeries.setColor(Color.BLACK);
                if (averageSeries != null)
                    graphView.removeSeries(averageSeries);
                replaceAverageSeries(null);

                if (showSailingWind) {
                    updateSailingWind();
                }
            }
        });
    }

    /**
     * Re-lays every constant line across the x range. Each line is removed and stopped, then added
     * again from the copy through addConstant, at its old key with rotation 0 and its old colour.
     * The type is NONE, so the alarm limits are not moved, but a key may still shift to a turn
     * that is now visible.
     */
    public void refreshConstants() {

        graphView.post(new Runnable() {
            @Override
            public void run() {
                Map<Float, ThreadedLineGraphSeries<DataPoint>> cSeriesCopy = new HashMap<Float, ThreadedLineGraphSeries<DataPoint>>(constantSeries);
                for (Map.Entry<Float, ThreadedLineGraphSeries<DataPoint>> entry : constantSeries.entrySet()) {
                    graphView.removeSeries(entry.getValue());
                    entry.getValue().stopDrawingThread();
                }

                constantSeries.clear();

                for (Map.Entry<Float, ThreadedLineGraphSeries<DataPoint>> entry : cSeriesCopy.entrySet()) {
                    try {
                        addConstant(new GraphConstant(ConstantType.NONE, entry.getKey(), 0, false, false), 0, true).setColor(entry.getValue().getColor());
                    } catch (Exception e) {
                        Logger.logSevere("Graph Box", "Error redrawing constant", e);
                    }
                }

            }
        });


        // Stamped at once, before the posted work runs, so the 30-second check does not post a
        // second refresh in the meantime.
        lastRefreshTime = new Date();
    }

    /**
     * Adds a horizontal line. If the value is off screen, it first tries the current direction's
     * turn, then any turn from -10 to 9. The map is keyed by the adjusted value. Example: 10
     * degrees with the view at 370..420 becomes 370. Returns the new line.
     */
    public ThreadedLineGraphSeries<DataPoint> addConstant(GraphConstant constant, int rotation, boolean programmaticAdd) {
        float value = constant.getValue() + rotation;

        ThreadedLineGraphSeries<DataPoint> constantSeries = new ThreadedLineGraphSeries<DataPoint>("mConstantSeries");

        // Whole turns of the current value: currentDirection 725 gives 2.
        int rotations = (int) (currentDirection / 360);

        // The line is attached first and only then given its value and colour.
        graphView.addSeries(constantSeries);

        if (!isInRange(value)) {
            float mod = value + rotations * 360;
            if (!isInRange(mod)) {
                value = mod;

                // Tries turns -10 to 9 in order and stops at the first visible one. Example:
                // constant 10, view 730..760 and current turn 1 put 370 off screen, so the loop
                // stops at i=2 with 730.
                for (int i = -10; i < 10; i++) {
                    value = constant.getValue() + i * 360;
                    if (isInRange(value)) {
                        break;
                    }
                }
            }
            else{
                value = mod;
            }

            // If no turn is visible, the line goes at the current direction's turn.
            if(!isInRange(value)){
                value = mod;
            }
        }


        if (constant.getType() == ConstantType.CONSTANT) {
            constantSeries.setColor(constantColor);

        } else if (constant.getType() == ConstantType.MIN_ALARM) {
            // Alarm limits keep the adjusted value, so checkAlarms compares in the same turn as
            // currentDirection.
            lowAlarmValue = value;
            constantSeries.setColor(minAlarmColor);

        } else if (constant.getType() == ConstantType.MAX_ALARM) {
            highAlarmValue = value;
            constantSeries.setColor(maxAlarmColor);

        }

        // Two points at the x limits draw the whole line at once. Otherwise the line grows only
        // from the points onItemUpdate appends while its value is visible.
        if (programmaticAdd) {

            constantSeries.appendData(new DataPoint(graphView.getViewport().getMinX(true), value), false, windowLength);
            constantSeries.appendData(new DataPoint(graphView.getViewport().getMaxX(true), value), false, windowLength);
        }

        // Lines with the same adjusted value share a key, and the map keeps the later one.
        this.constantSeries.put(value, constantSeries);
        return constantSeries;
    }

    /**
     * Adds a constant at the turn of the current value. currentDirection 375 gives rotation 360,
     * so a 10-degree constant is plotted at 370 when that is visible.
     */
    public void addConstantExtern(GraphConstant constant, boolean programmaticAdd) {
        Logger.logFinest("Graph Box", "Adding constant extern");
        int mod360 = (int) (currentDirection / 360);
        addConstant(constant, mod360 * 360, programmaticAdd);
    }

    @Override
    public void onItemsUpdate(com.mivetec.windbotdisplay.Helper.DataPoint[] data) {
        // Windows under an hour take every sample of the batch; longer windows take only the last
        // one. On that branch an empty array throws ArrayIndexOutOfBoundsException.
        if (windowLength < 3600000) {
            for (com.mivetec.windbotdisplay.Helper.DataPoint d : data) {
                onItemUpdate(d);
            }
        } else {
            onItemUpdate(data[data.length - 1]);
        }


    }

    @Override
    public void onTimeUpdate(long time, boolean immediateSend) {

    }

    /**
     * Live path for each sample. It gates the sample, converts units, updates the value label,
     * unwraps, and appends to the main, constant, average and sailing series. It then runs the
     * alarms, statistics text, autoscale and constant refresh. View changes are posted to the UI
     * thread.
     */
    @Override
    public void onItemUpdate(final com.mivetec.windbotdisplay.Helper.DataPoint data) {
        if (redrawing) {
            Logger.logFinest("Graph Box", "Graph updates locked on graph: " + graphId);
        } else if (data.type != type) {
            pendingSample = data;
        } else {
            boolean forceRedraw = false;

            // Samples not newer than the last accepted x are not plotted, but they still reach the
            // alarm and statistics checks below.
            if (data.point.getX() > lastSampleValue || lastSampleValue == 0) {

                if (lastSampleValue == 0)
                    forceRedraw = true;

                long oldTimestamp = (long) lastSampleValue;
                lastSampleValue = data.point.getX();

                Double value = data.point.getY();
                Date pointTime = new Date((long) data.point.getX());

                // Runs only on the first sample since construction; the label written here has no
                // device name.
                if (timestamp.getTime() == 0)
                    graphView.post(new Runnable() {
                        @Override
                        public void run() {
                            unitsLabel.setText(String.format(Locale.getDefault(), "%s (%s)", UnitConversion.typeLabel(type), UnitConversion.unitSymbol(units)));
                        }
                    });

                // Wall-clock time of receipt, not the sample's own time; the 5-, 2- and 30-second
                // checks below use it.
                timestamp = new Date();

                if (data.units != units) {
                    value = UnitConversion.convertUnits(data.units, units, value);

                    // A value of -999.9 from the conversion drops the sample after lastSampleValue
                    // has already moved on.
                    if (value == -999.9) {
                        return;
                    }
                }

                //Update statistics
                if (type == DataField.TWS && gustLullStats != null) {

                    // Gust/lull statistics get the converted value before unwrapping.
                    gustLullStats.addSample((long) data.point.getX(), value);
                }

                // The label shows the value before unwrapping: no decimals for directions and one
                // otherwise, so 12.34 shows as "12.3".
                if (UnitConversion.isDirectionType(type)) {

                    final String text = String.format(Locale.getDefault(), "%.0f", value);
                    graphView.post(new Runnable() {
                        @Override
                        public void run() {
                            valueLabel.setText(text);
                            valueUnitsLabel.setText(UnitConversion.unitSymbol(units));
                        }
                    });

                } else {
                    final String text = String.format(Locale.getDefault(), "%.01f", value);
                    graphView.post(new Runnable() {
                        @Override
                        public void run() {
                            valueLabel.setText(text);
                            valueUnitsLabel.setText(UnitConversion.unitSymbol(units));
                        }
                    });
                }


                // From here the value is unwrapped against the previous plotted value. This gives
                // the continuous values that DirectionLabelFormatter folds back into one turn.
                value = UnitConversion.unwrapAngle(currentDirection, value, units);

                if (type == DataField.TWD && directionStats != null) {
                    directionStats.addSample((long) data.point.getX(), value);
                }


                currentDirection = value;


                try {
                    // An IllegalArgumentException from appendData is logged only when the newest
                    // plotted x is more than 1000 ms past the new point; otherwise it is dropped
                    // quietly.
                    synchronized (dataLock) {
                        mainSeries.setTimeScale((double) windowLength);
                        try {
                            mainSeries.appendData(new DataPoint(pointTime, value), true, windowLength);
                        } catch (IllegalArgumentException e) {
                            if ((long) mainSeries.getHighestValueX() - pointTime.getTime() > 1000)
                                Logger.logSevere("Graph Box", "Graph data before previous time. Last: " + (long) mainSeries.getHighestValueX() + " New: " + pointTime.getTime() + ", Diff: " + (pointTime.getTime() - (long) mainSeries.getHighestValueX()), e);
                        }
                    }

                    // Each visible constant gets a point at this sample's x, so its line reaches
                    // the newest time.
                    for (Map.Entry<Float, ThreadedLineGraphSeries<DataPoint>> entry : constantSeries.entrySet()) {
                        if (isInRange(entry.getKey())) {

                            try {
                                entry.getValue().appendData(new DataPoint(data.point.getX(), entry.getKey()), true, windowLength);
                            } catch (IllegalArgumentException e) {
                                Logger.logSevere("Graph Box", "Something went strange, tried to add constant values in wrong order", e);
                            }
                        } else {
                            Logger.logFinest("Graph Box", "Constant point: " + entry.getKey() + " not on graph");
                        }
                    }


                } catch (Exception e) {

                    // Any other failure returns at once, skipping the average, overlay, alarms,
                    // statistics and autoscale for this sample.
                    e.printStackTrace();
                    return;
                }

                lastAverage = value;

                // Continues the average seeded by showMovingAverage; the average point carries its
                // own x from the window.
                if (averageSeries != null && movingAverageLength > 0 && movingAverageStats != null) {

                    movingAverageStats.addSample(pointTime.getTime(), value);

                    DataPoint averagePoint = movingAverageStats.getAveragePoint();
                    Double averageValue = averagePoint.getY();
                    long averageTime = (long) averagePoint.getX();

                    try {
                        averageSeries.setTimeScale((double) windowLength);
                        try {
                            averageSeries.appendData(new DataPoint(averageTime, averageValue), true, windowLength);
                        } catch (IllegalArgumentException e) {
                            if ((long) averageSeries.getHighestValueX() - pointTime.getTime() > 1000)
                                Logger.logSevere("Graph Box", "Graph Averaged data before previous time. Last: " + (long) averageSeries.getHighestValueX() + " New: " + pointTime.getTime() + ", Diff: " + (pointTime.getTime() - (long) averageSeries.getHighestValueX()), e);
                        }
                    } catch (Exception e) {
                        Logger.logSevere("Graph Box", "Failed to add point: ", e);
                    }

                    lastAverage = averageValue;
                }

                // Only use the tide reading while it is less than 15 minutes old
                if (sailingShown && pendingSample != null && tideReading != null && sailingSeries != null) {
                    // Reached only with a paired sample from the other field, a tide reading and
                    // an attached overlay.
                    if (tideReading.getTime() > pointTime.getTime() - 900000L) {

                        // Both inputs are brought to DataStore's units before combining; the
                        // result is converted back to the graph units below.
                        Double tWind = data.point.getY();
                        long tWindTime = pointTime.getTime();
                        if (data.units != DataStore.getInstance().unitFor(type)) {
                            tWind = UnitConversion.convertUnits(data.units, DataStore.getInstance().unitFor(type), tWind);
                        }
                        Double tBoatSpeed = pendingSample.point.getY();

                        if (pendingSample.units != DataStore.getInstance().unitFor(pendingSample.type)) {
                            tBoatSpeed = UnitConversion.convertUnits(pendingSample.units, DataStore.getInstance().unitFor(pendingSample.type), tBoatSpeed);
                        }


                        // With an average set, both inputs go through the windows seeded by
                        // SailingWindTask, and their averages replace the raw values. In a TWS
                        // graph the paired sample is the direction, so tBoatSpeed carries degrees
                        // and tWind carries the speed.
                        if (movingAverageLength > 0 && sailingDirectionStats != null && sailingSpeedStats != null) {

                            if (type == DataField.TWD) {
                                sailingDirectionStats.addSample(tWindTime, UnitConversion.unwrapAngle(currentDirection, tWind, units));
                                sailingSpeedStats.addSample((long) pendingSample.point.getX(), tBoatSpeed);

                                DataPoint directionPoint = sailingDirectionStats.getAveragePoint();
                                tWind = UnitConversion.normalizeDegrees(directionPoint.getY());
                                tBoatSpeed = sailingSpeedStats.getAveragePoint().getY();
                                tWindTime = (long) directionPoint.getX();
                            } else {
                                sailingDirectionStats.addSample((long) pendingSample.point.getX(), UnitConversion.unwrapAngle(currentDirection, tBoatSpeed, units));
                                sailingSpeedStats.addSample(pointTime.getTime(), tWind);

                                tBoatSpeed = UnitConversion.normalizeDegrees(sailingDirectionStats.getAveragePoint().getY());
                                DataPoint speedPoint = sailingSpeedStats.getAveragePoint();
                                tWind = speedPoint.getY();
                                tWindTime = (long) speedPoint.getX();
                            }
                        }

                        if (type == DataField.TWD) {
                            // Arguments follow the speed-then-direction order used in
                            // SailingWindTask: the paired speed, then this graph's direction. The
                            // TWS branch below passes its own speed and the paired direction.
                            Double trueDirection = UnitConversion.combineVelocity(new WindVector(ReferenceFrame.TRUE, tWindTime, tBoatSpeed, tWind), tideReading).getDirection();
                            Double trueDirectionConvert = trueDirection;
                            if (units != DataStore.getInstance().unitFor(type))
                                trueDirectionConvert = UnitConversion.convertUnits(DataStore.getInstance().unitFor(type), units, trueDirection);

                            // Unwrapped against the last sailing point so that the overlay stays
                            // continuous.
                            trueDirectionConvert = UnitConversion.unwrapAngle(sailingDirection, trueDirectionConvert, units);
                            sailingDirection = trueDirectionConvert;

                            final DataPoint newPoint = new DataPoint(tWindTime, sailingDirection);

                            sailingSeries.setTimeScale((double) windowLength);

                            try {
                                // Appended without scrolling; late points are logged under the
                                // same 1000 ms rule as the main series.
                                sailingSeries.appendData(newPoint, false, windowLength);
                            } catch (IllegalArgumentException e) {
                                if ((long) sailingSeries.getHighestValueX() - (long) newPoint.getX() > 1000)
                                    Logger.logSevere("Graph Box", "Sailing wind (direction) data before previous time. Last: " + (long) sailingSeries.getHighestValueX() + " New: " + (long) newPoint.getX() + ", Diff: " + ((long) newPoint.getX() - (long) sailingSeries.getHighestValueX()), e);
                            }

                        } else if (type == DataField.TWS) {
                            Double speedAdjust = UnitConversion.combineVelocity(new WindVector(ReferenceFrame.TRUE, tWindTime, tWind, tBoatSpeed), tideReading).getSpeed();
                            Double speedValue = speedAdjust;
                            if (units != DataStore.getInstance().unitFor(type))
                                speedValue = UnitConversion.convertUnits(DataStore.getInstance().unitFor(type), units, speedAdjust);


                            final DataPoint newPoint = new DataPoint(tWindTime, speedValue);

                            sailingSeries.setTimeScale((double) windowLength);

                            try {
                                sailingSeries.appendData(newPoint, false, windowLength);
                            } catch (IllegalArgumentException e) {
                                if ((long) sailingSeries.getHighestValueX() - (long) newPoint.getX() > 1000)
                                    Logger.logSevere("Graph Box", "Sailing wind (speed) data before previous time. Last: " + (long) sailingSeries.getHighestValueX() + " New: " + (long) newPoint.getX() + ", Diff: " + ((long) newPoint.getX() - (long) sailingSeries.getHighestValueX()), e);
                            }

                        }
                    } else {
                        // A stale reading stops the overlay from growing until the next
                        // measurement broadcast rebuilds it.
                        tideReading = null;
                        sailingShown = false;
                    }
                }

            }


            //Update alarm info
            checkAlarms(currentDirection);

            // The gust/lull text is rebuilt at most every 5 seconds. The gust factor is element 1
            // over element 0 of the statistics, so 15 over 10 gives 1.5. A zero element 0 gives an
            // infinite or NaN factor in double arithmetic.
            if (gustLullStats != null && timestamp.getTime() > gustLullNextUpdate) {
                double[] minMaxMean = gustLullStats.getStatistics();
                if (minMaxMean != null) {
                    double gustFactor = minMaxMean[1] / minMaxMean[0];

                    String statsString = String.format(Locale.getDefault(), gustLullFormat, gustFactor, minMaxMean[1], minMaxMean[0]);
                    String averageMaxMin = String.format(Locale.getDefault(), averageGustLullFormat, minMaxMean[0], UnitConversion.unitSymbol(units), minMaxMean[2], minMaxMean[3]);

                    setInfoTwo(statsString);
                    setInfoOne(averageMaxMin);
                    gustLullNextUpdate = timestamp.getTime() + 5000;
                }
            }

            // The direction text is rebuilt at most every 5 seconds, from the median range of
            // directionStats.
            if (directionStats != null && timestamp.getTime() > directionNextUpdate) {
                double[] minMaxMean = directionStats.getMedianRange();
                if (minMaxMean != null) {

                    String averageMaxMin = String.format(Locale.getDefault(), averageSpeedFormat, minMaxMean[0], minMaxMean[1], minMaxMean[2]);

                    setInfoOne(averageMaxMin);

                    directionNextUpdate = timestamp.getTime() + 5000;
                }
            }

            // Check and update autoscale
            if (autoScaleEnabled && (timestamp.getTime() - lastAutoScaleTime.getTime() > 2000 || !isInRange(lastAverage))) {
                // Autoscale runs at most every 2 seconds, or at once when lastAverage has left the
                // visible y range.
                startAutoScale(lastAverage, mainSeries, averageSeries, sailingSeries);

                updateGridLabels();
            }

            // Check whether now is a suitable time to refresh the plotted constants
            if (timestamp.getTime() - lastRefreshTime.getTime() > 30000) {
                // Re-adding the constants lays their two end points on the current x range again.
                refreshConstants();
            }

            // The first sample after construction or bindSource rebuilds the series from history.
            if (forceRedraw) {
                Logger.logFinest("Graph Box", "Redrawing graph due to queued redraw after lock");
                redraw();
            }
        }
    }

    /**
     * Compares the unwrapped value with the adjusted limits. A breach is timed from its first
     * sample, and the dialog is shown only once the breach has lasted the alarm's timeout. Checks
     * run at most every 5 seconds and not at all while a dialog shows. Example: a 30000 ms timeout
     * and a breach from t=0 with regular samples show the dialog at 30 s.
     */
    private void checkAlarms(double value) {

        int rotation = (int) (currentDirection / 360);

        long nowTime = System.currentTimeMillis();

        if (minAlarm != null) {
            if (value < lowAlarmValue) {
                if (!ErrorDialogManager.getInstance().dialogShowing) {
                    // lowAlarmNext spaces the checks 5 seconds apart.
                    if (nowTime > lowAlarmNext) {
                        lowAlarmNext = nowTime + 5000;
                        if (lowAlarmStart == 0)
                            lowAlarmStart = nowTime;

                        // Show the alarm once the value has stayed below the limit for the timeout
                        if (nowTime - lowAlarmStart >= minAlarm.getTimeoutLength()) {

                            Logger.logFinest("Graph Box", "Current graph number: " + rotation);

                            graphView.post(new Runnable() {
                                @Override
                                public void run() {
                                    Float alarmValue = minAlarm.getValue();
                                    String alarmTriggerValue;

                                    // Whole limits print without decimals: 12.0 shows as "12",
                                    // 12.5 as "12.5".
                                    if (Math.round(alarmValue) == alarmValue) {
                                        alarmTriggerValue = Integer.toString(alarmValue.intValue());
                                    } else {
                                        alarmTriggerValue = alarmValue.toString();
                                    }

                                    ErrorDialogManager.getInstance().showError(String.format(Locale.getDefault(), "%s below %s%s", UnitConversion.typeLabel(type), alarmTriggerValue, UnitConversion.unitSymbol(units)), 0L, true, minAlarm.isShowingDisplay(), minAlarm.isAlarmed());
                                    if (ErrorDialogManager.getInstance().displayError(Settings.getInstance().context)) {
                                        // If the dialog appears, the next alarm needs another full
                                        // timeout. If not, lowAlarmNext is cleared so the next
                                        // sample tries again.
                                        lowAlarmStart = 0;
                                    } else {
                                        lowAlarmNext = 0;
                                    }
                                }
                            });

                        }
                    }
                }
            } else {
                // Back within the limit, the breach timer restarts.
                lowAlarmStart = 0;
            }
        }

        // The upper limit follows the same timing rules with its own fields.
        if (maxAlarm != null) {
            if (value > highAlarmValue) {
                if (!ErrorDialogManager.getInstance().dialogShowing) {
                    if (nowTime > highAlarmNext) {
                        highAlarmNext = nowTime + 5000;
                        if (highAlarmStart == 0)
                            highAlarmStart = nowTime;

                        // Show the alarm once the value has stayed above the limit for the timeout
                        if (nowTime - highAlarmStart >= maxAlarm.getTimeoutLength()) {

                            graphView.post(new Runnable() {
                                @Override
                                public void run() {
                                    Float alarmValue = maxAlarm.getValue();
                                    String alarmTriggerValue;

                                    if (Math.round(alarmValue) == alarmValue) {
                                        alarmTriggerValue = Integer.toString(alarmValue.intValue());
                                    } else {
                                        alarmTriggerValue = alarmValue.toString();
                                    }

                                    ErrorDialogManager.getInstance().showError(String.format(Locale.getDefault(), "%s above %s%s", UnitConversion.typeLabel(type), alarmTriggerValue, UnitConversion.unitSymbol(units)), 0L, true, maxAlarm.isShowingDisplay(), maxAlarm.isAlarmed());
                                    if (ErrorDialogManager.getInstance().displayError(Settings.getInstance().context)) {
                                        highAlarmStart = 0;
                                    } else {
                                        highAlarmNext = 0;
                                    }
                                }
                            });
                        }
                    }
                }
            } else {
                highAlarmStart = 0;
            }
        }
    }

    /**
     * When no sample has arrived for over 2 seconds, slides the x range so it ends now and spans
     * windowLength.
     */
    public void syncViewport() {
        long nowTime = System.currentTimeMillis();


        if (nowTime - (timestamp.getTime()) > 2000) {

            graphView.post(new Runnable() {
                @Override
                public void run() {

                    graphView.getViewport().setMinX(nowTime - windowLength);
                    graphView.getViewport().setMaxX(nowTime);
                }
            });
        }
    }

    @Override
    public void onPositionUpdate(GeoPoint position) {

    }

    private void startAutoScale(double pointToInclude, ThreadedLineGraphSeries<DataPoint> mainValues,
            ThreadedLineGraphSeries<DataPoint> averageValues, ThreadedLineGraphSeries<DataPoint> sailingValues) {
        // Stamped before the task runs, so samples in the next 2 seconds start no more tasks while
        // the value is in range.
        lastAutoScaleTime = new Date();

        new AutoScaleTask().execute(mainValues, averageValues, sailingValues);
    }

    /**
     * Inclusive check against the visible y range.
     */
    private boolean isInRange(double value) {
        double max = graphView.getViewport().getMaxY(false);
        double min = graphView.getViewport().getMinY(false);

        if (value > max)
            return false;
        if (value < min)
            return false;

        return true;
    }

    /**
     * Direction graphs aim for a label every 10 units, others every 2. Above 10 labels, the
     * spacing grows in steps of 15 until 10 or fewer fit: 0..360 gives 37, then 25, 13 and finally
     * 9 at spacing 45. Below 3, 3 labels are used and autoscale and constant refresh are forced.
     */
    public void updateGridLabels() {
        labelStep = 5;

        int numYLabels = (int) (((graphView.getViewport().getMaxY(false) - (graphView.getViewport().getMinY(false))) / (UnitConversion.isDirectionType(type) ? (labelStep * 2) : 2)) + 1);
        if (numYLabels > 10) {
            int labelSpacing = 0;
            int spacedLabels = numYLabels;

            while (spacedLabels > 10) {
                labelSpacing += 15;
                spacedLabels = (int) (((graphView.getViewport().getMaxY(false) - (graphView.getViewport().getMinY(false))) / labelSpacing) + 1);
            }

            // The stock renderer takes a label count, not a step: the count that gives this
            // spacing.
            numYLabels = spacedLabels;
        }

        if (numYLabels < 3) {
            lastAutoScaleTime = new Date(0);
            lastRefreshTime = new Date(0);
            numYLabels = 3;
        }

        graphView.getGridLabelRenderer().setNumVerticalLabels(numYLabels);
    }

    protected void setXAxisLabelRenderer(XAxisLabelView renderer) {
        xAxisLabelRenderer = renderer;
        // The stock renderer knows no x-axis strip, so the strip is fed before every draw while
        // the graph is on screen.
        final ViewTreeObserver.OnPreDrawListener xAxisFeed = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                feedXAxisLabels();
                return true;
            }
        };
        // The listener is added now if the view is already attached. The attach listener adds it
        // on each later attach and removes it on detach.
        if (graphView.isAttachedToWindow()) {
            graphView.getViewTreeObserver().addOnPreDrawListener(xAxisFeed);
        }
        graphView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                v.getViewTreeObserver().addOnPreDrawListener(xAxisFeed);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                v.getViewTreeObserver().removeOnPreDrawListener(xAxisFeed);
            }
        });
    }

    /**
     * Hands the x-axis strip the visible time range, the plot's left and right edges in the
     * strip's own pixels, and time labels on whole minutes. A label's value is its place as a
     * percentage of 85% of the strip's width, which is how the strip lays them out. The strip is
     * redrawn only when one of these moved.
     */
    private void feedXAxisLabels() {
        XAxisLabelView strip = xAxisLabelRenderer;
        if (strip == null)
            return;

        double minX = graphView.getViewport().getMinX(false);
        double maxX = graphView.getViewport().getMaxX(false);

        int[] graphPos = new int[2];
        int[] stripPos = new int[2];
        graphView.getLocationInWindow(graphPos);
        strip.getLocationInWindow(stripPos);
        // Plot edges in the strip's pixels: graph at x=100 in the window, strip at x=40 and
        // content left 30 give left 90.
        float left = graphPos[0] - stripPos[0] + graphView.getGraphContentLeft();
        float right = left + graphView.getGraphContentWidth();
        float labelWidth = strip.getWidth() * 0.85f;

        if (minX == fedMinX && maxX == fedMaxX && left == fedLeft && right == fedRight && labelWidth == fedLabelWidth)
            return;
        fedMinX = minX;
        fedMaxX = maxX;
        fedLeft = left;
        fedRight = right;
        fedLabelWidth = labelWidth;

        ArrayList<TimedSample> labels = new ArrayList<>();
        if (maxX > minX && labelWidth > 0) {
            // The smallest whole-minute step that gives at most 5 labels across the view.
            long[] stepMinutes = {1, 2, 5, 10, 15, 30, 60, 120, 180, 360, 720, 1440};
            // Falls back to a day when even 720 minutes would give more than 5 labels.
            long step = stepMinutes[stepMinutes.length - 1] * 60000L;
            for (long minutes : stepMinutes) {
                // Example: a 30-minute view gives 30, 15 and 6 labels for 1, 2 and 5 minutes, so
                // the loop stops at 10 minutes with 3.
                if ((maxX - minX) / (minutes * 60000L) <= 5) {
                    step = minutes * 60000L;
                    break;
                }
            }
            // Labels sit on multiples of the step counted from the epoch, so steps of an hour or
            // more fall on UTC hours.
            for (long t = (long) Math.ceil(minX / step) * step; t <= maxX; t += step) {
                // Example: view 0..600000, left 0, right 850 and strip width 1000 (labelWidth 850)
                // give a label at 300000 the value 50.
                float percent = (float) ((t - minX) / (maxX - minX) * (right - left) / labelWidth * 100);
                labels.add(new TimedSample(t, percent));
            }
        }

        strip.setTimeRange(minX, maxX);
        strip.setLeftOfView(left);
        strip.setRightOfView(right);
        strip.setLabels(labels);
        strip.invalidate();
    }

    /**
     * Y labels of direction graphs: the plotted values are unwrapped (e.g. 370), the labels show
     * them back within one turn (10).
     */
    private static class DirectionLabelFormatter extends DefaultLabelFormatter {
        @Override
        public String formatLabel(double value, boolean isValueX) {
            // X labels keep the default format.
            if (isValueX)
                return super.formatLabel(value, true);
            return String.format(Locale.getDefault(), "%.0f", UnitConversion.normalizeDegrees(value));
        }
    }


    /**
     * Returns null when the series has no points in the visible x range. Otherwise it returns a
     * rounded centre ("average"), a padded "spread", the unrounded weighted mean ("act_average")
     * and the "min"/"max" reached, with pointToInclude inside them unless it is -999.
     */
    private HashMap<String, Double> computeAutoScale(ThreadedLineGraphSeries<DataPoint> seriesToCheck, double pointToInclude) {
        HashMap<String, Double> newRange = new HashMap<>();

        double range = (graphView.getViewport().getMaxX(false)) - graphView.getViewport().getMinX(false);
        double viewportCurrentStart = (graphView.getViewport().getMaxX(false)) - range;
        double average = 0;
        double counter = 0;
        double maxPoint = 0;
        // maxPoint starts at 0 and minPoint at 1000, so max never goes below 0 and min never above
        // 1000.
        double minPoint = 1000;

        synchronized (dataLock) {
            Iterator<DataPoint> values = seriesToCheck.getValues(viewportCurrentStart, graphView.getViewport().getMaxX(false));
            DataPoint latestPoint = null;

            // Points in the newest part of the view are weighted more heavily
            double edgeWeightingStartpoint = (graphView.getViewport().getMaxX(false)) - (((graphView.getViewport().getMaxX(false)) - graphView.getViewport().getMinX(false)) / 4) * 3;
            // Weights: points in the newest tenth of the view count 16 times, the rest of the
            // newest three quarters 6 times, and the oldest quarter once.
            double edgeWeightingEndpoint = (graphView.getViewport().getMaxX(false)) - (((graphView.getViewport().getMaxX(false)) - graphView.getViewport().getMinX(false)) / 10);
            while (values.hasNext()) {
                latestPoint = values.next();
                double nextVal = latestPoint.getY();
                double nextStamp = latestPoint.getX();

                average += nextVal;

                if (nextVal > maxPoint)
                    maxPoint = nextVal;
                if (nextVal < minPoint)
                    minPoint = nextVal;

                counter++;

                if (nextStamp > edgeWeightingEndpoint) {
                    average += nextVal * 15;
                    counter += 15;
                } else if (nextStamp > edgeWeightingStartpoint) {
                    average += nextVal * 5;
                    counter += 5;
                }
            }
        }
        if (counter == 0)
            return null;

        average = average / counter;

        newRange.put("act_average", average);

        // Rounds to labelStep: a remainder under 2.5 rounds down and anything else rounds up, so
        // 47.3 gives 45 and 48 gives 50.
        double remainder = average % labelStep;
        if (remainder < 2.5)
            average -= remainder;
        else
            average += labelStep - remainder;

        if (pointToInclude != -999) {
            if (!(maxPoint > pointToInclude))
                maxPoint = pointToInclude;
            newRange.put("max", maxPoint);
            if (!(minPoint < pointToInclude))
                minPoint = pointToInclude;
            newRange.put("min", minPoint);
        } else {
            newRange.put("max", maxPoint);
            newRange.put("min", minPoint);
        }

        double newRangeVal = maxPoint - minPoint;
        // Pads the spread up to the next multiple of 10 strictly above it, so 23 becomes 30 and 30
        // becomes 40, then caps it at 360.
        newRangeVal = newRangeVal + (labelStep * 2 - (newRangeVal % (labelStep * 2)));

        if (newRangeVal > 360) {
            newRangeVal = 360;
        }

        // Speed graphs keep the lower bound at 0 or above: average 5 with spread 20 becomes 10.
        if (UnitConversion.isSpeedUnit(units) && average - newRangeVal / 2 < 0)
            average = newRangeVal / 2;

        // Shifts the centre just enough to bring pointToInclude into view, then rounds again.
        if (pointToInclude != -999) {
            if (pointToInclude > average + newRangeVal / 2) {
                average += Math.abs(average + newRangeVal / 2 - pointToInclude);
                remainder = average % labelStep;
                if (remainder < 2.5)
                    average -= remainder;
                else
                    average += labelStep - remainder;
            } else if (pointToInclude < average - newRangeVal / 2) {
                average -= Math.abs(pointToInclude - (average - newRangeVal / 2));
                remainder = average % labelStep;
                if (remainder < 2.5)
                    average -= remainder;
                else
                    average += labelStep - remainder;
            }
        }

        newRange.put("spread", newRangeVal);
        newRange.put("average", average);

        return newRange;
    }

    public LinearLayout getLabelLayout() {
        return labelLayout;
    }


    /**
     * Keeps the latest water current for live sailing points; applySailingWind requests it.
     */
    @Override
    public void onRecord(Measurement tideMeasurement) {
        tideReading = tideMeasurement;
    }

    /**
     * Computes y bounds off the UI thread from the main series (element 0). When the overlay is
     * wanted, it merges in the sailing series (element 2), and the bounds are applied on the UI
     * thread. -999.9 marks bounds not found.
     */
    private class AutoScaleTask extends AsyncTask<ThreadedLineGraphSeries<DataPoint>, Integer, Void> {
        private double lower = -999.9;
        private double upper = -999.9;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(ThreadedLineGraphSeries<DataPoint>... seriesToInclude) {
            Thread.currentThread().setName("(AT)AutoScaleGraph");
            try {
                // lastAverage is the point the range must keep in view.
                HashMap<String, Double> newRange = computeAutoScale(seriesToInclude[0], lastAverage);

                synchronized (dataLock) {
                    if (newRange == null) {
                        // Was an empty region, so don't bother changing
                        lastAutoScaleTime = new Date();
                    } else {
                        double rangeVal = newRange.get("spread");
                        double average;

                        // Speed graphs clamp the centre so the lower bound is not below 0.
                        if (UnitConversion.isSpeedUnit(units)) {
                            average = (newRange.get("average") >= rangeVal / 2) ? newRange.get("average") : rangeVal / 2;
                        } else {
                            average = newRange.get("average");
                        }


                        // The merged range spans both series: main 30..50 and sailing 50..70 give
                        // spread 40 centred at 50, that is 30..70.
                        if (showSailingWind && seriesToInclude.length > 2 && seriesToInclude[2] != null) {

                            newRange = computeAutoScale(seriesToInclude[2], lastAverage);
                            if (newRange != null) {
                                double sailingWindAverage = newRange.get("average");
                                double sailingWindSpread = newRange.get("spread");
                                double sailingLowerRange = sailingWindAverage - sailingWindSpread / 2;
                                double sailingUpperRange = sailingWindAverage + sailingWindSpread / 2;

                                double originalLowerRange = average - rangeVal / 2;
                                double originalUpperRange = average + rangeVal / 2;

                                double newUpperRange = (originalUpperRange > sailingUpperRange) ? originalUpperRange : sailingUpperRange;
                                double newLowerRange = (originalLowerRange < sailingLowerRange) ? originalLowerRange : sailingLowerRange;

                                rangeVal = newUpperRange - newLowerRange;

                                // Set new average as centre of the two
                                average = (sailingWindAverage + average) / 2;
                            }
                        }

                        lower = average - rangeVal / 2;
                        upper = average + rangeVal / 2;
                    }

                }

            } catch (Exception e) {
                Logger.logSevere("Graph Box", "Error whilst calculating auto scale: ", e);
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            applyScale(result);
        }

        private void applyScale(Void result) {
            // Bounds stay unchanged when no range was found or the calculation threw.
            if (lower != -999.9 && upper != -999.9) {
                autoScaleMin = lower;
                autoScaleMax = upper;

                // Set new range on graph
                graphView.getViewport().setMinY(autoScaleMin);
                graphView.getViewport().setMaxY(autoScaleMax);
            }

            lastAutoScaleTime = new Date();
        }
    }


    /**
     * Rebuilds directionStats from history. TWD points over windowLength plus smoothing are
     * converted and unwrapped in a chain, and for each point inside the window the smoothed
     * average is added. The window is handed over on the UI thread, and live samples continue it.
     */
    private class DirectionStatsTask extends AsyncTask<Void, Void, SampleWindow> {

        @Override
        protected void onPreExecute() {
            Logger.logFinest("Graph Box", "Start setup direction stats calc");
            // Runs on the UI thread; until onPostExecute, live samples skip direction statistics.
            directionStats = null;
        }

        @Override
        protected SampleWindow doInBackground(Void... params) {

            Thread.currentThread().setName("(AT)SetupDirectionStats");
            int smoothingLength = GraphSettings.getInstance().getSmoothingLength();

            double lastValue = currentDirection;
            double currentValue = currentDirection;
            long endTime = System.currentTimeMillis();
            long startTime = endTime - (windowLength + smoothingLength);

            ArrayList<DataPoint> points = DataStore.getInstance().getDataSeries(source.getSourceId(), DataField.TWD, startTime, endTime);
            SampleWindow drawStats = new SampleWindow(windowLength);
            SampleWindow historyStats = new SampleWindow(smoothingLength);

            for (DataPoint d : points) {
                lastValue = UnitConversion.unwrapAngle(lastValue, UnitConversion.convertUnitsAtIndex(source.getSourceId(), DataStore.getInstance().unitFor(DataField.TWD), units, d.getY()), units);

                historyStats.addSample((long) d.getX(), lastValue);

                // Points before the window only warm up the smoothing history.
                if ((long) d.getX() > endTime - windowLength) {
                    currentValue = UnitConversion.unwrapAngle(currentValue, historyStats.getAverage(), units);
                    drawStats.addSample((long) d.getX(), currentValue);
                }
            }

            return drawStats;
        }


        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(SampleWindow result) {

            directionStats = result;
            Logger.logFinest("Graph Box", "End setup direction stats calc");
        }
    }


    /**
     * Same as DirectionStatsTask but for TWS, without unwrapping, and it fills gustLullStats.
     */
    private class GustLullTask extends AsyncTask<Void, Void, SampleWindow> {

        @Override
        protected void onPreExecute() {
            Logger.logFinest("Graph Box", "Start setup gust lull calc");
            gustLullStats = null;
        }

        @Override
        protected SampleWindow doInBackground(Void... params) {

            Thread.currentThread().setName("(AT)SetupGustLullCalc");
            int smoothingLength = GraphSettings.getInstance().getSmoothingLength();

            long endTime = System.currentTimeMillis();
            long startTime = endTime - (windowLength + smoothingLength);

            ArrayList<DataPoint> points = DataStore.getInstance().getDataSeries(source.getSourceId(), DataField.TWS, startTime, endTime);
            SampleWindow drawStats = new SampleWindow(windowLength);
            SampleWindow historyStats = new SampleWindow(smoothingLength);

            for (DataPoint d : points) {
                double value = UnitConversion.convertUnitsAtIndex(source.getSourceId(), DataStore.getInstance().unitFor(DataField.TWS), units, d.getY());

                historyStats.addSample((long) d.getX(), value);

                if ((long) d.getX() > endTime - windowLength) {
                    drawStats.addSample((long) d.getX(), historyStats.getAverage());
                }
            }

            return drawStats;
        }


        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(SampleWindow result) {

            gustLullStats = result;
            Logger.logFinest("Graph Box", "End setup gust lull calc");
        }
    }

    /**
     * Builds the average series from history. Each point is unwrapped, smoothed over the smoothing
     * length, and averaged over movingAverageLength, taking the average point's own x. It is then
     * converted to graph units, folded into one turn for directions, and unwrapped again against
     * the running value.
     */
    private class MovingAverageTask extends AsyncTask<Void, Void, ThreadedLineGraphSeries<DataPoint>> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ThreadedLineGraphSeries<DataPoint> doInBackground(Void... params) {
            Thread.currentThread().setName("(AT)MoAveCalcGraph");
            int smoothingLength = Settings.getInstance().getGraphSettings().getSmoothingLength();
            // Re-reads the average length on the background thread; onPostExecute passes this
            // value on.
            movingAverageLength = Settings.getInstance().getGraphSettings().getAverage(graphName);
            long endTime = System.currentTimeMillis();
            long startTime = endTime - (windowLength + smoothingLength + movingAverageLength);

            ArrayList<DataPoint> points = DataStore.getInstance().getDataSeries(source.getSourceId(), type, startTime, endTime);
            Unit unit = DataStore.getInstance().unitFor(type);
            ThreadedLineGraphSeries<DataPoint> series = new ThreadedLineGraphSeries<DataPoint>("Series:" + graphName);

            Double averageValue = currentDirection;
            boolean debugged = false;

            Logger.logFinest("Graph Box", "Basing values off: " + averageValue);
            try {
                // For total spans under two hours (7200000 ms), the running value starts from the
                // first stored point of the last two hours. A 30-minute window with 1 minute of
                // smoothing and a 5-minute average qualifies.
                if (windowLength + smoothingLength + movingAverageLength < 60 * 2 * 60000) {
                    DataPoint temp = DataStore.getInstance().getFirstValueAfter(source.getSourceId(), type, endTime - 60 * 2 * 60000);
                    if (temp != null) {
                        averageValue = temp.getY();
                        averageValue = UnitConversion.unwrapAngle(currentDirection, averageValue, units);
                    } else {
                        Logger.logFinest("Graph Box", "No data found");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            // Smoothing and averaging use separate windows, so the average runs over values that
            // are already smoothed.
            SampleWindow windowStats = new SampleWindow(smoothingLength);
            SampleWindow historyStats = new SampleWindow(movingAverageLength);

            for (DataPoint d : points) {
                Double value = UnitConversion.unwrapAngle(averageValue, d.getY(), unit);
                long timestamp = (long) d.getX();

                if (smoothingLength > 0) {
                    windowStats.addSample((long) d.getX(), value);
                    value = windowStats.getAverage();
                }
                if (movingAverageLength > 0) {
                    historyStats.addSample(timestamp, value);
                    DataPoint smoothed = historyStats.getAveragePoint();
                    value = smoothed.getY();
                    timestamp = (long) smoothed.getX();
                } else {
                    if (!debugged)
                        Logger.logSevere("Graph Box", "Why are we calculating moving average.... Value: " + movingAverageLength);
                    debugged = true;
                }
                if (unit != units)
                    value = UnitConversion.convertUnits(unit, units, value);

                if (UnitConversion.isDirectionType(type))
                    value = UnitConversion.normalizeDegrees(value);

                // Unwrapping the folded value against the running value keeps the series
                // continuous across turns, as the live path does.
                averageValue = UnitConversion.unwrapAngle(averageValue, value, units);

                series.appendData(new DataPoint(timestamp, averageValue), false, windowLength);
            }

            series.resetDataPoints();
            return series;

        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(ThreadedLineGraphSeries<DataPoint> series) {
            GraphBox.this.showMovingAverage(series, movingAverageLength);
        }
    }


    /**
     * Rebuilds the main series from DataStore history over windowLength plus smoothing. An empty
     * fetch returns null, which finishRedraw treats as no data.
     */
    private class RedrawTask extends AsyncTask<String, Void, ThreadedLineGraphSeries<DataPoint>> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected ThreadedLineGraphSeries<DataPoint> doInBackground(String... params) {

            Thread.currentThread().setName("(AT)RedrawGraph");
            int smoothingLength = Settings.getInstance().getGraphSettings().getSmoothingLength();
            long endTime = System.currentTimeMillis();
            long startTime = endTime - (windowLength + smoothingLength);

            ArrayList<DataPoint> points = DataStore.getInstance().getDataSeries(source.getSourceId(), type, startTime, endTime);
            if (points.size() == 0) {
                return null;
            }

            Unit unit = DataStore.getInstance().unitFor(type);
            ThreadedLineGraphSeries<DataPoint> series = new ThreadedLineGraphSeries<>("Series:" + graphName);
            Double value = 180.0;

            // Reset to mid-turn before seeding. At the end it holds the last plotted value, so
            // live samples continue from it; it is written on this background thread.
            currentDirection = value;

            try {
                // The seed point, which may be older than the window, is appended as the first
                // point of the series.
                if (windowLength + smoothingLength + movingAverageLength < 60 * 2 * 60000) {
                    DataPoint temp = DataStore.getInstance().getFirstValueAfter(source.getSourceId(), type, endTime - 60 * 2 * 60000);
                    if (temp != null) {
                        value = temp.getY();
                        value = UnitConversion.unwrapAngle(currentDirection, value, units);
                        series.appendData(new DataPoint(temp.getX(), value), false, windowLength);
                    } else {
                        Logger.logFinest("Graph Box", "No data found");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // On failure the chain starts from 180.
                value = 180.0;
            }


            SampleWindow windowStats = new SampleWindow(smoothingLength);

            // Same chain as the average series: unwrap, smooth, convert, fold into one turn for
            // directions, then unwrap against the running value.
            for (DataPoint d : points) {
                Double tempValue = UnitConversion.unwrapAngle(value, d.getY(), unit);

                if (smoothingLength > 0) {
                    windowStats.addSample((long) d.getX(), tempValue);
                    tempValue = windowStats.getAverage();
                }

                if (unit != units)
                    tempValue = UnitConversion.convertUnits(unit, units, tempValue);

                if (UnitConversion.isDirectionType(type))
                    tempValue = UnitConversion.normalizeDegrees(tempValue);

                value = UnitConversion.unwrapAngle(value, tempValue, units);

                series.appendData(new DataPoint(d.getX(), value), false, windowLength);
            }

            series.resetDataPoints();
            series.setColor(Color.BLACK);

            currentDirection = value;
            return series;
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPostExecute(ThreadedLineGraphSeries<DataPoint> series) {
            Logger.logFinest("Graph Box", "Finished redraw calculations on graph number %d of type %s", graphId, type);
            finishRedraw(series);
        }
    }

    /**
     * Builds the current-corrected overlay from history. TWD and TWS points near each
     * water-current reading are smoothed and averaged, then combined with the reading, and the
     * resulting direction or speed is plotted. It also seeds the live sailing windows. Null means
     * no overlay.
     */
    private class SailingWindTask extends AsyncTask<Void, Void, ThreadedLineGraphSeries<DataPoint>> {

        @Override
        protected void onPreExecute() {

        }

        private ThreadedLineGraphSeries<DataPoint> calculate(Void... params) {
            Thread.currentThread().setName("(AT)PltSailWndGraph");
            ThreadedLineGraphSeries<DataPoint> series = new ThreadedLineGraphSeries<>("Series:" + graphName);

            long nowTime = System.currentTimeMillis();

            Unit unit = DataStore.getInstance().unitFor(type);
            Double currentValue = currentDirection;

            try {
                // Readings cover windowLength plus 15 minutes, since each one applies up to 15
                // minutes after its time.
                ArrayList<Measurement> tideReadings = DataStore.getInstance().getWaterCurrentsBetween(source.getSourceId(), nowTime - (windowLength + 900000), nowTime);

                Logger.logFinest("Graph Box", "Loaded: %d tide readings", tideReadings.size());

                if (tideReadings.size() == 0) {
                    series.stopDrawingThread();
                    return null;
                }

                int smoothingLength = Settings.getInstance().getGraphSettings().getSmoothingLength();
                long startTime;
                long endTime;
                // Each tide reading covers 15 minutes either side, split halfway towards its neighbours
                for (int i = 0; i < tideReadings.size(); i++) {
                    // Example: readings at 10:00 and 10:20 would overlap (10:15 against 10:05), so
                    // the first ends at 10:09:30 and the second starts at 10:10:30.
                    Measurement reading = tideReadings.get(i);
                    startTime = reading.getTime() - 900000L;
                    if (i > 0) {
                        long prevEndTime = tideReadings.get(i - 1).getTime();
                        if (900000L + prevEndTime >= startTime)
                            startTime = (reading.getTime() + prevEndTime) / 2 + 30000;
                    }

                    endTime = reading.getTime() + 900000L;
                    if (i < tideReadings.size() - 1) {
                        long nextStarttime = tideReadings.get(i + 1).getTime();
                        if (nextStarttime - 900000L <= endTime)
                            endTime = (nextStarttime + reading.getTime()) / 2 - 30000;
                    }

                    if (endTime > startTime) {
                        SimpleDateFormat extFormat = new SimpleDateFormat("HH:mm:ss");
                        Logger.logFinest("Graph Box", "Plotting tide measurement for reading at: " + extFormat.format(new Date(reading.getTime())) + " with limits: " + extFormat.format(new Date(startTime)) + " : " + extFormat.format(new Date(endTime)));

                        // Readings whose span ends before the visible window are skipped.
                        if (reading.getTime() + 900000L > nowTime - windowLength) {
                            // Fetched from earlier by movingAverageLength plus smoothing, so the
                            // windows are full by startTime.
                            ArrayList<DataPoint> windPoints = DataStore.getInstance().getDataSeries(source.getSourceId(), DataField.TWD, startTime - (movingAverageLength + smoothingLength), endTime);
                            ArrayList<DataPoint> speedPoints = DataStore.getInstance().getDataSeries(source.getSourceId(), DataField.TWS, startTime - (movingAverageLength + smoothingLength), endTime);

                            SampleWindow windDirectionStats = new SampleWindow(smoothingLength);
                            SampleWindow boatSpeedStats = new SampleWindow(smoothingLength);
                            double windSmoothingValue = currentDirection;

                            SampleWindow travelingAveDirection = new SampleWindow(movingAverageLength);
                            SampleWindow travelingAveSpeed = new SampleWindow(movingAverageLength);

                            Iterator<DataPoint> windIter = windPoints.iterator();
                            Iterator<DataPoint> speedIter = speedPoints.iterator();

                            // TWD and TWS points are paired by position, not by time, and pairing
                            // stops at the end of the shorter list.
                            while (windIter.hasNext() && speedIter.hasNext()) {
                                DataPoint windPoint = windIter.next();
                                DataPoint speedPoint = speedIter.next();

                                windSmoothingValue = UnitConversion.unwrapAngle(windSmoothingValue, windPoint.getY(), Unit.TRUE);

                                double tSpeed = speedPoint.getY();
                                long windTime = (long) windPoint.getX();
                                long timestamp = (long) speedPoint.getX();

                                if (smoothingLength > 0) {
                                    windDirectionStats.addSample(windTime, windSmoothingValue);
                                    windSmoothingValue = windDirectionStats.getAverage();

                                    boatSpeedStats.addSample(timestamp, tSpeed);
                                    tSpeed = boatSpeedStats.getAverage();
                                }

                                if (movingAverageLength > 0) {
                                    travelingAveDirection.addSample(windTime, windSmoothingValue);
                                    DataPoint directionAverage = travelingAveDirection.getAveragePoint();
                                    windSmoothingValue = directionAverage.getY();
                                    windTime = (long) directionAverage.getX();

                                    travelingAveSpeed.addSample(timestamp, tSpeed);
                                    DataPoint speedAverage = travelingAveSpeed.getAveragePoint();
                                    tSpeed = speedAverage.getY();
                                    timestamp = (long) speedAverage.getX();
                                }

                                double tWindDirection = UnitConversion.normalizeDegrees(windSmoothingValue);

                                WindVector trueWind = UnitConversion.combineVelocity(new WindVector(ReferenceFrame.TRUE, timestamp, tSpeed, tWindDirection), reading);
                                // The plotted x is the direction's time for TWD and the speed's
                                // time for TWS. Any other type gets 0, which fails the startTime
                                // check below.
                                if (type == DataField.TWD)
                                    timestamp = windTime;
                                else if (type != DataField.TWS)
                                    timestamp = 0;

                                // Only times past the newest plotted point and inside this
                                // reading's span are appended.
                                if (timestamp > (long) series.getHighestValueX() && timestamp >= startTime && timestamp <= endTime) {
                                    if (type == DataField.TWD) {
                                        Double direction = trueWind.getDirection();
                                        if (units != unit) {
                                            direction = UnitConversion.convertUnits(unit, units, direction);
                                        }

                                        currentValue = UnitConversion.unwrapAngle(currentValue, direction, units);
                                        series.appendData(new DataPoint(timestamp, currentValue), false, windowLength);
                                    } else if (type == DataField.TWS) {
                                        Double speed = trueWind.getSpeed();
                                        if (units != unit) {
                                            speed = UnitConversion.convertUnits(unit, units, speed);
                                        }

                                        series.appendData(new DataPoint(timestamp, speed), false, windowLength);
                                    }

                                }
                            }
                        }

                    }

                }

                // Fills the live sailing windows with the last movingAverageLength plus smoothing
                // of data, so onItemUpdate continues the average.
                if (movingAverageLength > 0) { //Calculate series for sailing wind stats
                    sailingDirectionStats = new SampleWindow(movingAverageLength);
                    sailingSpeedStats = new SampleWindow(movingAverageLength);

                    double windSmoothingValue = currentDirection;
                    SampleWindow windDirectionStats = new SampleWindow(smoothingLength);
                    SampleWindow boatSpeedStats = new SampleWindow(smoothingLength);

                    ArrayList<DataPoint> windPoints = DataStore.getInstance().getDataSeries(source.getSourceId(), DataField.TWD, nowTime - (movingAverageLength + smoothingLength), nowTime);
                    ArrayList<DataPoint> tempSpeedPoints = DataStore.getInstance().getDataSeries(source.getSourceId(), DataField.TWS, nowTime - (movingAverageLength + smoothingLength), nowTime);

                    Iterator<DataPoint> windIter = windPoints.iterator();
                    Iterator<DataPoint> speedIter = tempSpeedPoints.iterator();

                    while (windIter.hasNext() && speedIter.hasNext()) {
                        DataPoint windPoint = windIter.next();
                        DataPoint speedPoint = speedIter.next();

                        double tWindDirection = UnitConversion.unwrapAngle(windSmoothingValue, windPoint.getY(), Unit.TRUE);
                        double tSpeed = speedPoint.getY();

                        if (smoothingLength > 0) {
                            windDirectionStats.addSample((long) windPoint.getX(), tWindDirection);
                            tWindDirection = windDirectionStats.getAverage();

                            boatSpeedStats.addSample((long) speedPoint.getX(), tSpeed);
                            tSpeed = boatSpeedStats.getAverage();
                        }

                        sailingDirectionStats.addSample((long) windPoint.getX(), tWindDirection);
                        sailingSpeedStats.addSample((long) speedPoint.getX(), tSpeed);
                    }
                }
            } catch (Exception e) {

                Logger.logSevere("Graph Box", "Error whilst calculating sailing wind");
                e.printStackTrace();
                series.stopDrawingThread();
                return null;
            }

            // The live path unwraps later sailing points against the last value plotted here.
            sailingDirection = currentValue;

            series.resetDataPoints();

            return series;
        }

        /**
         * Runs on the background thread; onPostExecute passes the result to applySailingWind.
         */
        @Override
        protected ThreadedLineGraphSeries<DataPoint> doInBackground(Void... params) {
            return calculate(params);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(ThreadedLineGraphSeries<DataPoint> result) {
            // An empty result is treated as "no overlay", the same as null.
            if (result == null || result.isEmpty()) {
                if (result != null)
                    result.stopDrawingThread();
                applySailingWind(null);
            } else {
                applySailingWind(result);
            }
        }
    }
}
