/*
 * Runs a drifting water-current measurement from position fixes and shows the result. Tapping the
 * label or timer text starts or stops a run. While running, each position fix from the DataStore
 * consumer updates the start and end points and the distance moved. A Timer ticks every 300 ms and
 * posts to a main-thread Handler, which updates the elapsed time and the validity hints. On stop,
 * elapsed seconds are checked against minTime and distance against minDistance; a passing run is
 * saved through DataStore with an annotation, and the latest stored record is loaded back and
 * drawn via onRecord.
 */
package com.mivetec.windbotdisplay.Views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.mivetec.common.model.Annotation;
import com.mivetec.common.model.AnnotationType;
import com.mivetec.common.model.GeoPoint;
import com.mivetec.common.model.Measurement;
import com.mivetec.common.model.Unit;
import com.mivetec.windbotdisplay.Activities.MainActivity;
import com.mivetec.windbotdisplay.Helper.DataPoint;
import com.mivetec.windbotdisplay.Helper.UnitConversion;
import com.mivetec.windbotdisplay.Helper.RecordListener;
import com.mivetec.windbotdisplay.Helper.DataListener;
import com.mivetec.windbotdisplay.Helper.Device;
import com.mivetec.windbotdisplay.Helper.ErrorDialogManager;
import com.mivetec.windbotdisplay.Helper.Logger;
import com.mivetec.windbotdisplay.R;
import com.mivetec.windbotdisplay.api.DataStore;
import com.mivetec.windbotdisplay.enums.DataField;
import com.mivetec.windbotdisplay.enums.WctConvention;
import com.mivetec.windbotdisplay.settings.DeviceSettings;
import com.mivetec.windbotdisplay.settings.GeneralSettings;
import com.mivetec.windbotdisplay.settings.Settings;
import com.mivetec.windbotdisplay.settings.WctSettings;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * As a RecordListener it receives stored water-current records in onRecord; as a DataListener it
 * uses only position fixes, since point and time updates are ignored.
 */
public class WaterCurrentFragment extends Fragment implements RecordListener, DataListener {

    private static final String LOG_TAG = "WCT View Frag";
    private static final String WCT_SETTINGS_CHANGED = "WCT_settings_changed";
    /**
     * Fixed W term used by both correction models, added to or divided by distances in metres.
     */
    private static final double width = 6.0;

    /**
     * Epoch milliseconds. startTime 0 means the run has not had its first tick yet; endTime is
     * moved forward on every tick and again at stop.
     */
    private long startTime, endTime;
    /**
     * startPoint stays null until the first fix after a start; endPoint is the latest fix.
     */
    private GeoPoint startPoint, endPoint;

    private Timer timer;
    private Handler handler;
    private Runnable updateRunnable;

    private WCTView wctView;
    private LinearLayout background;
    private AutoResizeTextView labelText;
    private AutoResizeTextView timerText;
    private AutoResizeTextView movedText;
    private AutoResizeTextView timeValidText;
    private AutoResizeTextView distanceValidText;

    //Settings
    private WctConvention directionMode;
    private Unit directionUnit, speedUnit;
    /**
     * minDistance is compared with metres and minTime with whole seconds.
     */
    private int minDistance, minTime;
    /**
     * Read from WctSettings.isEnabled; when set, every tick past minTime draws a live unsaved
     * result.
     */
    private boolean autoStop;

    private boolean measuring = false;
    private boolean hasMeasurement = false;
    /**
     * -999 marks that no DataStore consumer has been added yet; after the first addConsumer the
     * returned id is kept and later starts pass it to updateConsumer.
     */
    private int listenerId = -999;
    private int sensorId = -999;

    private BroadcastReceiver settingsReceiver;

