/*
 * Drives a race-course map. It keeps the map's marks, subscribes to DataStore position, TWD and
 * TWS feeds, and writes start-line and first-leg figures into four labels. Plain marks live in the
 * marks table under generated ids. The committee boat, pin, first mark, ideal committee boat and
 * reference mark live in their own fields, and markIdsBySource ties a source device to one of them
 * by the codes 900, 800, 700, 600 and 500. Data callbacks move or feed marks; refreshUi then
 * pushes every mark to the MapDisplay and recomputes the labels through updateLineBias and
 * updateCourseSkew. ensureSpecialMarks must have run before anything reads the special fields, and
 * stop, onStop and onStart drop and restore subscriptions and broadcast receivers.
 */
package com.mivetec.windbotdisplay.Views.MapView.Implementation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.mivetec.common.model.GeoPoint;
import com.mivetec.common.model.Measurement;
import com.mivetec.common.model.RaceTimes;
import com.mivetec.common.model.Unit;
import com.mivetec.windbotdisplay.Helper.DataListener;
import com.mivetec.windbotdisplay.Helper.Device;
import com.mivetec.windbotdisplay.Helper.Logger;
import com.mivetec.windbotdisplay.Helper.RecordsListener;
import com.mivetec.windbotdisplay.Helper.UnitConversion;
import com.mivetec.windbotdisplay.R;
import com.mivetec.windbotdisplay.Views.AutoResizeTextView;
import com.mivetec.windbotdisplay.Views.MapView.BoundsListener;
import com.mivetec.windbotdisplay.Views.MapView.MapDisplay;
import com.mivetec.windbotdisplay.Views.MapView.MapLayoutHost;
import com.mivetec.windbotdisplay.Views.MapView.MapTiler;
import com.mivetec.windbotdisplay.Views.MapView.MarkProvider;
import com.mivetec.windbotdisplay.Views.MapView.model.MapMark;
import com.mivetec.windbotdisplay.Views.MapView.model.MarkType;
import com.mivetec.windbotdisplay.api.DataStore;
import com.mivetec.windbotdisplay.enums.DataField;
import com.mivetec.windbotdisplay.settings.DeviceSettings;
import com.mivetec.windbotdisplay.settings.GeneralSettings;
import com.mivetec.windbotdisplay.settings.Settings;
import com.jjoe64.graphview.series.DataPoint;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Acts as the listener for every DataStore consumer it registers: one TWD consumer for the
 * selected device plus three per device mark. It is also the MarkProvider handed to
 * MapOptionsController in the constructor.
 */
public class MapController implements RecordsListener, DataListener, MarkProvider
{
    /**
     * Holds plain marks only, keyed by the id that addCustomMark or addTrackedMark generates;
     * TreeMap ordering lets lastKey give the highest id. The five special marks never enter this
     * table, so setMarkPosition, setMarkTwd and setMarkTws cannot reach them.
     */
    private TreeMap<Integer, MapMark> marks;
    /**
     * Maps a source device id to a mark code: 900, 800, 700, 600 or 500 for a special mark,
     * otherwise a plain mark id. setMarkLabel fills it and removeMark removes entries; an entry
     * makes that device's position and wind data move or feed the mark.
     */
    private TreeMap<Integer, Integer> markIdsBySource;
    /**
     * Maps a device id to four ints in a fixed order: position consumer id, device mark id, TWD
     * consumer id, TWS consumer id. unsubscribeDevices, resubscribeDevices and the data callbacks
     * index into it by position, so the order set in addDeviceMark must be kept.
     */
    private HashMap<Integer, Integer[]> deviceTrackIds;
    private DrawerLayout drawerLayout;

    /**
     * Holds the DataStore consumer id of the selected device's TWD feed. -999 means none is
     * registered, and refreshTwdSubscription then adds one instead of updating.
     */
    private int twdTrackingId = -999;

    /**
     * Chooses the label two format: true gives the bias in metres with the favoured end, false
     * gives degrees. Tapping label two flips it and saves it as the map grid setting.
     */
    private boolean showLineBias = true;

    private boolean useTrueWind = false;

    /**
     * Smoothing length passed to every consumer this class registers or updates.
     */
    private int smoothing = 0;
    /**
     * Newest TWD point from the selected device. Its x value orders points, so an item whose x is
     * not greater is ignored. It stays null until the first TWD arrives, and both label
     * calculations do nothing while it is null.
     */
    private com.mivetec.windbotdisplay.Helper.DataPoint latestTwd;

    /**
     * Stays at -999 until the constructor reads the saved selection.
     */
    private int selectedDeviceId = -999;

    /**
     * Unit into which onItemUpdate converts the displayed TWD.
     */
    private Unit directionMode = Unit.MAG;

    private MapDisplay mapView;
    private MapTiler tiler;
    private MapLayoutHost drawerHandler;

    /**
     * Special marks start as placeholders at -999.9, -999.9 with timestamp 0. addCustomMark,
     * addTrackedMark and removeMark replace them with new objects, so code must read the field
     * each time rather than hold on to the object.
     */
    private MapMark committeeBoat;
    private MapMark pin;
    private MapMark firstMark;

    /**
     * Derived marks: updateLineBias moves the ideal committee boat and updateCourseSkew moves the
     * reference mark.
     */
    private MapMark idealCommitteeBoat;
    private MapMark referenceMark;

    private BoundsListener gribVisualiser;
    /**
     * Label one shows the start-line length, two the line bias, three the first-leg length and
     * four the course skew.
     */
    View labelsLayout;
    AutoResizeTextView labelOne;
    AutoResizeTextView labelTwo;
    AutoResizeTextView labelThree;
    AutoResizeTextView labelFour;

    /**
     * Format strings are read from resources once in the constructor. The 2dp forms take a value
     * converted to Unit.NMI, and the Int forms take whole metres; each is followed by a unit
     * symbol.
     */
    private String legLengthFormat2dp;
    private String legLengthFormatInt;
    private String lineLengthFormat2dp;
    private String lineLengthFormatInt;
    private String courseSkewFormat;

