/*
 * Shows one live value from the data store in a box of the numerical page. The constructor
 * inflates the layout and registers the box as a data consumer through setTypeAndUnits; the store
 * then calls onItemUpdate, onItemsUpdate, onTimeUpdate or onPositionUpdate. Those callbacks post
 * their text changes to the view's UI queue and record a timestamp: a timestamp of 0 means the
 * placeholder must be reset before the next value, and a gap above 5000 ms shows dashes. For TWD
 * and TWS the box switches to a stats layout, where a background task builds a SampleWindow from
 * history that addSample then feeds to refresh min, average and max. Settings broadcasts,
 * setTarget and resume re-read the stored view settings and update the same consumer id.
 */
package com.mivetec.windbotdisplay.Views.NumericalView;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mivetec.common.model.GeoPoint;
import com.mivetec.common.model.Unit;
import com.mivetec.windbotdisplay.Helper.DataListener;
import com.mivetec.windbotdisplay.Helper.DataPoint;
import com.mivetec.windbotdisplay.Helper.DataValue;
import com.mivetec.windbotdisplay.Helper.Device;
import com.mivetec.windbotdisplay.Helper.Logger;
import com.mivetec.windbotdisplay.Helper.SampleWindow;
import com.mivetec.windbotdisplay.Helper.UnitConversion;
import com.mivetec.windbotdisplay.R;
import com.mivetec.windbotdisplay.Views.AutoResizeTextView;
import com.mivetec.windbotdisplay.api.DataStore;
import com.mivetec.windbotdisplay.enums.DataField;
import com.mivetec.windbotdisplay.settings.DeviceSettings;
import com.mivetec.windbotdisplay.settings.GeneralSettings;
import com.mivetec.windbotdisplay.settings.NumericalSettings;
import com.mivetec.windbotdisplay.settings.Settings;
import com.mivetec.windbotdisplay.settings.ViewSettings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

//sub-view box
class NumericalBox extends EmptyBox implements DataListener {

    /**
     * Starts true, so the first fresh time update switches the text to the accent colour in
     * displayTime.
     */
    private boolean lastStale = true;
	/**
	 * Index passed with the id string when this box's view settings are reloaded from the
	 * numerical settings.
	 */
	private int viewIndex = 1;

	private int row = 0;
	private int column = 0;
    /**
     * -999 means no data store consumer is registered yet; each method that talks to the store
     * adds a consumer in that case and otherwise updates the one with this id.
     */
    private int viewId = -999;
    private ViewSettings viewSettings;

	LinearLayout boxView;

	/**
	 * Set while a StatsSetupTask is in flight, so addSample does not start a second one.
	 */
	private boolean statsSetupRunning = false;
	/**
	 * Null outside stats mode and until the setup task delivers its window; addSample skips
	 * statistics while it is null.
	 */
	private SampleWindow statsWindow;

    private AutoResizeTextView unitsText;
    private AutoResizeTextView wAvgText;
    private AutoResizeTextView minText;
    private AutoResizeTextView avgText;
    private AutoResizeTextView maxText;

	private AutoResizeTextView numbersText;
	/**
	 * Whichever text view currently receives the main value: numbersText normally, wAvgText in
	 * stats mode.
	 */
	private AutoResizeTextView valueText;
	private LinearLayout wAvgLayout;