    /**
     * These defaults only hold until refreshSettings runs in onCreateView or onResume and replaces
     * them with the stored WctSettings values.
     */
    public WaterCurrentFragment() {
        autoStop = false;
        minDistance = 10;
        minTime = 30;

        directionUnit =  GeneralSettings.getInstance().getWindUnit();
        speedUnit = Unit.KN;
        directionMode = WctConvention.TO;

        // Receives the local settings-changed broadcast registered in onCreateView.
        settingsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshSettings();
            }
        };
    }

    @Override
    public void onPause() {
        super.onPause();

        // Only the tick timer is cancelled; the measuring flag and the position consumer are left
        // as they are.
        if(timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshSettings();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView so each created view holds one registration.
        LocalBroadcastManager.getInstance(MainActivity.appContext).unregisterReceiver(settingsReceiver);
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_watercurrent, parent, false);
        wctView = (WCTView) view.findViewById(R.id.WCT_Display);
        labelText = (AutoResizeTextView) view.findViewById(R.id.label_text);
        timerText = (AutoResizeTextView) view.findViewById(R.id.timer_text);

        movedText = (AutoResizeTextView) view.findViewById(R.id.moved_text);
        background = (LinearLayout) view.findViewById(R.id.background);

        timeValidText = (AutoResizeTextView) view.findViewById(R.id.time_valid_text);
        distanceValidText = (AutoResizeTextView) view.findViewById(R.id.distance_valid_text);

        // Both text views toggle the run, so a tap on either starts an idle run or stops an active
        // one.
        labelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (measuring) {
                    stopMeasurement();
                } else {
                    startMeasurement();
                }
            }
        });

        timerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (measuring) {
                    stopMeasurement();
                } else {
                    startMeasurement();
                }
            }
        });

        // Created on the thread running onCreateView, the main thread, so updateRunnable and
        // updateTimer run there even though the Timer fires on its own thread.
        handler = new Handler();

        updateRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // A failing tick is only logged, so the Timer keeps scheduling later ticks.
                    updateTimer();
                } catch (Exception ex) {
                    Logger.logSevere(LOG_TAG, ex, "Failed to update timer");
                }
            }
        };

        // Registered on every view creation and released in onDestroyView; any settings-changed
        // broadcast reloads units and limits.
        LocalBroadcastManager.getInstance(MainActivity.appContext).registerReceiver(settingsReceiver,
                new IntentFilter(WCT_SETTINGS_CHANGED));

        refreshSettings();

        Logger.logInfo(LOG_TAG, "Water Current View Initialised");

        // The stored sensor id is kept only if it matches a known device.
        sensorId = Settings.getInstance().getWctSettings().getState();

        ArrayList<Device> sensors = DeviceSettings.getInstance().getSortedDevices();
        boolean deviceFound = false;
        for (Device s : sensors) {
            if (s.getId() ==  sensorId) {
                deviceFound = true;
                break;
            }
        }

        // Otherwise the first sorted device is used and written back to the settings, so later
        // reads get the same id.
        if (!deviceFound) {
            sensorId =  sensors.get(0).getId();
            Settings.getInstance().getWctSettings().setState(sensorId);
        }

        // If the view is rebuilt while a run is active, the display is reset and a new timer and
        // consumer are set up. startTime is not cleared here, so the elapsed time carries on from
        // the earlier start.
        if (measuring) {
            wctView.clearMeasurement();
            movedText.setText(R.string.no_data);
            movedText.resizeText();
            labelText.setText(R.string.stop);
            labelText.resizeText();
            timerText.setText(R.string.wtc_default);
            timerText.resizeText();
            hasMeasurement = false;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                background.setBackground(ContextCompat.getDrawable(getActivity(),R.drawable.wct_end_button_border));
                background.invalidate();
            }

            timer = new Timer();// This will create a new Thread
            timer.scheduleAtFixedRate(new UpdateTimerTask(), 0, 300);

            if (listenerId == -999) {
                listenerId = DataStore.getInstance().addConsumer(sensorId,
                        DataField.POSITION, false, 0, WaterCurrentFragment.this);
            } else {
                DataStore.getInstance().updateConsumer(listenerId,
                        sensorId, DataField.POSITION, false, 0, WaterCurrentFragment.this);
            }

        }

        return view;
    }

    /**
     * Reloads sensor, units, convention, limits and the enabled flag from WctSettings. It uses
     * wctView, so it needs onCreateView to have found the views first.
     */
    private void refreshSettings() {
        WctSettings wctSettings = Settings.getInstance().getWctSettings();

        sensorId = wctSettings.getState();

        directionMode = wctSettings.getWctConvention();
        directionUnit = wctSettings.getDirectionUnit();
        speedUnit = wctSettings.getUnit();

        minDistance = wctSettings.getRange();
        minTime = wctSettings.getInterval();

        wctView.setUnits(directionUnit, speedUnit, directionMode);

        autoStop = wctSettings.isEnabled();

        // An already shown record is fetched again so it is redrawn with the new units and
        // convention.
        if(hasMeasurement) {
            subscribe();
        }
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        if(visible) {
            wctView.clearMeasurement();

            if(!measuring) {
                subscribe();
            }
        }
    }

    /**
     * Resets the points, texts and hints, then starts the 300 ms timer and the position consumer;
     * measuring is set true last.
     */
    private void startMeasurement() {
        Logger.logInfo(LOG_TAG, "Starting WCT measurement");
        startPoint = null;
        wctView.clearMeasurement();

        movedText.setText(R.string.no_data);
        movedText.resizeText();

        labelText.setText(R.string.stop);
        labelText.resizeText();
        timerText.setText(R.string.wtc_default);
        timerText.resizeText();

        distanceValidText.setVisibility(View.VISIBLE);
        timeValidText.setVisibility(View.VISIBLE);

        hasMeasurement = false;

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            background.setBackground(ContextCompat.getDrawable(getActivity(),R.drawable.wct_end_button_border));
            background.invalidate();
        }
        // Zero tells the first updateTimer tick to take the current time as the start.
        startTime = 0;

        timer = new Timer();// This will create a new Thread
        timer.scheduleAtFixedRate(new UpdateTimerTask(), 0, 300);
        if (listenerId == -999){
            listenerId = DataStore.getInstance().addConsumer(sensorId,
                                                   DataField.POSITION,
                                                   false,
                                                   0,
                                                   this);
        } else {
            DataStore.getInstance().updateConsumer(listenerId,
                                      sensorId,
                                      DataField.POSITION,
                                      false,
                                      0,
                                      this);
        }
        measuring = true;
    }

    private void stopMeasurement() {
        // The consumer is removed before the time and distance checks, so no fix can move endPoint
        // while the result is computed.
        DataStore.getInstance().removeConsumer(listenerId);
        timer.cancel();

        labelText.setText(R.string.start);
        labelText.resizeText();
        timerText.setText(R.string.no_data);
        timerText.resizeText();

        movedText.setText(R.string.no_data);
        movedText.resizeText();

        distanceValidText.setVisibility(View.INVISIBLE);
        timeValidText.setVisibility(View.INVISIBLE);

        // endTime is taken again here so the checks use the moment of the tap, not the last tick.
        endTime = System.currentTimeMillis();

        // Whole seconds, truncated: a run of 29,800 ms gives 29 and with minTime 30 is refused
        // with an error dialog shown for 10000 ms.
        int measuredTime = (int) ((endTime - startTime) / 1000);

        if (measuredTime < minTime) {
            Logger.logWarning(LOG_TAG, "Measurement time too short, measured " + measuredTime);
            ErrorDialogManager.getInstance().showErrorDialog(
                    String.format(Locale.getDefault(),
                                  "Measurement length too small.\nMeasured: %dsec\nMinimum: %dsec",
                                  measuredTime,
                                  minTime),
                   10000,
                   true);
            ErrorDialogManager.getInstance().displayError(getActivity());
        } else {
            // Returns true only when the distance check passed and the record was saved; the
            // stored record is then loaded back and drawn through onRecord.
            boolean doSubscribe = completeMeasurement(true);
            if(doSubscribe) {
                subscribe();
            }
        }

        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            background.setBackground(ContextCompat.getDrawable(getActivity(),R.drawable.wct_start_button_border));
            background.invalidate();
        }

        measuring = false;
    }

    /**
     * With save true the result is stored and annotated; with save false it is only drawn as a
     * preview. Returns false, clearing the display, when the truncated distance is below
     * minDistance.
     */
    private boolean completeMeasurement(boolean save){

        // startPoint and endPoint are set only by position updates; with no fix since start
        // nothing has moved, and the distance check below refuses the measurement.
        double rawDirection = 0;
        double rawSpeed = 0;
        double distance = 0;
        if (startPoint != null) {
            rawDirection = bearingBetween(startPoint, endPoint);
            rawSpeed = speedBetween(startPoint, endPoint);
            distance = distanceBetween(startPoint, endPoint);
        }
        // Values under 1 degree are raised to 1: at 700 m the model gives about 0.98, so 1 is
        // used.
        double bearingAdjustment = bearingCorrection(distance);

        if (bearingAdjustment < 1) {
            bearingAdjustment = 1d;
        }

        // The cast applies to the millisecond difference before the integer division, so the
        // result is whole seconds.
        int seconds = (int) (endTime - startTime)/1000;
        // Values under 0.1 m/s are raised to 0.1.
        double speedAdjustment = computeAdjustment(rawSpeed, distance,seconds );

        if (speedAdjustment < 0.1) {
            speedAdjustment = 0.1;
        }

        //get the distance rounded to 1
        if (roundTo(distance, 1) < minDistance) {
            wctView.clearMeasurement();

            if (save) {
                Logger.logWarning(LOG_TAG, "Distance too short, measured " + distance);

                ErrorDialogManager.getInstance().showErrorDialog(
                        String.format(Locale.getDefault(),
                                      "Distance too small.\nMeasured: %.1fm\nMinimum: %dm",
                                      roundTo(distance, 1),
                                      minDistance),
                        10000,
                        true);

                ErrorDialogManager.getInstance().displayError(getActivity());
            }

            return false;
        }

        if(save) {
            // The record is stored in true degrees, the TO convention and m/s, whatever the
            // display settings are.
            DataStore.getInstance().addWaterCurrent(
                    sensorId,
                    rawDirection,
                    Unit.TRUE,
                    WctConvention.TO,
                    bearingAdjustment,
                    rawSpeed,
                    Unit.MS,
                    speedAdjustment,
                    startTime,
                    endTime
            );

            Answers.getInstance().logContentView(new ContentViewEvent().putContentId("Tide measurement taken"));

            //Write to annotation
            double direction = UnitConversion.convertUnits(Unit.TRUE, directionUnit, rawDirection);
            double speed = UnitConversion.convertSpeed(Unit.MS, speedUnit, rawSpeed);
            double speedError = UnitConversion.convertSpeed(Unit.MS, speedUnit, speedAdjustment);

            //Reverse to what set on preference
            if (directionMode != WctConvention.TO) {
                direction = UnitConversion.normalizeDegrees(direction + 180);
            }

            String label = String.format(Locale.getDefault(),
                    "Tide measurement: %.0f ±%.0f %s (%s) at %.1f ±%.1f %s",
                    direction,
                    bearingAdjustment,
                    UnitConversion.unitSymbol(directionUnit),
                    directionMode,
                    speed,
                    speedError,
                    UnitConversion.unitSymbol(speedUnit));

            Logger.logInfo(LOG_TAG, label);

            Annotation annotation = new Annotation(
                    endTime,
                    label,
                    AnnotationType.TIDE_MEASUREMENT);

            DataStore.getInstance().addAnnotation(annotation);

        } else {
            // The preview uses the units DataStore reports for the WCT fields and its default
            // reference, not the fragment's own settings.
            double directionValue = UnitConversion.convertUnits(Unit.TRUE,
                    DataStore.getInstance().unitFor(DataField.WCT_DIRECTION),
                                              rawDirection);

            if (WctConvention.TO != DataStore.getInstance().getDefaultReference()) {
                directionValue = UnitConversion.normalizeDegrees(directionValue + 180);
            }

            double speedError = UnitConversion.convertUnits(Unit.MS,
                                             DataStore.getInstance().unitFor(DataField.WCT_SPEED),
                                             speedAdjustment);
            double speedValue = UnitConversion.convertUnits(Unit.MS,
                                             DataStore.getInstance().unitFor(DataField.WCT_SPEED),
                                             rawSpeed);

            showMeasurement(new Measurement(directionValue,
                                            bearingAdjustment,
                                            speedValue,
                                            speedError,
                                            startTime,
                                            endTime));
        }
        return true;
    }

    /**
     * Truncates toward zero at the given number of decimals by going through BigDecimal: 12.37 at
     * scale 1 gives 12.3.
     */
    private double roundTo(double x, int scale) {
        return new BigDecimal(x)
                .setScale(scale, RoundingMode.DOWN)
                .doubleValue();
    }

    //Lake Model: correction = arctan( W / (d / 2) )
    private double bearingCorrection(double d) {
        // With W = 6 and d = 20 m this is atan(6 / 10), about 30.96 degrees. For d = 0 the ratio
        // is infinite and the result is 90; positive d gives results in (0, 90].
        return (Math.toDegrees(Math.atan(width / (d / 2))) + 360d) % 360d;
    }

    //Speed Model: correction = (W + d) / T - S
    private double computeAdjustment(double s, double d, int t) {
        // With d = 20 m, t = 40 s and s = 0.5 m/s: (6 + 20) / 40 - 0.5 = 0.15 m/s.
        double w = width + d;
        return (w / (double) t) - s;
    }

    /**
     * A null measurement is ignored and the display is left as it was.
     */
    private void showMeasurement(Measurement measurement) {
        if (measurement != null){
            wctView.setUnits(directionUnit, speedUnit, directionMode);
            wctView.setMeasurement(measurement);
            hasMeasurement = true;
        }
    }

    private void subscribe() {
        // Loading is asynchronous; the result comes back through onRecord.
        DataStore.getInstance().loadLatestWaterCurrent(this);
    }

    @Override
    public void onRecord(Measurement measurement) {
        if (measurement != null){
            wctView.setUnits(directionUnit, speedUnit, directionMode);
            wctView.setMeasurement(measurement);
            hasMeasurement = true;
        }
    }

    //Compute the bearing between geopoints in degrees
    private double bearingBetween(GeoPoint start, GeoPoint end) {
        double lon1 = start.getLongitude();
        double lon2 = end.getLongitude();
        double lat1 = Math.toRadians(start.getLatitude());
        double lat2 = Math.toRadians(end.getLatitude());
        double deltaLon = Math.toRadians(lon2 - lon1);

        double y = Math.sin(deltaLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) -
                Math.sin(lat1) * Math.cos(lat2) * Math.cos(deltaLon);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    //The Haversine formula calculates the shortest distance between two locations on a sphere using their longitudes and latitudes measured along the surface.
    private double distanceBetween(GeoPoint start, GeoPoint end){
        int r = 6371; // km
        Double deltaLatitude = Math.toRadians(end.getLatitude() -  start.getLatitude());
        Double deltaLongitude = Math.toRadians(end.getLongitude() - start.getLongitude());
        Double a = Math.sin(deltaLatitude / 2) * Math.sin(deltaLatitude / 2) +
                Math.cos(Math.toRadians(start.getLatitude())) * Math.cos(Math.toRadians(end.getLatitude())) *
                        Math.sin(deltaLongitude / 2) * Math.sin(deltaLongitude / 2);

        Double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        return r * c * 1000;
    }

    //Speed between two GeoPoints in M/S
    private double speedBetween(GeoPoint a, GeoPoint b) {
        double dis = distanceBetween(a,b);
        long t = b.getTimestamp() - a.getTimestamp();

        long seconds = t / 1000;

        return  dis / seconds;
    }

    /**
     * Runs on the Timer thread and only hands updateRunnable to the main-thread Handler.
     */
    class UpdateTimerTask extends TimerTask {
        public void run()
        {
            if (!handler.postDelayed(updateRunnable, 0))
            {
                Logger.logSevere(LOG_TAG, "Failed to post timer runnable");
            }
        }
    }

    @Override
    public void onItemsUpdate(DataPoint[] points) {
        // Only the newest point of a batch is forwarded, and onItemUpdate ignores it.
        this.onItemUpdate(points[points.length-1]);
    }

    @Override
    public void onItemUpdate(DataPoint point) {}

    @Override
    public void onTimeUpdate(long offset, boolean offline) {}

    private void updateTimer() {
        // Each tick moves endTime forward, refreshes the mm:ss text and the time hint, and either
        // draws a preview or clears the view.
        long now = System.currentTimeMillis();

        if (startTime == 0)
        {
            Logger.logFinest(LOG_TAG, "Setting start time");
            startTime = now;
        }

        endTime = now;

        // Whole seconds: 65,900 ms gives 65, shown as 01:05.
        int secs = Math.round((endTime - startTime)/1000) ;
        final int minutes = secs / 60;
        final int seconds = secs % 60;

        timerText.post(new Runnable() {
            public void run() {
                timerText.setText(String.format(Locale.getDefault(), " %02d:%02d ", minutes, seconds));
                timerText.resizeText();
            }
        });

        // The time hint stays visible while secs < minTime and is hidden from minTime on.
        if (secs < minTime) {
            timeValidText.setVisibility(View.VISIBLE);
        } else {
            timeValidText.setVisibility(View.INVISIBLE);
        }

        // The preview needs strictly more than minTime seconds, so at exactly minTime the view is
        // still cleared.
        if (secs > minTime && autoStop) {
            completeMeasurement(false);
        } else {
            wctView.clearMeasurement();
        }
    }

    @Override
    public void onPositionUpdate(GeoPoint geoPoint) {
        if (startPoint == null){
            startPoint = geoPoint;
        }

        endPoint = geoPoint;

        double total = distanceBetween(startPoint, endPoint);
        final double metres = total;
        // The distance moved is converted from metres into nautical miles when that is the unit
        // setting, else kept in metres, as on the map.
        final Unit distanceShown = GeneralSettings.getInstance().getSpeedUnit() == Unit.NMI ? Unit.NMI : Unit.M;
        total = UnitConversion.convertDistance(Unit.M,
                                distanceShown,
                                total);
        final double distance = total;

        // The shown value is truncated to one decimal: 0.0268 NMI shows as 0.0.
        movedText.post(new Runnable() {
            public void run() {
                movedText.setText(String.format(Locale.getDefault(),
                        "%.1f %s",
                        roundTo(distance, 1),
                        UnitConversion.unitSymbol(distanceShown))
                );
                movedText.resizeText();
            }
        });

        // minDistance is in metres, as in completeMeasurement.
        if (roundTo(metres, 1) < minDistance){
            distanceValidText.post(new Runnable() {
                @Override
                public void run() {
                    distanceValidText.setVisibility(View.VISIBLE);
                }
            });
        } else {
            distanceValidText.post(new Runnable() {
                @Override
                public void run() {
                    distanceValidText.setVisibility(View.INVISIBLE);
                }
            });
        }
    }
}