    /**
     * Reloads map settings on the local broadcast "Map_settings_changed". It is registered in the
     * constructor and again in onStart, and removed in onStop.
     */
    private BroadcastReceiver settingsReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Logger.logInfo("Map Controller", "Settings changed recieved");
            applySettings();
        }
    };

    /**
     * Reloads the water current records when "wct_measurement_taken" is broadcast, so a new
     * measurement reaches the map through onRecordsLoaded.
     */
    private BroadcastReceiver measurementReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            loadWaterCurrents();
        }
    };

    /**
     * Builds the tiler, options drawer and labels, adds a mark and three consumers for each known
     * device, and restores a start line that is still open. The selected device's TWD consumer is
     * not added here; applySettings or onStart adds it. tiles must be a BlankTilerView, or the
     * cast throws ClassCastException.
     */
    public MapController(Context context, View tiles, MapDisplay mapView, BoundsListener gribVisualiser, View mapDrawer, View labels)
    {
        this.mapView = mapView;

        this.tiler = new TilerAdapter((BlankTilerView) tiles);

        this.drawerHandler = new MapOptionsController(context, mapDrawer, this);
        this.gribVisualiser = gribVisualiser;

        this.drawerHandler.setAddMarkButton(R.id.mark_point_button);

        this.mapView.setTiler(this.tiler);
        this.mapView.setGRIBVisualiser(gribVisualiser);

        // These are cached settings. applySettings rereads the smoothing, direction unit and
        // selection, but showLineBias is read only here and is changed by the label two tap.
        this.showLineBias = Settings.getInstance().getMapSettings().isGridEnabled();
        this.smoothing = Settings.getInstance().getMapSettings().getSmoothingLength();
        this.directionMode = Settings.getInstance().getMapSettings().getDirectionUnit();

        this.labelsLayout = labels.findViewById(R.id.labels);

        this.labelOne = (AutoResizeTextView) labels.findViewById(R.id.label_one);
        this.labelTwo = (AutoResizeTextView) labels.findViewById(R.id.label_two);
        this.labelThree = (AutoResizeTextView) labels.findViewById(R.id.label_three);
        this.labelFour = (AutoResizeTextView) labels.findViewById(R.id.label_four);

        this.legLengthFormat2dp = context.getString(R.string.leg_length_format_2dp);
        this.legLengthFormatInt = context.getString(R.string.leg_length_format_int);
        this.lineLengthFormat2dp = context.getString(R.string.line_length_format_2dp);
        this.lineLengthFormatInt = context.getString(R.string.line_length_format_int);
        this.courseSkewFormat = context.getString(R.string.course_skew_format);

        // On an e-ink display, scaling is turned off for all four labels.
        if(Settings.getInstance().isEinkDisplay())
        {
            labelOne.setScalable(false);
            labelTwo.setScalable(false);
            labelThree.setScalable(false);
            labelFour.setScalable(false);
        }

        this.tiler.setZoom(Settings.getInstance().getMapSettings().getZoom());
        // Label three leads the linked group; updateLabels calls resizeLinkedViews on it after the
        // texts change.
        this.labelThree.addLinkedView(labelOne);
        this.labelThree.addLinkedView(labelTwo);
        this.labelThree.addLinkedView(labelFour);

        labelThree.setScaleOffString("Course Length: 1000m Starboard");

        labelTwo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showLineBias = !showLineBias;
                Settings.getInstance().getMapSettings().setGridEnabled(showLineBias);
                updateLabels();
            }
        });

        // The mark tables exist even when no device mark is added below.
        this.ensureSpecialMarks();

        // Each device gets its mark and consumers through addDeviceMark before the saved selection
        // is checked against the list.
        ArrayList<Device> devices = DeviceSettings.getInstance().getSortedDevices();

        this.selectedDeviceId = Settings.getInstance().getMapSettings().getSelectedDeviceId();
        if(devices != null)
        {
            boolean found = false;
            for (Device d : devices)
            {
                this.addDeviceMark(d.getId(), d.getName());

                // This records whether the saved selection still matches a listed device.
                found = d.getId() == selectedDeviceId ? true : found;
            }

            // With no device in the session the saved selection is kept as it is.
            if(!found && !devices.isEmpty())
            {
                this.selectedDeviceId = devices.get(0).getId();
                Settings.getInstance().getMapSettings().setSelectedDeviceId(this.selectedDeviceId);
            }
        }

        this.loadWaterCurrents();

        // Reads the latest start line off the UI thread; onPostExecute then adds the committee
        // boat and pin on the UI thread.
        new AsyncTask<Void, Void, Void>()
        {
            RaceTimes raceTimes;

            @Override
            protected Void doInBackground(Void... params)
            {
                Thread.currentThread().setName("(AT)MapController");

                raceTimes = DataStore.getInstance().getLatestStartLine();
                long now = System.currentTimeMillis();

                // The start line is dropped unless the current time lies between its start and end
                // times, both ends included.
                if(raceTimes != null && (now < raceTimes.getStartTime() || now > raceTimes.getEndTime()))
                {
                    raceTimes = null;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid)
            {
                if(raceTimes != null)
                {
                    GeoPoint comm = raceTimes.getCommitteeBoat();
                    GeoPoint pin = raceTimes.getPin();

                    // Unlike addTrackedMark, addCustomMark writes no start line back to DataStore,
                    // so restoring the line does not store it again.
                    addCustomMark(new MapMark(comm.getId(), comm.getTimestamp(), comm.getLatitude(), comm.getLongitude(), MarkType.COMMITTEE_BOAT, "Committee Boat", true));
                    addCustomMark(new MapMark(pin.getId(), pin.getTimestamp(), pin.getLatitude(), pin.getLongitude(), MarkType.PIN, "Pin", true));
                }
            }
        }.execute();

        // These registrations pair with the unregister calls in onStop. onStart unregisters before
        // registering, so it does not add a second registration.
        LocalBroadcastManager.getInstance(context).registerReceiver(settingsReceiver, new IntentFilter("Map_settings_changed"));
        LocalBroadcastManager.getInstance(context).registerReceiver(measurementReceiver, new IntentFilter("wct_measurement_taken"));
    }

    /**
     * Rereads the map and general settings into the view and the fields. It then pushes the
     * current selection and smoothing to the TWD consumer and to every device's consumers. Runs on
     * each settings broadcast and from onStart.
     */
    private void applySettings()
    {
        this.mapView.setAutoScale(Settings.getInstance().getMapSettings().isAutoFit());

        this.selectedDeviceId = Settings.getInstance().getMapSettings().getSelectedDeviceId();
        this.smoothing = Settings.getInstance().getMapSettings().getSmoothingLength();

        this.directionMode = Settings.getInstance().getMapSettings().getDirectionUnit();
        this.mapView.setDirectionOption(Settings.getInstance().getMapSettings().getDirectionUnit());

        this.mapView.setWCTConvention(GeneralSettings.getInstance().getWctConvention());

        if(this.tiler != null)
        {
            this.tiler.setZoom(Settings.getInstance().getMapSettings().getZoom());
        }

        // Must follow the field updates above, so the consumer is set to the new device and
        // smoothing.
        this.refreshTwdSubscription();

        this.resubscribeDevices();
    }

    /**
     * Adds the selected device's TWD consumer the first time and after unsubscribeTwd. Otherwise
     * it retargets the existing consumer to the current device and smoothing.
     */
    private void refreshTwdSubscription()
    {
        if(twdTrackingId == -999)
        {
            this.twdTrackingId = DataStore.getInstance().addConsumer(this.selectedDeviceId, DataField.TWD, false, this.smoothing, this);
        }
        else
        {
            DataStore.getInstance().updateConsumer(twdTrackingId, selectedDeviceId, DataField.TWD, false, this.smoothing, this);
        }
    }

    /**
     * Resetting the id to -999 makes the next refreshTwdSubscription add a fresh consumer instead
     * of updating the removed one.
     */
    private void unsubscribeTwd()
    {
        DataStore.getInstance().removeConsumer(twdTrackingId);
        this.twdTrackingId = -999;
    }

    /**
     * Must be called before openDrawer, which uses drawerLayout directly and finds it null until
     * then.
     */
    public void setDrawerLayout(DrawerLayout drawerLayout)
    {
        this.drawerLayout = drawerLayout;
    }

    public void openDrawer(Context context, LinearLayout container, LinearLayout layout)
    {
        this.drawerLayout.openDrawer(Gravity.START);

        this.drawerHandler.initLayout(context, layout, this.drawerLayout, container);
    }

    /**
     * Places a mark at a fixed point. For a special type, removeMark first clears the current mark
     * of that type and the marks derived from it. addTrackedMark then stores the new one, and for
     * a committee boat or pin it also writes the start line. The timestamp is DataStore's time, or
     * the device clock when that is 0.
     */
    @Override
    public void addMark(int id, double lat, double lon, String label, MarkType type)
    {
        Date time = DataStore.getInstance().getDateTime();

        // When DataStore reports time 0, the device clock is used instead.
        if(time.getTime() == 0)
        {
            time = new Date();
        }

        switch (type)
        {
            case COMMITTEE_BOAT:
            case TOP_MARK:
            case PIN:
            case IDEAL_COMMITTEE_BOAT:
            case REFERENCE_MARK:
                this.removeMark(type);
                break;
        }

        this.addTrackedMark(new MapMark(id, time.getTime(), lat, lon, type, label, true));
    }

    /**
     * Attaches a mark to a source device rather than a fixed point. The mark starts at that
     * device's latest position if it is recent, and the markIdsBySource entry makes later data
     * from id move or feed it. While the device carries the mark, its own device mark is
     * deselected; removeMark selects it again.
     */
    @Override
    public void setMarkLabel(final int id, final String label, final MarkType type)
    {
        Date time = DataStore.getInstance().getDateTime();

        if(time.getTime() == 0)
        {
            time = new Date();
        }

        switch (type)
        {
            case COMMITTEE_BOAT:
            case TOP_MARK:
            case PIN:
            case IDEAL_COMMITTEE_BOAT:
            case REFERENCE_MARK:
                this.removeMark(type);
                break;
        }

        final Date markDate = time;

        // The position lookup and mark update run off the UI thread; refreshUi runs afterwards on
        // the UI thread.
        new AsyncTask<Void,Void,Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                Thread.currentThread().setName(getClass().getName());

                GeoPoint latestPoint = DataStore.getInstance().getLatestPosition(id);
                int markId = -999;
                if(latestPoint == null)
                {
                    markId = addTrackedMark(new MapMark(id, markDate.getTime(), -999.9, -999.9, type, label, false));
                }
                else
                {
                    // The difference is in milliseconds. A point 24,999 ms old qualifies, and so
                    // does one timestamped after markDate, since the difference is then negative.
                    if(markDate.getTime() - latestPoint.getTimestamp() < 25000)
                    {
                        // If there is position data within the last 25 seconds, add the mark there
                        markId = addTrackedMark(new MapMark(id, markDate.getTime(), latestPoint.getLatitude(), latestPoint.getLongitude(), type, label, false));
                    } else
                    {
                        // Otherwise wait for the first position to feed the mark
                        markId = addTrackedMark(new MapMark(id, markDate.getTime(), -999.9, -999.9, type, label, false));
                    }
                }

                ensureSpecialMarks();

                // markIdsBySource is keyed by source device id. Its value is the id returned by
                // addTrackedMark, which is 900, 800, 700, 600 or 500 for the special types and a
                // generated mark id otherwise. onItemUpdate and onPositionUpdate switch on this
                // value.
                markIdsBySource.put(id, markId);

                // If the source also has its own device mark, at index 1 of its tracking array,
                // that mark is deselected while the source carries the special mark.
                if(deviceTrackIds.containsKey(id))
                {
                    markId = deviceTrackIds.get(id)[1];
                    if(marks.containsKey(markId))
                    {
                        marks.get(markId).setSelected(false);
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid)
            {
                refreshUi();
            }
        }.execute();
    }

    /**
     * Registers position, TWD and TWS consumers for one device and adds its DEVICE mark as a
     * placeholder until the first position arrives. Calling it again for the same id registers
     * another set, and the earlier ids are no longer held in deviceTrackIds.
     */
    public void addDeviceMark(int id, String label)
    {
        Date time = DataStore.getInstance().getDateTime();

        if(time.getTime() == 0)
        {
            time = new Date();
        }

        this.ensureSpecialMarks();

        int positionTrackingId = DataStore.getInstance().addConsumer(id, DataField.POSITION, false, this.smoothing, this);
        // This local shadows the field; the selected-device consumer held in the field is separate
        // from this per-device one.
        int twdTrackingId = DataStore.getInstance().addConsumer(id, DataField.TWD, false, this.smoothing, this);
        int twsTrackingId = DataStore.getInstance().addConsumer(id, DataField.TWS, false, this.smoothing, this);

        int markId = this.addTrackedMark(new MapMark(id, time.getTime(), -999.9, -999.9, MarkType.DEVICE, label, false));

        this.deviceTrackIds.put(id, new Integer[] {positionTrackingId, markId, twdTrackingId, twsTrackingId});
    }

    /**
     * Removes each device's three consumers but keeps the deviceTrackIds entries and their ids;
     * resubscribeDevices later walks the same ids.
     */
    private void unsubscribeDevices()
    {
        for(Map.Entry<Integer, Integer[]> entry : this.deviceTrackIds.entrySet())
        {
            DataStore.getInstance().removeConsumer(entry.getValue()[0]);
            DataStore.getInstance().removeConsumer(entry.getValue()[2]);
            DataStore.getInstance().removeConsumer(entry.getValue()[3]);
        }
    }

    /**
     * Passes the current smoothing to each device's position, TWD and TWS consumers, skipping any
     * slot that holds -999.
     */
    private void resubscribeDevices()
    {
        for(Map.Entry<Integer, Integer[]> entry : this.deviceTrackIds.entrySet())
        {
            Integer[] ids = entry.getValue();

            if(ids[0] != -999)
            {
                DataStore.getInstance().updateConsumer(ids[0], entry.getKey(), DataField.POSITION, false, this.smoothing, this);
            }

            if(ids[2] != -999)
            {
                DataStore.getInstance().updateConsumer(ids[2], entry.getKey(), DataField.TWD, false, this.smoothing, this);
            }

            if(ids[3] != -999)
            {
                DataStore.getInstance().updateConsumer(ids[3], entry.getKey(), DataField.TWS, false, this.smoothing, this);
            }
        }
    }

    /**
     * Every mark or data change ends here. The view gets a fresh mark array, then the labels are
     * recomputed, which may move the ideal committee boat and the reference mark.
     */
    private void refreshUi()
    {
        this.pushMarksToView();
        this.updateLabels();
    }

    /**
     * Skips the push when no MapDisplay is set.
     */
    private void pushMarksToView()
    {
        this.ensureSpecialMarks();

        if(this.mapView != null)
        {
            this.mapView.setMarks(this.getMarks());
        }
    }

    /**
     * Labels show only when both the committee boat and the pin report visible. The line figures
     * then need latestTwd, and the leg figures also need the first mark. Otherwise all four labels
     * are cleared and the layout is hidden. Visibility changes are posted because this can run
     * inside setMarkLabel's background task.
     */
    private void updateLabels()
    {
        if (committeeBoat.isVisible() && pin.isVisible())
        {
            labelsLayout.post(new Runnable()
            {
                @Override
                public void run()
                {
                    labelsLayout.setVisibility(View.VISIBLE);
                }
            });

            // Does nothing while latestTwd is null, so labels one and two keep their last text
            // until a TWD point arrives.
            updateLineBias();

            if(firstMark.isVisible())
            {
                updateCourseSkew();
            }
            else
            {
                setLabelThreeText("");
                setLabelFourText("");
            }

            labelThree.resizeLinkedViews();
        }
        else
        {
            setLabelOneText("");
            setLabelTwoText("");
            setLabelThreeText("");
            setLabelFourText("");

            labelsLayout.post(new Runnable()
            {
                @Override
                public void run()
                {
                    labelsLayout.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Each setter posts to the label's own queue so it can be called off the UI thread; the texts
     * are applied later, in the order they were posted.
     */
    private void setLabelOneText(final String text)
    {
        labelOne.post(new Runnable() {
            @Override
            public void run() {
                labelOne.setText(text);
            }
        });
    }

    private void setLabelTwoText(final String text)
    {
        labelTwo.post(new Runnable() {
            @Override
            public void run() {
                labelTwo.setText(text);
            }
        });
    }

    private void setLabelThreeText(final String text)
    {
        labelThree.post(new Runnable() {
            @Override
            public void run() {
                labelThree.setText(text);
            }
        });
    }

    private void setLabelFourText(final String text)
    {
        labelFour.post(new Runnable() {
            @Override
            public void run() {
                labelFour.setText(text);
            }
        });
    }

    /**
     * Clears a special mark. The source device assigned to that type loses its markIdsBySource
     * entry and its device mark is selected again; then the field is reset to a placeholder.
     * Clearing the committee boat or the pin also clears the ideal committee boat and the
     * reference mark, and clearing the first mark clears the reference mark. Any other type only
     * logs a warning.
     */
    @Override
    public void removeMark(MarkType type)
    {
        // Placeholders take the local device id as their id.
        int placeholderId = DeviceSettings.getInstance().getLocalDeviceId();
        this.ensureSpecialMarks();

        int markId = -999;
        switch (type)
        {
            case COMMITTEE_BOAT:

                // markId first holds the source device whose code is 900. TreeMap iterates keys in
                // ascending order and each match overwrites, so with two such sources the higher
                // id is the one cleared. markId is then reused for that device's mark id.
                if(markIdsBySource.containsValue(900))
                {
                    markId = -999;

                    for(Map.Entry<Integer, Integer> entry : this.markIdsBySource.entrySet())
                    {
                        markId = entry.getValue() == 900 ? entry.getKey() : markId;
                    }

                    if(markId != -999)
                    {
                        markIdsBySource.remove(markId);

                        if(deviceTrackIds.containsKey(markId))
                        {
                            markId = this.deviceTrackIds.get(markId)[1];
                            if (marks.containsKey(markId))
                            {
                                marks.get(markId).setSelected(true);
                            }
                        }
                    }
                }
                this.committeeBoat = new MapMark(placeholderId, 0, -999.9, -999.9, MarkType.COMMITTEE_BOAT, "Committee Boat", true);

                // Cascades to the derived marks. Neither IDEAL_COMMITTEE_BOAT nor REFERENCE_MARK
                // calls removeMark again, so the recursion ends after one level.
                this.removeMark(MarkType.IDEAL_COMMITTEE_BOAT);
                this.removeMark(MarkType.REFERENCE_MARK);
                break;
            case TOP_MARK:
                if(markIdsBySource.containsValue(700))
                {
                    markId = -999;

                    for(Map.Entry<Integer, Integer> entry : this.markIdsBySource.entrySet())
                    {
                        markId = entry.getValue() == 700 ? entry.getKey() : markId;
                    }

                    if(markId != -999)
                    {
                        markIdsBySource.remove(markId);

                        if(deviceTrackIds.containsKey(markId))
                        {
                            markId = this.deviceTrackIds.get(markId)[1];
                            if (marks.containsKey(markId))
                            {
                                marks.get(markId).setSelected(true);
                            }
                        }
                    }
                }
                this.firstMark = new MapMark(placeholderId, 0, -999.9, -999.9, MarkType.TOP_MARK, "First Mark", true);

                this.removeMark(MarkType.REFERENCE_MARK);
                break;
            case PIN:
                if(markIdsBySource.containsValue(800))
                {
                    markId = -999;

                    for(Map.Entry<Integer, Integer> entry : this.markIdsBySource.entrySet())
                    {
                        markId = entry.getValue() == 800 ? entry.getKey() : markId;
                    }

                    if(markId != -999)
                    {
                        markIdsBySource.remove(markId);

                        if(deviceTrackIds.containsKey(markId))
                        {
                            markId = this.deviceTrackIds.get(markId)[1];
                            if (marks.containsKey(markId))
                            {
                                marks.get(markId).setSelected(true);
                            }
                        }
                    }
                }
                this.pin = new MapMark(placeholderId, 0, -999.9, -999.9, MarkType.PIN, "Pin", true);

                this.removeMark(MarkType.IDEAL_COMMITTEE_BOAT);
                this.removeMark(MarkType.REFERENCE_MARK);
                break;
            case IDEAL_COMMITTEE_BOAT:
                if(markIdsBySource.containsValue(600))
                {
                    markId = -999;

                    for(Map.Entry<Integer, Integer> entry : this.markIdsBySource.entrySet())
                    {
                        markId = entry.getValue() == 600 ? entry.getKey() : markId;
                    }

                    if(markId != -999)
                    {
                        markIdsBySource.remove(markId);

                        if(deviceTrackIds.containsKey(markId))
                        {
                            markId = this.deviceTrackIds.get(markId)[1];
                            if (marks.containsKey(markId))
                            {
                                marks.get(markId).setSelected(true);
                            }
                        }
                    }
                }
                this.idealCommitteeBoat = new MapMark(placeholderId, 0, -999.9, -999.9, MarkType.IDEAL_COMMITTEE_BOAT, "", true);
                break;
            case REFERENCE_MARK:
                if(markIdsBySource.containsValue(500))
                {
                    markId = -999;

                    for(Map.Entry<Integer, Integer> entry : this.markIdsBySource.entrySet())
                    {
                        markId = entry.getValue() == 500 ? entry.getKey() : markId;
                    }

                    if(markId != -999)
                    {
                        markIdsBySource.remove(markId);

                        if(deviceTrackIds.containsKey(markId))
                        {
                            markId = this.deviceTrackIds.get(markId)[1];
                            if (marks.containsKey(markId))
                            {
                                marks.get(markId).setSelected(true);
                            }
                        }
                    }
                }
                this.referenceMark = new MapMark(placeholderId, 0, -999.9, -999.9, MarkType.REFERENCE_MARK, "", true);
                break;
            default:
                Logger.logWarning("Map Controller", "Not a special mark type");
                return;
        }
    }

    /**
     * Lazily creates the three tables and the five placeholder marks. Fields already set are kept,
     * so repeated calls are harmless and cheap.
     */
    private void ensureSpecialMarks()
    {
        int placeholderId = DeviceSettings.getInstance().getLocalDeviceId();

        if(marks == null)
        {
            marks = new TreeMap<>();
        }

        if(markIdsBySource == null)
        {
            markIdsBySource = new TreeMap<>();
        }

        if(deviceTrackIds == null)
        {
            deviceTrackIds = new HashMap<>();
        }

        if(committeeBoat == null)
        {
            this.committeeBoat = new MapMark(placeholderId, 0, -999.9, -999.9, MarkType.COMMITTEE_BOAT, "Committee Boat", true);
        }

        if(pin == null)
        {
            this.pin = new MapMark(placeholderId, 0, -999.9, -999.9, MarkType.PIN, "Pin", true);
        }

        if(firstMark == null)
        {
            this.firstMark = new MapMark(placeholderId, 0, -999.9, -999.9, MarkType.TOP_MARK, "First Mark", true);
        }

        if(referenceMark == null)
        {
            this.referenceMark = new MapMark(placeholderId, 0, -999.9, -999.9, MarkType.REFERENCE_MARK, "", true);
        }

        if(idealCommitteeBoat == null)
        {
            this.idealCommitteeBoat = new MapMark(placeholderId, 0, -999.9, -999.9, MarkType.IDEAL_COMMITTEE_BOAT, "", true);
        }
    }

    /**
     * Returns the plain marks in ascending id order, followed by the five specials in a fixed
     * order: committee boat, pin, first mark, ideal committee boat, reference mark.
     */
    @Override
    public MapMark[] getMarks()
    {
        this.ensureSpecialMarks();

        // The array is sized size + 5, so toArray fills the first size slots and the rest are
        // filled by hand. With 3 plain marks the array has 8 slots and the specials sit at 3 to 7.
        // The local array shadows the field, so this.marks still means the table.
        MapMark[] marks = this.marks.values().toArray(new MapMark[this.marks.size() + 5]);
        marks[this.marks.size()] = this.committeeBoat;
        marks[this.marks.size() + 1] = this.pin;
        marks[this.marks.size() + 2] = this.firstMark;
        marks[this.marks.size() + 3] = this.idealCommitteeBoat;
        marks[this.marks.size() + 4] = this.referenceMark;

        return marks;
    }

    /**
     * Handles every TWD and TWS point from the registered consumers; item.value is the source
     * device id. Three checks run independently: the selected device's TWD updates the shown wind
     * and labels, a device with its own mark feeds that mark, and a device tied to a special mark
     * feeds the special mark.
     */
    @Override
    public void onItemUpdate(com.mivetec.windbotdisplay.Helper.DataPoint item)
    {
        // Only points with a strictly greater x replace latestTwd, so an equal or older point
        // leaves the wind unchanged.
        if(item.value == this.selectedDeviceId && item.type == DataField.TWD && (this.latestTwd == null || item.point.getX() > this.latestTwd.point.getX()))
        {
            this.latestTwd = item;

            if (this.useTrueWind)
            {
                double x = this.latestTwd.getPoint().getX();
                int device = latestTwd.getValue();
                this.latestTwd = new com.mivetec.windbotdisplay.Helper.DataPoint(device, new DataPoint(x, 0), DataField.TWD, Unit.TRUE);
            }
            else
            {
                this.latestTwd = item;
            }

            // The Y value is converted from the point's units to directionMode before the view
            // shows it.
            this.mapView.setTWDValue(UnitConversion.convertUnitsAtIndex(this.latestTwd.value, this.latestTwd.getUnits(), this.directionMode, this.latestTwd.getPoint().getY()));

            this.updateLabels();
        }

        if(deviceTrackIds!=null && deviceTrackIds.containsKey(item.getValue()))
        {
            // TWD feeds a mark's lat series and TWS feeds its lon series; other fields are
            // ignored.
            switch (item.type)
            {
                case TWD:
                    setMarkTwd(deviceTrackIds.get(item.getValue())[1], item.getPoint());
                    break;
                case TWS:
                    setMarkTws(deviceTrackIds.get(item.getValue())[1], item.getPoint());
                    break;
            }
        }

        if(markIdsBySource!=null && markIdsBySource.containsKey(item.getValue()))
        {
            int markType = markIdsBySource.get(item.getValue());

            switch (markType)
            {
                // For codes 900, 800 and 700 the special field is fed directly. Any other code,
                // including 600 and 500, goes to setMarkTwd or setMarkTws, which look it up in the
                // marks table.
                case 900:
                    switch (item.type)
                    {
                        case TWD:
                            committeeBoat.setLatSeries(item.getPoint());
                            break;
                        case TWS:
                            committeeBoat.setLonSeries(item.getPoint());
                            break;
                    }
                    break;
                case 800:
                    switch (item.type)
                    {
                        case TWD:
                            pin.setLatSeries(item.getPoint());
                            break;
                        case TWS:
                            pin.setLonSeries(item.getPoint());
                            break;
                    }
                    break;
                case 700:
                    switch (item.type)
                    {
                        case TWD:
                            firstMark.setLatSeries(item.getPoint());
                            break;
                        case TWS:
                            firstMark.setLonSeries(item.getPoint());
                            break;
                    }
                    break;
                default:
                    switch (item.type)
                    {
                        case TWD:
                            setMarkTwd(markType, item.getPoint());
                            break;
                        case TWS:
                            setMarkTws(markType, item.getPoint());
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public void onItemsUpdate(com.mivetec.windbotdisplay.Helper.DataPoint[] items)
    {
    }

    /**
     * Moves the device's own mark and any mark tied to that device through markIdsBySource; both
     * can apply to the same position. Special fields are moved without refreshUi, so the view and
     * labels pick them up on the next refresh, while setMarkPosition refreshes at once.
     */
    @Override
    public void onPositionUpdate(GeoPoint position)
    {
        if(deviceTrackIds!=null && deviceTrackIds.containsKey(position.getId()))
        {
            this.setMarkPosition(deviceTrackIds.get(position.getId())[1], position.getLatitude(), position.getLongitude());
        }

        if(markIdsBySource!=null && markIdsBySource.containsKey(position.getId()))
        {
            int markType = markIdsBySource.get(position.getId());

            switch (markType)
            {
                case 900:
                    committeeBoat.setPosition(position.getLatitude(), position.getLongitude());
                    break;
                case 800:
                    pin.setPosition(position.getLatitude(), position.getLongitude());
                    break;
                case 700:
                    firstMark.setPosition(position.getLatitude(), position.getLongitude());
                    break;
                default:
                    this.setMarkPosition(markType, position.getLatitude(), position.getLongitude());
                    break;
            }
        }
    }

    @Override
    public void onTimeUpdate(long time, boolean isLive)
    {
    }

    /**
     * Pauses the tiles and drops the selected-device TWD consumer; device consumers and receivers
     * stay until onStop.
     */
    public void stop()
    {
        if(this.tiler != null)
        {
            this.tiler.pause();
        }

        this.unsubscribeTwd();
    }

    /**
     * Unregisters both receivers, removes the device consumers and trims tile memory. The TWD
     * consumer is left for stop to remove.
     */
    public void onStop(Context context)
    {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(settingsReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(measurementReceiver);

        this.unsubscribeDevices();

        if(this.tiler != null)
        {
            this.tiler.trimMemory();
        }
    }

    public void onLowMemory()
    {
        if(this.tiler != null)
        {
            this.tiler.trimMemory();
        }
    }

    /**
     * Restarts the tiles, receivers and water currents, then reapplies settings, which updates the
     * device consumers and adds or retargets the TWD consumer.
     */
    public void onStart()
    {
        if(this.tiler != null)
        {
            this.tiler.start();
        }

        // onStop unregistered both receivers; they are registered again (once) on the way back, and
        // the water currents taken in between are loaded.
        LocalBroadcastManager.getInstance(labelsLayout.getContext()).unregisterReceiver(settingsReceiver);
        LocalBroadcastManager.getInstance(labelsLayout.getContext()).registerReceiver(settingsReceiver, new IntentFilter("Map_settings_changed"));
        LocalBroadcastManager.getInstance(labelsLayout.getContext()).unregisterReceiver(measurementReceiver);
        LocalBroadcastManager.getInstance(labelsLayout.getContext()).registerReceiver(measurementReceiver, new IntentFilter("wct_measurement_taken"));
        this.loadWaterCurrents();

        this.applySettings();

        // applySettings has already refreshed the TWD subscription, so this call updates the
        // consumer set up there.
        this.refreshTwdSubscription();
    }

    /**
     * Hands the saved tile state to the tiler; marks and subscriptions are built by the
     * constructor, not restored here.
     */
    public void restoreState(Bundle savedInstanceState)
    {
        if(this.tiler != null)
        {
            this.tiler.restoreState(savedInstanceState);
        }
    }

    /**
     * Stores a mark without writing anything to DataStore and returns its id: 900, 700, 800, 600
     * or 500 for a special type, otherwise a generated id. A null mark returns -999 and changes
     * nothing. A special type replaces its field, so a second committee boat overwrites the first.
     */
    public int addCustomMark(MapMark mapMark)
    {
        if (mapMark == null)
        {
            return -999;
        }

        int id = -999;

        if (this.marks == null)
        {
            this.marks = new TreeMap<>();
        }

        switch (mapMark.getType())
        {
            case COMMITTEE_BOAT:
                this.committeeBoat = mapMark;
                id = 900;
                break;
            case TOP_MARK:
                this.firstMark = mapMark;
                id = 700;
                break;
            case PIN:
                this.pin = mapMark;
                id = 800;
                break;
            case IDEAL_COMMITTEE_BOAT:
                this.idealCommitteeBoat = mapMark;
                id = 600;
                break;
            case REFERENCE_MARK:
                this.referenceMark = mapMark;
                id = 500;
                break;
            default:
                id = 1;

                // Plain marks get ids one past the highest key, starting at 1. Ids 900, 800, 700,
                // 600 and 500 are skipped, so a generated id never matches a special-mark code in
                // markIdsBySource. For example, with a last key of 699, the next id is 701.
                if(this.marks.size() > 0)
                {
                    id = marks.lastKey() + 1;

                    // Skip ids reserved for the special marks
                    while(this.marks.containsKey(id) || id == 900 || id == 800 || id == 700 || id == 600 ||  id == 500)
                    {
                        id++;
                    }
                }

                mapMark.setId(id);
                this.marks.put(id, mapMark);
                break;
        }

        this.refreshUi();

        Logger.logFinest("Map Controller", "Added mark with ID: " + id);

        return id;
    }

    /**
     * Works like addCustomMark, but placing a committee boat or pin also stores a start line in
     * DataStore. The special fields must exist first, because the committee boat and pin branches
     * read each other's fields.
     */
    public int addTrackedMark(MapMark mapMark)
    {
        if (mapMark == null)
        {
            return -999;
        }

        int id = -999;

        if (this.marks == null)
        {
            this.marks = new TreeMap<Integer, MapMark>();
        }

        switch (mapMark.getType())
        {
            case COMMITTEE_BOAT:
                this.committeeBoat = mapMark;

                id = 900;

                // The start line opens at the committee boat's timestamp and ends 43,200,000 ms,
                // or 12 hours, later. The pin fields are used as they are, so an unset pin passes
                // its placeholder values.
                if(this.committeeBoat.isVisible())
                {
                    DataStore.getInstance().insertStartLine(committeeBoat.getTimestamp(),
                            committeeBoat.getTimestamp() + 43200000, pin.getSourceId(), pin.getTimestamp(), pin.isActive(),
                            committeeBoat.getSourceId(), committeeBoat.getTimestamp(), committeeBoat.isActive());
                }
                break;
            case TOP_MARK:
                this.firstMark = mapMark;

                id = 700;
                break;
            case PIN:
                this.pin = mapMark;

                id = 800;

                // A new pin writes the line only when the committee boat is already visible, and
                // the line is timed from the pin's timestamp.
                if(this.committeeBoat.isVisible())
                {
                    DataStore.getInstance().insertStartLine(pin.getTimestamp(), pin.getTimestamp() + 43200000,
                            pin.getSourceId(), pin.getTimestamp(), pin.isActive(),
                            committeeBoat.getSourceId(), committeeBoat.getTimestamp(), committeeBoat.isActive());
                }
                break;
            case IDEAL_COMMITTEE_BOAT:
                this.idealCommitteeBoat = mapMark;
                id = 600;
                break;
            case REFERENCE_MARK:
                this.referenceMark = mapMark;
                id = 500;
                break;
            default:
                id = 1;

                // Uses the same id rule as addCustomMark: one past the highest key, skipping taken
                // ids and the five special codes.
                if(this.marks.size() > 0)
                {
                    id = marks.lastKey() + 1;

                    // Skip ids reserved for the special marks
                    while(this.marks.containsKey(id) || id == 900 || id == 800 || id == 700 || id == 600 ||  id == 500)
                    {
                        id++;
                    }
                }

                mapMark.setId(id);
                this.marks.put(id, mapMark);
                break;
        }

        this.refreshUi();

        Logger.logFinest("Map Controller", "Added mark with ID: " + id);

        return id;
    }

    /**
     * Ids not in the marks table, special codes included, change nothing, but the UI is still
     * refreshed.
     */
    public void setMarkPosition(int id, double lat, double lon)
    {
        this.ensureSpecialMarks();

        if(this.marks.containsKey(id))
        {
            this.marks.get(id).setPosition(lat, lon);
        }

        this.refreshUi();
    }

    /**
     * Stores TWD as the mark's lat series; unknown ids only refresh the UI.
     */
    public void setMarkTwd(int id, DataPoint point)
    {
        this.ensureSpecialMarks();

        if(this.marks.containsKey(id))
        {
            this.marks.get(id).setLatSeries(point);
        }

        this.refreshUi();
    }

    /**
     * Stores TWS as the mark's lon series; unknown ids only refresh the UI.
     */
    public void setMarkTws(int id, DataPoint point)
    {
        this.ensureSpecialMarks();

        if(this.marks.containsKey(id))
        {
            this.marks.get(id).setLonSeries(point);
        }

        this.refreshUi();
    }

    /**
     * Computes the start-line figures from the pin-to-committee bearing and latestTwd: the length
     * for label one, the bias for label two, and the ideal committee boat's position. With a TWD
     * of 0 and a bearing of 100, perpendicularBearing is 90 and intersect is 360 - 10 = 350.
     */
    private void updateLineBias()
    {
        if(latestTwd != null)
        {
            double twd = latestTwd.point.getY();
            double perpendicularBearing = UnitConversion.normalizeDegrees(twd + 90);
            GeoPoint committeePoint = new GeoPoint(-999, 0, committeeBoat.getLatitude(), committeeBoat.getLongitude());
            GeoPoint pinPoint = new GeoPoint(-999, 0, pin.getLatitude(), pin.getLongitude());

            double bearingBetweenPoints = UnitConversion.bearingBetweenPoints(pinPoint, committeePoint);
            double distanceBetweenPoints = UnitConversion.distanceBetweenPoints(pinPoint, committeePoint);

            double intersect = UnitConversion.normalizeDegrees(360 - ((bearingBetweenPoints - perpendicularBearing + 360) % 360));

            int lineDegree = (int) Math.round(intersect);
            int lineDistance = (int) Math.round(distanceBetweenPoints);

            // With the same numbers, inverseIntersect is 350 + 100 - 180 = 270. Against the
            // bearing of 100 the wrapped difference is 170, above 90, so it flips to 450, wrapped
            // to 90. The ideal boat is then placed the line's length from the pin at 90, square to
            // a TWD of 0.
            double inverseIntersect = UnitConversion.normalizeDegrees(intersect + bearingBetweenPoints - 180);
            double checkIntersect = UnitConversion.bearingBetweenPoints(pinPoint, committeePoint);
            // If the projection bearing lies more than 90 degrees from the pin-to-committee
            // bearing (the difference wrapped into -180..180), it is flipped 180 degrees so the
            // ideal boat stays on the committee side.
            if(Math.abs((inverseIntersect - checkIntersect + 540) % 360 - 180) > 90)
            {
                inverseIntersect = UnitConversion.normalizeDegrees(180 + inverseIntersect);
            }

            // Folds lineDegree into -89..90: adding 540 keeps it positive before % 180, and values
            // above 90 become negative. A lineDegree of 350 gives 890 % 180 = 170, then -10; a
            // square line gives 0.
            int biasDegrees = lineDegree;
            biasDegrees += 540;
            biasDegrees %= 180;

            if(biasDegrees > 90){biasDegrees = -(180-biasDegrees);}

            com.mivetec.windbotdisplay.Helper.GeoPoint idealPoint = UnitConversion.projectFromCoords(pinPoint.getLatitude(), pinPoint.getLongitude(), inverseIntersect, distanceBetweenPoints);

            idealCommitteeBoat.setPosition(idealPoint.latitude, idealPoint.longitude);

            // The speed unit setting picks the length format: NMI with two decimals, otherwise
            // whole metres.
            if(GeneralSettings.getInstance().getSpeedUnit() == Unit.NMI)
            {
                setLabelOneText(String.format(Locale.getDefault(), lineLengthFormat2dp, UnitConversion.convertUnits(Unit.M, Unit.NMI, distanceBetweenPoints), UnitConversion.unitSymbol(Unit.NMI)));
            }
            else
            {
                setLabelOneText(String.format(Locale.getDefault(), lineLengthFormatInt, lineDistance, UnitConversion.unitSymbol(Unit.M)));
            }

            if(showLineBias)
            {
                // The bias in metres is the gap between each end's distance to a point 100 along
                // the TWD bearing from the line's midpoint; equal distances give 0.
                com.mivetec.windbotdisplay.Helper.GeoPoint lineMid = UnitConversion.midpoint(pinPoint.getLatitude(), pinPoint.getLongitude(), committeePoint.getLatitude(), committeePoint.getLongitude());
                com.mivetec.windbotdisplay.Helper.GeoPoint windPoint = UnitConversion.projectPoint(lineMid, twd, 100);

                // Measure each end of the line against the midpoint projected along the wind
                double pinDistance = UnitConversion.haversineDistance(new com.mivetec.windbotdisplay.Helper.GeoPoint(pinPoint.getLatitude(), pinPoint.getLongitude()), windPoint);
                double committeeDistance = UnitConversion.haversineDistance(new com.mivetec.windbotdisplay.Helper.GeoPoint(committeePoint.getLatitude(), committeePoint.getLongitude()), windPoint);
                double bias = Math.abs(committeeDistance - pinDistance);                                                                                                // Calculate the difference between them

                // With a TWD of 0 and a bearing of 100 the angle is 100, which is neither above
                // 180 nor below 90, so the end is Port. An angle of 45 or 200 gives Starboard, and
                // 300 gives Port.
                double angle = (bearingBetweenPoints - twd + 360) % 360;    // Find which side of the wind the line is
                String end = angle > 180 ? (angle < 270 ? "Starboard" : "Port") : (angle < 90 ? "Starboard" : "Port");     // Determine the biased end

                setLabelTwoText(String.format(Locale.getDefault(), "Line Bias: %.01fm (%s)", bias, end));
            }
            else
            {
                setLabelTwoText(String.format(Locale.getDefault(), "Line Bias: %d\u00B0", biasDegrees));
            }

            // Pushes again so the view gets the ideal committee boat at its new position.
            this.pushMarksToView();
        }
    }

    /**
     * Computes the first-leg figures from the start-line midpoint to the first mark: the leg
     * length for label three, the skew from the wind for label four, and the reference mark's
     * position. Does nothing until latestTwd is set.
     */
    private void updateCourseSkew()
    {
        if(latestTwd != null)
        {
            double twd = UnitConversion.normalizeDegrees(latestTwd.point.getY());

            GeoPoint firstPoint = new GeoPoint(-999, 0, firstMark.getLatitude(), firstMark.getLongitude());
            com.mivetec.windbotdisplay.Helper.GeoPoint preStartPoint = UnitConversion.midpoint(committeeBoat.getLatitude(), committeeBoat.getLongitude(), pin.getLatitude(), pin.getLongitude());
            GeoPoint preStartPointAsPoint = new GeoPoint(-999, 0, preStartPoint.latitude, preStartPoint.longitude);
            double bearingBetweenPoints = UnitConversion.bearingBetweenPoints(preStartPointAsPoint, firstPoint);
            double distanceBetweenPoints = UnitConversion.distanceBetweenPoints(preStartPointAsPoint, firstPoint);

            int skewModulo;
            int distanceFromStartline = (int) Math.round(distanceBetweenPoints);
            int skewFromNorthWind;
            String relativePosition;

            com.mivetec.windbotdisplay.Helper.GeoPoint referencePoint;

            // If the leg points roughly along the wind, skew is bearing minus TWD. Otherwise the
            // bearing is reversed by 180 first. Both differences are wrapped into -180..180, so
            // a bearing of 5 with a TWD of 355 gives 10.
            if(Math.abs((bearingBetweenPoints - twd + 540) % 360 - 180) < 90)
            {
                skewFromNorthWind = (int) Math.round((bearingBetweenPoints - twd + 540) % 360 - 180);
                skewModulo = (UnitConversion.normalizeDegreesInt(skewFromNorthWind) + 180) % 180;

                // A skew of 1 to 89 reads Port, exactly 0 or 90 gives an empty side, and a
                // negative skew reads Starboard. With a bearing of 350 and a TWD of 0, (350 + 540)
                // % 360 - 180 = -10, which reads Starboard.
                relativePosition = skewFromNorthWind > 0 && skewFromNorthWind < 90 ? "Port" : (skewFromNorthWind >= 0 && skewFromNorthWind <= 90 ? "" : "Starboard");

                // The reference mark sits half the leg length from the first mark at bearing +
                // skew + 180. With a bearing of 10 and a TWD of 0, the skew is 10 and the
                // projection bearing is 200.
                referencePoint = UnitConversion.projectFromCoords(firstPoint.getLatitude(), firstPoint.getLongitude(), UnitConversion.normalizeDegrees(bearingBetweenPoints + skewFromNorthWind + 180), distanceBetweenPoints/2);
            }
            else
            {
                // A leg pointing away from the wind is reversed first. A bearing of 190 with a TWD
                // of 0 gives (190 + 180 - 0 + 540) % 360 - 180 = 10.
                skewFromNorthWind = (int) Math.round((bearingBetweenPoints + 180 - twd + 540) % 360 - 180);
                skewModulo = (UnitConversion.normalizeDegreesInt(skewFromNorthWind) + 180) % 180;

                relativePosition = skewFromNorthWind > 0 && skewFromNorthWind < 90 ? "Port" : (skewFromNorthWind >= 0 && skewFromNorthWind <= 90 ? "" : "Starboard");

                referencePoint = UnitConversion.projectFromCoords(firstPoint.getLatitude(), firstPoint.getLongitude(), UnitConversion.normalizeDegrees(bearingBetweenPoints + skewFromNorthWind + 180), distanceBetweenPoints/2);
            }

            referenceMark.setPosition(referencePoint.latitude, referencePoint.longitude);

            // Label four shows only the skew's size; the side comes from relativePosition.
            setLabelFourText(String.format(Locale.getDefault(), courseSkewFormat, Math.abs(skewFromNorthWind), relativePosition));

            if(GeneralSettings.getInstance().getSpeedUnit() == Unit.NMI)
            {
                setLabelThreeText(String.format(Locale.getDefault(), legLengthFormat2dp, UnitConversion.convertUnits(Unit.M, Unit.NMI, distanceBetweenPoints), UnitConversion.unitSymbol(Unit.NMI)));
            }
            else
            {
                // Uses the rounded distance as whole metres, while the NMI branch converts the
                // unrounded distance.
                setLabelThreeText(String.format(Locale.getDefault(), legLengthFormatInt, distanceFromStartline, UnitConversion.unitSymbol(Unit.M)));
            }
        }
    }

    /**
     * DataStore calls back onRecordsLoaded on this instance with the loaded water current records.
     */
    private void loadWaterCurrents()
    {
        DataStore.getInstance().loadAllWaterCurrents(this);
    }

    /**
     * Replaces the view's water current measurements with the loaded list; an empty list gives an
     * empty array.
     */
    @Override
    public void onRecordsLoaded(ArrayList<Measurement> records)
    {
        this.mapView.setWCTMeasurements(records.toArray(new Measurement[records.size()]));
    }
}