    NumericalBox(Context context, int row, int column, ViewGroup parent, ViewSettings initialSettings, int viewIndex) {
        this.viewSettings = initialSettings;

        this.type = initialSettings.getSettings().type;
        this.units = initialSettings.getSettings().units;
		this.viewIndex = viewIndex;

		// E-ink panels get a 2000 ms refresh interval; this overrides the 1000 ms field
		// initializer, which has already run before the constructor body.
		if (Settings.getInstance().isEinkDisplay()){
			refreshInterval = 2000;
		}

		Logger.logFine("Numerical Box", "New Numerical box created with type " + UnitConversion.typeLabel(type) + " and units " + UnitConversion.unitSymbol(units));

		this.row = row;
        this.column = column;

        this.context = context;

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        String address = String.format(Locale.getDefault(), "%d, %d", row, column);
		Logger.logFine("Numerical Box", "Adding Box: " + address);
		if (inflater != null) {
			boxView = (LinearLayout) inflater.inflate(R.layout.number_box, parent, false);

			// View panel
            unitsText = (AutoResizeTextView) boxView.findViewById(R.id.number_box_units);
            minText = (AutoResizeTextView) boxView.findViewById(R.id.numbers_min);
            avgText = (AutoResizeTextView) boxView.findViewById(R.id.numbers_avg);
            maxText = (AutoResizeTextView) boxView.findViewById(R.id.numbers_max);
            wAvgText = (AutoResizeTextView) boxView.findViewById(R.id.number_box_numbers_w_avg);

            numbersText = (AutoResizeTextView) boxView.findViewById(R.id.number_box_numbers);
			wAvgLayout = (LinearLayout) boxView.findViewById(R.id.numbers_w_avg);

			valueText = numbersText;

			if (Settings.getInstance().isEinkDisplay()){
				valueText.setScalable(false);
			}

            previousType = type;
            defaultUnits = units;
			// Besides setting labels, this registers the data consumer through setType and picks
			// stats mode for wind types, so it needs the views found above.
			setTypeAndUnits(type, units);

			// A zero timestamp makes the next displayed value reset the placeholder layout first.
			timestamp = new Date(0);

			// Settings screens broadcast this action with a target extra, and settingsReceiver
			// reacts when it names this box or all boxes; unregisterReceiver must be called to
			// release it.
			android.support.v4.content.LocalBroadcastManager.getInstance(context).registerReceiver(settingsReceiver, new IntentFilter("numerical_box_modified"));

			// The time box therefore prints the UTC fields of whatever millisecond value
			// displayTime hands it.
			timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		}else{
            Logger.logSevere("Numerical Box", "Failed to set up view", new NullPointerException(""));
		}
	}

    private boolean isWindType() {
        return type == DataField.TWD || type == DataField.TWS;
    }

    /**
     * Switching to stats mode drops any old window and starts a fresh setup task whose result
     * arrives in onPostExecute; switching back also drops the window.
     */
    private void setStatsMode(boolean state) {
		if (state){
			valueText = wAvgText;
			wAvgLayout.setVisibility(View.VISIBLE);
			numbersText.setVisibility(View.GONE);
			statsWindow = null;
			avgText.setScaleOffString("0000");
			maxText.setScaleOffString("0000");
			minText.setScaleOffString("0000");

			new StatsSetupTask().execute();
		}else{
			valueText = numbersText;
			wAvgLayout.setVisibility(View.GONE);
			numbersText.setVisibility(View.VISIBLE);
			statsWindow = null;
		}
	}

    public String getSettingsName() {
        return viewSettings != null ? viewSettings.getIdString() : null;
    }

    /**
     * A deviceId of -999 leaves the consumer untouched but is still stored as the source id; the
     * settings are then saved under their id, and refreshSettings runs later on the UI thread.
     */
    public void setTarget(int deviceId) {
        int style = NumericalSettings.getInstance().getSmoothingLength();
        if (deviceId != -999) {
            if (viewId != -999) {
                DataStore.getInstance().updateConsumer(viewId, deviceId, viewSettings.getSettings().type, viewSettings.isMod360(), style, this, refreshInterval);
            } else {
                viewId = DataStore.getInstance().addConsumer(deviceId, viewSettings.getSettings().type, viewSettings.isMod360(), style, this, refreshInterval);
            }
        }

        viewSettings.setViewId(viewId);
        viewSettings.setSourceId(deviceId);
                Settings.getInstance().getGraphSettings().putGraph(viewSettings.getIdString(), viewSettings);

        boxView.post(new Runnable() {
            @Override
            public void run() {
                refreshSettings();
            }
        });
    }

    /**
     * Reloads this box's settings by id and index, so a change written by a settings screen takes
     * effect; the consumer is updated here and again inside setTypeAndUnits via setType.
     */
    private void refreshSettings() {
        int style = NumericalSettings.getInstance().getSmoothingLength();
        viewSettings = Settings.getInstance().getNumericalSettings().getViewSettings(viewSettings.getIdString(), viewIndex);

        if (viewId != -999){
            DataStore.getInstance().updateConsumer(viewId, viewSettings.getSourceId(), viewSettings.getSettings().type, viewSettings.isMod360(), style, this, refreshInterval);
        }else{
            viewId = DataStore.getInstance().addConsumer(viewSettings.getSourceId(), viewSettings.getSettings().type, viewSettings.isMod360(), style, this, refreshInterval);
        }

        setTypeAndUnits(viewSettings.getSettings().type, viewSettings.getSettings().units);

        timestamp = new Date(0);

        resetDisplay();
    }

    @Override
    public boolean setUnits(Unit units) {
        boolean result = false;

        // defaultUnits is recorded only for the log message; super.setUnits decides whether
        // anything changed.
        this.defaultUnits = this.units;
        if (super.setUnits(units)) {
            unitsText.setText(UnitConversion.unitSymbol(units));
            unitsText.resizeText();
            Logger.logFinest("Numerical Box", "Units updated to " + UnitConversion.unitSymbol(units) + " from " + UnitConversion.unitSymbol(defaultUnits));
            result = true;
        }

        return result;
    }

    @Override
    public void setType(DataField type) {
		int style = NumericalSettings.getInstance().getSmoothingLength();

        this.defaultUnits = this.units;
        super.setType(type);
        unitsText.setText(getDisplayLabel());
		unitsText.resizeText();
        Logger.logFinest("Numerical Box", "Type updated to " + UnitConversion.typeLabel(type));

        // Direction types are flagged for modulo-360 handling, which is passed to the store with
        // the consumer below.
        viewSettings.setMod360(UnitConversion.isDirectionType(type));

        // On e-ink the time text gets the same fixed size that resetDisplay uses for time.
        if (type == DataField.TIME && Settings.getInstance().isEinkDisplay()) {
            valueText.setNonScalableSize(150);
        }

        timestamp = new Date(0);

        if (viewId == -999) {
            viewId = DataStore.getInstance().addConsumer(viewSettings.getSourceId(), type, viewSettings.isMod360(), style, this, refreshInterval);
        }else{
            DataStore.getInstance().updateConsumer(viewId, viewSettings.getSourceId(), type, viewSettings.isMod360(), style, this, refreshInterval);
        }
    }

    public void applyValue(DataValue value) {
        // Takes the type and units from the value itself.
        this.setTypeAndUnits(value.type, value.units);
	}

    // Updates the type and units of the box
    public void setTypeAndUnits(DataField type, Unit units) {
        this.defaultUnits = this.units;
        setType(type);

        // super.setUnits is called directly, so the label shows type, unit and device from
        // getDisplayLabel rather than the bare symbol the override would set.
        if (super.setUnits(units)) {
            unitsText.setText(getDisplayLabel());
			unitsText.resizeText();
            Logger.logFinest("Numerical Box", "Units updated to " + UnitConversion.unitSymbol(units) + " from " + UnitConversion.unitSymbol(defaultUnits));
        }

		// Resets the text to black; displayTime changes the colour only when the staleness flag
		// flips.
		valueText.setTextColor(Color.BLACK);

        timestamp = new Date(0);

        // TWD and TWS use the stats layout; every other type goes back to the single value view.
        if (isWindType()) {
			setStatsMode(true);
		}else{
			setStatsMode(false);
		}
	}

    public String getDisplayLabel() {
        // With more than one known device, the name of the source device is appended, giving a
        // label of the form "Label (unit) - Name".
        if (DeviceSettings.getInstance().getSortedDevices().size() > 1) {
            return String.format(Locale.getDefault(), "%s (%s) - %s", UnitConversion.typeLabel(type), UnitConversion.unitSymbol(units), DeviceSettings.getInstance().getDeviceName(viewSettings.getSourceId()));
        } else {
            return String.format(Locale.getDefault(), "%s (%s)", UnitConversion.typeLabel(type), UnitConversion.unitSymbol(units));
        }
    }

	// show no value for this box
    public void showEmptyValue() {
		// Posted so it can be called from any thread; it writes into whichever view valueText
		// points to when it runs.
		this.boxView.post(new Runnable() {
			@Override
			public void run() {
				valueText.setText("- - -");
			}
		});
	}

	// Display a value
    public boolean updateValue(final DataPoint dataPoint) {
        // Returns false only for null; otherwise the work is queued on the UI thread and true is
        // returned before it runs.
        if (dataPoint == null) {
            return false;
        }

		this.boxView.post(new Runnable() {
			public void run() {
                // displayValue always returns true, so the peak check always runs. The point's
                // first coordinate is compared with peakValue: a larger one becomes the new peak
                // and refreshes the timestamp, an equal one keeps the value unless it or the peak
                // is 0, and a smaller one shows dashes. With the peak at 120, an X of 120 keeps
                // the value and an X of 110 replaces it with dashes.
                if (displayValue(dataPoint.point.getY(), dataPoint.units)) {
					if (dataPoint.point.getX() > peakValue) {
						peakValue = dataPoint.point.getX();
                        timestamp = DataStore.getInstance().getDateTime();
					} else if (dataPoint.point.getX() == peakValue
							|| dataPoint.point.getX() == 0) {
                        if (dataPoint.point.getX() == 0 || peakValue == 0) {
							showEmptyValue();
						}
					} else {
						showEmptyValue();
					}
				}
			}
		});

        return true;
	}

    public boolean updatePosition(final GeoPoint position) {
		this.boxView.post(new Runnable() {
			public void run() {
                // A zero timestamp resets the placeholder for the current type first; each
                // position then refreshes the timestamp, so timeout checks treat it as fresh.
                if (timestamp.getTime() == 0) {
                    resetDisplay();
				}

                String lat = UnitConversion.toDegreesMinutes(position.getLatitude()).formatCoordinate(true, true);
                String lon = UnitConversion.toDegreesMinutes(position.getLongitude()).formatCoordinate(true, false);
                valueText.setText(String.format(Locale.getDefault(), "%s\n%s", lat, lon));

                timestamp = DataStore.getInstance().getDateTime();
            }
        });

        return true;
    }

	// Layout-agnostic value displays
    public boolean displayValue(Double value, Unit units) {
        if (timestamp.getTime() == 0) {
            resetDisplay();
		}

        if (units == this.units) {
            if (UnitConversion.isSpeedUnit(this.units)){
                valueText.setText(String.format(Locale.getDefault(), "%.1f", value));
            }else if (UnitConversion.isDistanceUnit(this.units)){
                if (this.units == Unit.M){
                    valueText.setText(String.format(Locale.getDefault(), "%.0f", value));
                }else{
                    valueText.setText(String.format(Locale.getDefault(), "%.1f", value));
                }
            }else{
                valueText.setText(String.format(Locale.getDefault(), "%.0f", value));
            }
		} else {
            double converted = UnitConversion.convertUnits(units, this.units, value);
			if (UnitConversion.isSpeedUnit(this.units)){
				valueText.setText(String.format(Locale.getDefault(), "%.1f", converted));
            }else if (UnitConversion.isDistanceUnit(this.units)){
                if (this.units == Unit.M){
                    valueText.setText(String.format(Locale.getDefault(), "%.0f", converted));
                }else{
                    valueText.setText(String.format(Locale.getDefault(), "%.1f", converted));
                }
            }else{
				valueText.setText(String.format(Locale.getDefault(), "%.0f", converted));
			}
        }

        return true;
    }

    /**
     * Only TIME boxes show the value, but every call updates the colour: black when the time turns
     * stale, accent when it turns fresh, unchanged otherwise.
     */
    public boolean displayTime(final long time, final Unit units, final boolean stale) {
		this.boxView.post(new Runnable() {
			@Override
			public void run() {
                if (stale && !lastStale) {
					valueText.setTextColor(Color.BLACK);
                } else if (!stale && lastStale) {
                    valueText.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.colorAccent));
				}

                lastStale = stale;

                if (timestamp.getTime() == 0) {
                    resetDisplay();
				}

                if (type == DataField.TIME) {
                    // Times not in the box unit are converted to local time before formatting;
                    // onTimeUpdate sends them as UTC.
                    if (units == NumericalBox.this.units) {
						valueText.setText(timeFormat.format(time));
					} else {
                        long converted = UnitConversion.convertTime(units, Unit.TIME_LOCAL, time);
						valueText.setText(timeFormat.format(converted));
					}

                    // The box timestamp takes the time value itself rather than the store clock.
                    timestamp.setTime(time);
				}
			}
		});

        return true;
    }

    /**
     * Earliest wall-clock time at which addSample may refresh the min, average and max texts
     * again.
     */
    private long lastStatsTime = 0;
    /**
     * Largest point first coordinate seen by updateValue; it stays 0 until a larger point arrives.
     */
    private double peakValue = 0;
    /**
     * Interval passed to the data store with each add or update of the consumer; the constructor
     * raises it on e-ink.
     */
    private int refreshInterval = 1000;

    @Override
    public void onItemsUpdate(DataPoint[] batch) {
        for (DataPoint point : batch) {
            addSample(point);
        }

        onItemUpdate(batch[batch.length - 1]);
    }

    @Override
    public void onTimeUpdate(long time, boolean stale) {
        // Times are passed as UTC, so displayTime converts them when the box unit differs.
        boolean displaySuccess = displayTime(time, Unit.TIME_UTC, stale);

        if (!displaySuccess) {
            Logger.logSevere("Numerical Box", "Failed setting time");
        }
    }

    @Override
    public void onItemUpdate(DataPoint item) {
        addSample(item);

        boolean displaySuccess = updateValue(item);

        if (!displaySuccess) {
            Logger.logSevere("Numerical Box", "Failed to display value in box: " + viewId);
        }

        // updateValue only queues its work, so this compares the store clock with the timestamp as
        // it was before the new point; more than 5000 ms since the last peak-advancing point, or a
        // timestamp of 0, queues dashes behind the value.
        Date currentTime = DataStore.getInstance().getDateTime();

        if (currentTime.getTime() - timestamp.getTime() > 5000) {
            showEmptyValue();
        }
    }

    /**
     * Samples go into the stats window only once the setup task has delivered it; until then, a
     * wind type box starts the setup if none is running.
     */
    private void addSample(final DataPoint item) {
        if (statsWindow != null) {
            // The point's first coordinate is cast to long and used as the sample time. The value
            // comes in the store's unit and is converted to this box's unit, as the history is.
            statsWindow.addSample((long) item.point.getX(), UnitConversion.convertUnitsAtIndex(viewSettings.getSourceId(),
                    item.units, units, item.point.getY()));

            // Statistics refresh at most every 5000 ms: after a refresh, lastStatsTime moves 5000
            // ms ahead. It does not move while getMedianRange returns null, so the next sample
            // tries again.
            if (System.currentTimeMillis() > lastStatsTime) {
                final double[] stats = statsWindow.getMedianRange();

                if (stats != null) {
                    // Index 0 of the range is written as the average, 1 as the minimum and 2 as
                    // the maximum; TWS uses one decimal and other types whole numbers.
                    unitsText.post(new Runnable() {
                        @Override
                        public void run() {
                            if ( type == DataField.TWS) {
                                minText.setText(String.format(Locale.getDefault(), "%.1f", stats[1]));
                                maxText.setText(String.format(Locale.getDefault(), "%.1f", stats[2]));
                                avgText.setText(String.format(Locale.getDefault(), "%.1f", stats[0]));
                            } else {
                                minText.setText(String.format(Locale.getDefault(), "%.0f", stats[1]));
                                maxText.setText(String.format(Locale.getDefault(), "%.0f", stats[2]));
                                avgText.setText(String.format(Locale.getDefault(), "%.0f", stats[0]));
                            }
                        }
                    });

                    lastStatsTime = System.currentTimeMillis() + 5000;
                }
            }
        } else if (isWindType() && !statsSetupRunning) {
            new StatsSetupTask().execute();
        }
    }

    public void checkTimeout() {
        // Applies the same 5000 ms rule as onItemUpdate, for callers that poll without a new
        // point.
        Date currentTime = DataStore.getInstance().getDateTime();

        if (currentTime.getTime() - timestamp.getTime() > 5000) {
            showEmptyValue();
        }
    }

    @Override
    public void onPositionUpdate(GeoPoint item) {
        boolean displaySuccess = updatePosition(item);

        if (!displaySuccess) {
            Logger.logSevere("Numerical Box", "Failed to display value in box: " + viewId);
        }

        Date currentTime = DataStore.getInstance().getDateTime();

        if (currentTime.getTime() - timestamp.getTime() > 5000) {
            showEmptyValue();
        }
    }

    public void unregister(){
        // Removes the data store consumer if one was added; viewId keeps its value afterwards.
        if (viewId != -999){
            DataStore.getInstance().removeConsumer(viewId);
        }
    }

    /**
     * Releases the settings receiver; the page calls it when its view is destroyed.
     */
    public void unregisterReceiver(){
        android.support.v4.content.LocalBroadcastManager.getInstance(context).unregisterReceiver(settingsReceiver);
    }

    /**
     * If the stored source device is no longer in the sorted device list, the first device is used
     * instead; the settings are then reloaded by id and index, and the consumer is added or
     * updated with their source and type.
     */
    public void resume(){
        int style = NumericalSettings.getInstance().getSmoothingLength();

        ArrayList<Device> devices = DeviceSettings.getInstance().getSortedDevices();

        boolean found = false;
        for (Device device : devices){
            if (device.getId() == viewSettings.getSourceId()){
                found = true;
            }
        }

        if (!found){
            viewSettings.setSourceId(devices.get(0).getId());
        }

        viewSettings = Settings.getInstance().getNumericalSettings().getViewSettings(viewSettings.getIdString(), viewIndex);

        if (viewId == -999) {
            viewId = DataStore.getInstance().addConsumer(viewSettings.getSourceId(), viewSettings.getSettings().type, viewSettings.isMod360(), style, this, refreshInterval);
        }else{
            DataStore.getInstance().updateConsumer(viewId, viewSettings.getSourceId(), viewSettings.getSettings().type, viewSettings.isMod360(), style, this, refreshInterval);
        }

        unitsText.setText(getDisplayLabel());
        unitsText.resizeText();

        Logger.logFine("Numerical Box", "Resumed box with viewID: " + viewId);
    }


    /**
     * The checks run in order, so a speed unit wins over the type checks; each branch fixes the
     * text size and line count and writes placeholder text that resizeText then sizes against.
     */
    private void resetDisplay() {
		// Sets a placeholder value sized for the current type and units
        if (UnitConversion.isSpeedUnit(units)) {
			valueText.setNonScalableSize(225);
			valueText.setLines(1);
			valueText.setText("000.00");
        } else if (type == DataField.TIME) {
			valueText.setNonScalableSize(150);
			valueText.setLines(1);
			valueText.setText(".00:00:00");
        } else if (type == DataField.ERROR) {
			valueText.setNonScalableSize(225);
			valueText.setLines(2);
			valueText.setText("UNKNOWN\nERROR");
            }else if (UnitConversion.isPositionType(type)){
            valueText.setNonScalableSize(75);
            valueText.setLines(2);
            valueText.setText("180\u00b0 180.0000' N\n180\u00b0 180.0000' N");
		} else{
			valueText.setNonScalableSize(225);
			valueText.setLines(1);
			valueText.setText("000.0\u00ba");
        }

		valueText.resizeText();
	}

	/**
	 * Builds the stats window off the UI thread from stored history and hands it back on the UI
	 * thread in onPostExecute.
	 */
	private class StatsSetupTask extends AsyncTask<Void, Void, SampleWindow> {

		@Override
        protected SampleWindow doInBackground(Void... params) {
			Thread.currentThread().setName("(AT)SetupStatsCalculator");

			SampleWindow result;

			// Both settings are used as milliseconds for the history range and as SampleWindow
			// lengths. The range starts average_length earlier than the kept window, so the
			// smoothing window is already filled at the first kept point. With a time value of
			// 600000 and a smoothing length of 10000, points from now-610000 to now-600000 only
			// prime the smoother.
			int average_length = GeneralSettings.getInstance().getSmoothingLength();
            long initialLength = GeneralSettings.getInstance().getTimeValue();
			long now = System.currentTimeMillis();

			ArrayList<com.jjoe64.graphview.series.DataPoint> history = DataStore.getInstance().getDataSeries(viewSettings.getSourceId(), type, now - (initialLength + average_length), now);

			// Direction values pass through unwrapAngle against the previous unwrapped value,
			// starting from 180; other types use the converted value directly.
			double unwrappedValue = 0;
			double unwrappedAverage = 0;
			if (UnitConversion.isDirectionType(type)) {
				unwrappedValue = 180;
				unwrappedAverage = 180;
			}

			result = new SampleWindow((int) initialLength);
			result.setCircular(false);

			SampleWindow smoothWindow = new SampleWindow(average_length);

			for (com.jjoe64.graphview.series.DataPoint point: history) {

                // History arrives in the store's unit for this type and is converted to the box
                // unit, as addSample does for live points.
                double converted = UnitConversion.convertUnitsAtIndex(viewSettings.getSourceId(),
                        DataStore.getInstance().unitFor(type), units, point.getY());

				if (UnitConversion.isDirectionType(type)) {
                    unwrappedValue = UnitConversion.unwrapAngle(unwrappedValue, converted, units);
				} else {
                    unwrappedValue = converted;
                }


                smoothWindow.addSample((long) point.getX(), unwrappedValue);

                // Only points inside the last initialLength ms are kept; earlier ones only feed
                // the smoothing window.
                if ((long) point.getX() > (now - initialLength)) {
					if (UnitConversion.isDirectionType(type)) {
						// For directions, the smoothed average is unwrapped again against the
						// previous kept average before it is stored.
						unwrappedAverage = UnitConversion.unwrapAngle(unwrappedAverage, smoothWindow.getAverage(), units);
                        result.addSample((long) point.getX(), unwrappedAverage);
					}else{
                        result.addSample((long) point.getX(), smoothWindow.getAverage());
                    }
				}
            }
			return result;
		}

		@Override
        protected void onPreExecute() {
			// Runs on the UI thread before the background work, so the flag is set before any
			// further addSample check.
			statsSetupRunning = true;
			Logger.logFinest("Numerical Box", "Setting up stats calc");
		}

		@Override
        protected void onPostExecute(SampleWindow result) {
            onStatsReady(result);
		}

        private void onStatsReady(SampleWindow result) {
            // Replaces any earlier window and clears the flag on the UI thread.
            statsWindow = result;
			statsSetupRunning = false;
			Logger.logFinest("Numerical Box", "Finished setting up stats calc");
		}
    }

    private BroadcastReceiver allReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String name = intent.getStringExtra("target");

            if (name != null && name.equalsIgnoreCase("all")) {
                int id = intent.getIntExtra("value", -999);
                if (id != -999) {
                    setTarget(id);
                }
            }
        }
    };

    private BroadcastReceiver settingsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent whose target matches this box's id string, ignoring case, or equals "all"
            // reloads the settings; a missing target extra makes the comparison throw, which is
            // caught and logged.
            try {
                String name = intent.getStringExtra("target");

                if (name.equalsIgnoreCase(viewSettings.getIdString()) || name.equalsIgnoreCase("all")) {
                    refreshSettings();

                    Logger.logFinest("Numerical Box", "Changing Settings for box: " + name);
                }
            }catch (Exception e){
                Logger.logSevere("Numerical Box", e.toString());
                e.printStackTrace();
            }
        }
    };

    /**
     * Pattern uses the default locale; the constructor sets its zone to UTC.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

}
