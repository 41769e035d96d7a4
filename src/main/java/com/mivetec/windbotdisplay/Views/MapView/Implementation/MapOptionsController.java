/*
 * Builds the map options drawer and the chain of dialogs that place race marks on the map.
 * initLayout fills the drawer with add/remove toggles for the committee boat, pin and top mark, a
 * horizontal strip of device markers and the MapSettings view, and it runs again after each
 * removal or device choice so the drawer reflects the new state. Adding a mark runs from
 * showAddMarkDialog to placeMark, which opens a coordinate-entry dialog, looks up a device's
 * latest position in the background, or opens showMarkNameDialog for generic marks. Successful
 * paths end in MarkProvider calls plus an annotation broadcast by sendNoteRequest. While any of
 * these dialogs is open, ErrorDialogManager is suppressed, and the buttons or the cancel listener
 * lift that again.
 */
package com.mivetec.windbotdisplay.Views.MapView.Implementation;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.mivetec.common.model.Annotation;
import com.mivetec.common.model.AnnotationType;
import com.mivetec.common.model.GeoPoint;
import com.mivetec.windbotdisplay.Helper.Device;
import com.mivetec.windbotdisplay.Helper.ErrorDialogManager;
import com.mivetec.windbotdisplay.Helper.Logger;
import com.mivetec.windbotdisplay.Helper.UnitConversion;
import com.mivetec.windbotdisplay.R;
import com.mivetec.windbotdisplay.Views.AutoResizeTextView;
import com.mivetec.windbotdisplay.Views.MapView.MapLayoutHost;
import com.mivetec.windbotdisplay.Views.MapView.MarkProvider;
import com.mivetec.windbotdisplay.Views.MapView.model.MapMark;
import com.mivetec.windbotdisplay.Views.MapView.model.MarkType;
import com.mivetec.windbotdisplay.Views.NumberMarkerView;
import com.mivetec.windbotdisplay.api.DataStore;
import com.mivetec.windbotdisplay.enums.ConnectionType;
import com.mivetec.windbotdisplay.settings.DeviceSettings;
import com.mivetec.windbotdisplay.settings.MapSettings;
import com.mivetec.windbotdisplay.settings.Settings;
import com.mivetec.windbotdisplay.settings2.SettingsMenuBase;

import net.sf.marineapi.nmea.util.Position;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MapOptionsController extends SettingsMenuBase implements MapLayoutHost {


    /**
     * Root view passed to the constructor, cast to LinearLayout. setAddMarkButton looks its button
     * up only inside this view. initLayout's own container parameter shadows this field and is a
     * separate view.
     */
    private LinearLayout container;
    /**
     * Receives every add, label and remove request from the dialogs and toggles, and supplies the
     * current marks that initLayout reads to decide each toggle's state.
     */
    private MarkProvider mapController;

    /**
     * These three flags are rewritten by every initLayout run and read later, when a toggle is
     * tapped, to choose between removing and adding. They start false on each run, so a type that
     * has no entry in getMarks counts as not added.
     */
    private boolean committeeBoatAdded = false;
    private boolean pinAdded = false;
    private boolean topMarkAdded = false;


    /**
     * The view must be a LinearLayout, or the cast throws ClassCastException. MapSettings.initView
     * is called here with the context, before any later createView call made by bindTopButtons.
     */
    public MapOptionsController(Context context, View view, MarkProvider controller) {
        container = (LinearLayout)view;
        mapController = controller;
        MapSettings.getInstance().initView(context);
    }

    @Override
    public void setAddMarkButton(int buttonId) {
        // The id is looked up in the constructor's container, not in the drawer layout that
        // initLayout builds. The click opens the same picker dialog that the drawer's "Add"
        // toggles open.
        container.findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddMarkDialog(v.getContext());
            }
        });
    }

    @Override
    public void unregister() {

    }

    /**
     * Shows the mark picker. ErrorDialogManager is suppressed while it is open, and every exit
     * path, through the buttons, back or a touch outside, lifts suppression again.
     */
    private void showAddMarkDialog(final Context context) {
        // A title-less dialog that closes on back or on a touch outside. The shared
        // liftSuppressionOnCancel listener covers those two exits, which bypass the button
        // handlers.
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.add_map_mark);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(ErrorDialogManager.getInstance().liftSuppressionOnCancel);

        final Spinner devices = (Spinner)dialog.findViewById(R.id.devices);
        final RadioGroup group = (RadioGroup)dialog.findViewById(R.id.rb_group);
        // Three radio choices drive every add button. rb_manual_location goes to coordinate entry.
        // rb_attach_to_device attaches the mark's label to the chosen device. The default,
        // rb_current_location, places a fixed mark at that device's latest known position.
        group.check(R.id.rb_current_location);

        // devNames is filled in the same order as devs, so each spinner position is also an index
        // into devs.
        final List<Device> devs = DeviceSettings.getInstance().getSortedDevices();
        List<String> devNames = new ArrayList<String>(devs.size());
        int defaultDevice = 0;
        for (Device d : devs) {
            devNames.add(d.getName());
        }
        // The spinner starts on the first Bluetooth device in the sorted list, or on position 0 if
        // there is none. For example, with the order [Wi-Fi, Bluetooth, Bluetooth], defaultDevice
        // becomes 1.
        for (int i = 0; i < devs.size(); i++) {
            if (devs.get(i).getDeviceConnection() == ConnectionType.BLUETOOTH) {
                defaultDevice = i;
                break;
            }
        }


        ArrayAdapter<String> deviceAdapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_item, devNames);
        deviceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        devices.setAdapter(deviceAdapter);
        devices.setSelection(defaultDevice);



        dialog.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ErrorDialogManager.getInstance().setSuppressed(false);
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.add_committee_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For the manual choice, -999 is passed in place of a device id, and placeMark
                // routes that value to the coordinate-entry dialog. Any other radio choice passes
                // the spinner's device, and the attach flag is true only for rb_attach_to_device.
                int radioId = group.getCheckedRadioButtonId();

                if (radioId == R.id.rb_manual_location) {
                    placeMark(context, MarkType.COMMITTEE_BOAT, -999, false);
                    ErrorDialogManager.getInstance().setSuppressed(false);
                    dialog.dismiss();
                } else if (!devs.isEmpty()) {
                    // The spinner adapter was built from devs in the same order, so the selected
                    // position indexes straight into devs. With no device the tap places nothing.
                    Device selectedDevice = devs.get(devices.getSelectedItemPosition());
                    placeMark(context, MarkType.COMMITTEE_BOAT, selectedDevice.getId(), radioId == R.id.rb_attach_to_device);
                    ErrorDialogManager.getInstance().setSuppressed(false);
                    dialog.dismiss();
                }

            }
        });

        // Same dispatch as the committee button, with MarkType.TOP_MARK. The dialog closes only
        // when a mark request was actually passed on.
        dialog.findViewById(R.id.add_top_mark_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int radioId = group.getCheckedRadioButtonId();

                if (radioId == R.id.rb_manual_location) {
                    placeMark(context, MarkType.TOP_MARK, -999, false);
                    ErrorDialogManager.getInstance().setSuppressed(false);
                    dialog.dismiss();
                } else if (!devs.isEmpty()) {
                    Device selectedDevice = devs.get(devices.getSelectedItemPosition());
                    placeMark(context, MarkType.TOP_MARK, selectedDevice.getId(), radioId == R.id.rb_attach_to_device);
                    ErrorDialogManager.getInstance().setSuppressed(false);
                    dialog.dismiss();
                }

            }
        });

        // Same dispatch again, with MarkType.PIN.
        dialog.findViewById(R.id.add_pin_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int radioId = group.getCheckedRadioButtonId();

                if (radioId == R.id.rb_manual_location) {
                    placeMark(context, MarkType.PIN, -999, false);
                    ErrorDialogManager.getInstance().setSuppressed(false);
                    dialog.dismiss();
                } else if (!devs.isEmpty()) {
                    Device selectedDevice = devs.get(devices.getSelectedItemPosition());
                    placeMark(context, MarkType.PIN, selectedDevice.getId(), radioId == R.id.rb_attach_to_device);
                    ErrorDialogManager.getInstance().setSuppressed(false);
                    dialog.dismiss();
                }

            }
        });

        // Same dispatch with MarkType.GENERIC. For generic marks placeMark then asks for a name,
        // using either the coordinate dialog's point or the device id.
        dialog.findViewById(R.id.add_generic_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int radioId = group.getCheckedRadioButtonId();

                if (radioId == R.id.rb_manual_location) {
                    placeMark(context, MarkType.GENERIC, -999, false);
                    ErrorDialogManager.getInstance().setSuppressed(false);
                    dialog.dismiss();
                } else if (!devs.isEmpty()) {
                    Device selectedDevice = devs.get(devices.getSelectedItemPosition());
                    placeMark(context, MarkType.GENERIC, selectedDevice.getId(), radioId == R.id.rb_attach_to_device);
                    ErrorDialogManager.getInstance().setSuppressed(false);
                    dialog.dismiss();
                }

            }
        });

        // The dialog takes 65% of the screen in each direction. On a 1920×1080 display that gives
        // (int)(1920×0.65) = 1248 by (int)(1080×0.65) = 702 pixels. getWindow is null-checked
        // before the layout is set.
        DisplayMetrics dps = context.getResources().getDisplayMetrics();
        int width = (int) (dps.widthPixels * 0.65);
        int height = (int) (dps.heightPixels * 0.65);
        if(dialog.getWindow() != null)
            dialog.getWindow().setLayout(width, height);

        // Suppression goes on just before show, so ErrorDialogManager holds back its own dialogs
        // while this picker is on screen.
        ErrorDialogManager.getInstance().setSuppressed(true);
        dialog.show();
    }

    /**
     * Dispatches in three ways. A named type with a real device id is attached to that device or
     * placed at its last position. The -999 id opens manual coordinate entry for any type. A
     * generic type with a real device id goes to the name dialog first.
     */
    private void placeMark(final Context context, final MarkType type, final int deviceId, final boolean didSelectDeviceRadio) {
        if (type != MarkType.GENERIC && deviceId != -999) {
            // This branch excludes GENERIC, so the switch sets a label for each of the three named
            // types. The text is a fixed English string, unlike the resource labels used in the
            // manual branch.
            String markName = "";
            switch (type) {
                case COMMITTEE_BOAT:
                    markName = "Committee Boat";
                    break;
                case TOP_MARK:
                    markName = "Top Mark";
                    break;
                case PIN:
                    markName = "Pin";
                    break;
            }

            // Attach mode sends no coordinates. setMarkLabel ties the label and type to the device
            // id, and the note is sent straight away.
            if (didSelectDeviceRadio) {
                mapController.setMarkLabel(deviceId, markName, type);
                sendNoteRequest(context, type, null, deviceId);
                Answers.getInstance().logContentView(new ContentViewEvent().putContentId("Added Mark to follow device"));
            } else {
                final String label = markName;
                // The device's latest position is read off the UI thread. The GeoPoint is kept in
                // a field of the task, and onPostExecute reads it on the UI thread after
                // doInBackground has finished.
                new AsyncTask<Void, Void, Void>() {
                    GeoPoint geoPoint;
                    @Override
                    protected Void doInBackground(Void... voids) {
                        // The worker thread is renamed to the anonymous task's class name, which
                        // makes it easy to tell apart in thread dumps.
                        Thread.currentThread().setName(getClass().getName());
                        geoPoint = DataStore.getInstance().getLatestPosition(deviceId);
                        return null;
                    }
                    @Override
                    protected void onPostExecute(Void v) {
                        // If DataStore has no position for the device, nothing is added, no note
                        // is sent and no message is shown. The picker dialog was already dismissed
                        // by the caller.
                        if (geoPoint != null) {
                            mapController.addMark(deviceId, geoPoint.getLatitude(), geoPoint.getLongitude(), label, type);
                            sendNoteRequest(context, type, null, deviceId);
                            Answers.getInstance().logContentView(new ContentViewEvent().putContentId("Added Mark at device position"));
                        }
                    }	}.execute();
            }
        } else if (deviceId == -999) {
            // Coordinate-entry dialog, reached for every mark type when the manual location radio
            // was chosen.
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.mark_location);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(true);
            dialog.setOnCancelListener(ErrorDialogManager.getInstance().liftSuppressionOnCancel);

            // The list order sets the spinner positions that the visibility listener and the
            // submit switch test: 0 is decimal degrees, 1 is degrees with decimal minutes, and 2
            // is degrees, minutes and decimal seconds.
            List<String> formats = new ArrayList<String>(3);
            formats.add(context.getString(R.string.dec_deg));
            formats.add(context.getString(R.string.dec_min));
            formats.add(context.getString(R.string.dec_sec));
            final Spinner inputType = (Spinner)dialog.findViewById(R.id.input_type);
            ArrayAdapter<String> formatAdapter = new ArrayAdapter<String>(context,
                    android.R.layout.simple_spinner_item, formats);
            formatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            inputType.setAdapter(formatAdapter);

            // Show only the input fields of the selected coordinate format
            inputType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    switch (position) {
                        case 1:
                            dialog.findViewById(R.id.lat_dec).setVisibility(View.GONE);
                            dialog.findViewById(R.id.lon_dec).setVisibility(View.GONE);
                            dialog.findViewById(R.id.lat_dec_min).setVisibility(View.VISIBLE);
                            dialog.findViewById(R.id.lon_dec_min).setVisibility(View.VISIBLE);
                            dialog.findViewById(R.id.lat_dec_sec).setVisibility(View.GONE);
                            dialog.findViewById(R.id.lon_dec_sec).setVisibility(View.GONE);
                            break;
                        case 2:
                            dialog.findViewById(R.id.lat_dec).setVisibility(View.GONE);
                            dialog.findViewById(R.id.lon_dec).setVisibility(View.GONE);
                            dialog.findViewById(R.id.lat_dec_min).setVisibility(View.GONE);
                            dialog.findViewById(R.id.lon_dec_min).setVisibility(View.GONE);
                            dialog.findViewById(R.id.lat_dec_sec).setVisibility(View.VISIBLE);
                            dialog.findViewById(R.id.lon_dec_sec).setVisibility(View.VISIBLE);
                            break;
                        default:
                            dialog.findViewById(R.id.lat_dec).setVisibility(View.VISIBLE);
                            dialog.findViewById(R.id.lon_dec).setVisibility(View.VISIBLE);
                            dialog.findViewById(R.id.lat_dec_min).setVisibility(View.GONE);
                            dialog.findViewById(R.id.lon_dec_min).setVisibility(View.GONE);
                            dialog.findViewById(R.id.lat_dec_sec).setVisibility(View.GONE);
                            dialog.findViewById(R.id.lon_dec_sec).setVisibility(View.GONE);
                            break;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    dialog.findViewById(R.id.lat_dec).setVisibility(View.VISIBLE);
                    dialog.findViewById(R.id.lon_dec).setVisibility(View.VISIBLE);
                    dialog.findViewById(R.id.lat_dec_min).setVisibility(View.GONE);
                    dialog.findViewById(R.id.lon_dec_min).setVisibility(View.GONE);
                    dialog.findViewById(R.id.lat_dec_sec).setVisibility(View.GONE);
                    dialog.findViewById(R.id.lon_dec_sec).setVisibility(View.GONE);
                }
            });
            // The dialog opens on position 1, so the degrees-and-decimal-minutes fields are
            // visible first and the listener hides the other two groups.
            inputType.setSelection(1);

            // The label comes from string resources, so it can be localized. GENERIC maps to
            // R.string.empty_string, and the generic path gets its name from showMarkNameDialog
            // instead.
            int labelId;
            switch (type) {
                case COMMITTEE_BOAT:
                    labelId = R.string.Committee_Boat;
                    break;
                case PIN:
                    labelId = R.string.Pin;
                    break;
                case TOP_MARK:
                    labelId = R.string.Top_Mark;
                    break;
                default:
                    labelId = R.string.empty_string;
                    break;
            }
            final String label = context.getString(labelId);

            final EditText latDecInput = (EditText)dialog.findViewById(R.id.lat_dec_input);
            final EditText lonDecInput = (EditText)dialog.findViewById(R.id.lon_dec_input);
            final EditText latMinDegInput = (EditText)dialog.findViewById(R.id.lat_dec_min_input_deg);
            final EditText lonMinDegInput = (EditText)dialog.findViewById(R.id.lon_dec_min_input_deg);
            final EditText latMinMinInput = (EditText)dialog.findViewById(R.id.lat_dec_min_input_min);
            final EditText lonMinMinInput = (EditText)dialog.findViewById(R.id.lon_dec_min_input_min);
            final EditText latSecDegInput = (EditText)dialog.findViewById(R.id.lat_dec_sec_input_deg);
            final EditText lonSecDegInput = (EditText)dialog.findViewById(R.id.lon_dec_sec_input_deg);
            final EditText latSecMinInput = (EditText)dialog.findViewById(R.id.lat_dec_sec_input_min);
            final EditText lonSecMinInput = (EditText)dialog.findViewById(R.id.lon_dec_sec_input_min);
            final EditText latSecSecInput = (EditText)dialog.findViewById(R.id.lat_dec_sec_input_sec);
            final EditText lonSecSecInput = (EditText)dialog.findViewById(R.id.lon_dec_sec_input_sec);

            dialog.findViewById(R.id.submit_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A manual mark is stored under the local device's id. The timestamp comes
                    // from DataStore; if that clock reads 0, the system clock is used instead.
                    int markId = DeviceSettings.getInstance().getLocalDeviceId();
                    long time = DataStore.getInstance().getDateTime().getTime();
                    if (time == 0L) {
                        time = System.currentTimeMillis();
                    }
                    // The switch reads only the field group that matches the selected format, so
                    // text left in hidden fields is ignored. Each case parses the input, checks
                    // its range, stores the position in DataStore, then either hands off to the
                    // name dialog for GENERIC or adds the mark directly. Each case ends with
                    // break, so no case falls through to the next.
                    switch (inputType.getSelectedItemPosition()) {
                        case 1: {
                            String latDeg = latMinDegInput.getText().toString();
                            String latMin = latMinMinInput.getText().toString();
                            String lonDeg = lonMinDegInput.getText().toString();
                            String lonMin = lonMinMinInput.getText().toString();
                            try {
                                // Degrees are parsed as an int and minutes as a double. A degree
                                // field holding "33.5", or any empty field, throws
                                // NumberFormatException and ends in the invalid-coordinate error.
                                int latDegValue = Integer.parseInt(latDeg);
                                double latMinValue = Double.parseDouble(latMin);
                                int lonDegValue = Integer.parseInt(lonDeg);
                                double lonMinValue = Double.parseDouble(lonMin);
                                double lat = UnitConversion.degMinToDecimal(latDegValue, latMinValue);
                                double lon = UnitConversion.degMinToDecimal(lonDegValue, lonMinValue);
                                // Out-of-range values are logged and then turned into
                                // NumberFormatException, so they share the catch block with
                                // unparsable text. For example, a latitude above 90 or a longitude
                                // beyond ±180 is rejected.
                                if (lat > 90.0 || lat < -90.0) {
                                    Logger.logSevere("Map Options Controller", "Lat: " + lat);
                                    throw new NumberFormatException();
                                }
                                if (lon > 180.0 || lon < -180.0) {
                                    Logger.logSevere("Map Options Controller", "Lon: " + lon);
                                    throw new NumberFormatException();
                                }
                                GeoPoint point = new GeoPoint(markId, time, lat, lon);
                                // The position is recorded in DataStore under markId before the
                                // mark is shown, so later position lookups for that id can find
                                // it.
                                DataStore.getInstance().addPosition(markId,
                                        new Position(point.getLatitude(), point.getLongitude()), time, false);
                                // A generic mark still needs a name. This dialog closes, and
                                // showMarkNameDialog receives the point with attach set to false,
                                // so it will add a fixed mark there.
                                if (type == MarkType.GENERIC) {
                                    dialog.dismiss();
                                    showMarkNameDialog(context, point, markId, false);
                                    break;
                                }
                                sendNoteRequest(context, type, null, markId);
                                mapController.addMark(markId, point.getLatitude(), point.getLongitude(), label, type);
                                Answers.getInstance().logContentView(new ContentViewEvent().putContentId("Added Mark at custom position (Decimal Mins)"));
                                dialog.dismiss();
                                break;
                            } catch (NumberFormatException ex) {
                                // On bad input the entry dialog closes, suppression is lifted, and
                                // an invalid-coordinate error is queued with a 5000 ms value and
                                // then displayed at once. The user has to reopen the picker to try
                                // again.
                                dialog.dismiss();
                                ErrorDialogManager.getInstance().setSuppressed(false);
                                ErrorDialogManager.getInstance().showErrorResource(R.string.invalid_latlon, 5000L, true, true, false);
                                ErrorDialogManager.getInstance().displayError(context);
                                break;
                            }
                        }
                        // Degrees, minutes and seconds. Degrees and minutes must be whole numbers;
                        // only seconds may have a fraction. UnitConversion.dmsToDecimal does the
                        // conversion before the same range checks run.
                        case 2: {
                            String latDeg = latSecDegInput.getText().toString();
                            String latMin = latSecMinInput.getText().toString();
                            String latSec = latSecSecInput.getText().toString();
                            String lonDeg = lonSecDegInput.getText().toString();
                            String lonMin = lonSecMinInput.getText().toString();
                            String lonSec = lonSecSecInput.getText().toString();
                            try {
                                int latDegValue = Integer.parseInt(latDeg);
                                int latMinValue = Integer.parseInt(latMin);
                                double latSecValue = Double.parseDouble(latSec);
                                int lonDegValue = Integer.parseInt(lonDeg);
                                int lonMinValue = Integer.parseInt(lonMin);
                                double lonSecValue = Double.parseDouble(lonSec);
                                double lat = UnitConversion.dmsToDecimal(latDegValue, latMinValue, latSecValue);
                                double lon = UnitConversion.dmsToDecimal(lonDegValue, lonMinValue, lonSecValue);
                                if (lat > 90.0 || lat < -90.0) {
                                    Logger.logSevere("Map Options Controller", "Lat: " + lat);
                                    throw new NumberFormatException();
                                }
                                if (lon > 180.0 || lon < -180.0) {
                                    Logger.logSevere("Map Options Controller", "Lon: " + lon);
                                    throw new NumberFormatException();
                                }
                                GeoPoint point = new GeoPoint(markId, time, lat, lon);
                                DataStore.getInstance().addPosition(markId,
                                        new Position(point.getLatitude(), point.getLongitude()), time, false);
                                if (type == MarkType.GENERIC) {
                                    dialog.dismiss();
                                    showMarkNameDialog(context, point, markId, false);
                                    break;
                                }
                                mapController.addMark(markId, point.getLatitude(), point.getLongitude(), label, type);
                                sendNoteRequest(context, type, null, markId);
                                Answers.getInstance().logContentView(new ContentViewEvent().putContentId("Added Mark at custom position (Decimal Seconds)"));
                                dialog.dismiss();
                                break;
                            } catch (NumberFormatException ex) {
                                dialog.dismiss();
                                ex.printStackTrace();
                                ErrorDialogManager.getInstance().setSuppressed(false);
                                ErrorDialogManager.getInstance().showErrorResource(R.string.invalid_latlon, 5000L, true, true, false);
                                ErrorDialogManager.getInstance().displayError(context);
                                break;
                            }
                        }
                        // Decimal degrees, which is also the fallback for any other spinner
                        // position. For example, lat "-33.85" and lon "151.2" pass both checks,
                        // while lon "190" fails and shows the error.
                        default: {
                            String latText = latDecInput.getText().toString();
                            String lonText = lonDecInput.getText().toString();
                            try {
                                double lat = Double.parseDouble(latText);
                                double lon = Double.parseDouble(lonText);
                                if (lat > 90.0 || lat < -90.0) {
                                    Logger.logSevere("Map Options Controller", "Lat: " + lat);
                                    throw new NumberFormatException();
                                }
                                if (lon > 180.0 || lon < -180.0) {
                                    Logger.logSevere("Map Options Controller", "Lon: " + lon);
                                    throw new NumberFormatException();
                                }
                                GeoPoint point = new GeoPoint(markId, time, lat, lon);
                                DataStore.getInstance().addPosition(markId,
                                        new Position(point.getLatitude(), point.getLongitude()), time, false);
                                if (type == MarkType.GENERIC) {
                                    dialog.dismiss();
                                    showMarkNameDialog(context, point, markId, false);
                                    break;
                                }
                                mapController.addMark(markId, point.getLatitude(), point.getLongitude(), label, type);
                                sendNoteRequest(context, type, null, markId);
                                Answers.getInstance().logContentView(new ContentViewEvent().putContentId("Added Mark at custom position (Decimal)"));
                                dialog.dismiss();
                                break;
                            } catch (NumberFormatException ex) {
                                dialog.dismiss();
                                ErrorDialogManager.getInstance().setSuppressed(false);
                                ErrorDialogManager.getInstance().showErrorResource(R.string.invalid_latlon, 5000L, true, true, false);
                                ErrorDialogManager.getInstance().displayError(context);
                                break;
                            }
                        }
                    }
                    // Runs after whichever case completed, including the error and generic paths,
                    // so suppression is left off and the entry dialog is dismissed once more at
                    // this point.
                    ErrorDialogManager.getInstance().setSuppressed(false);
                    dialog.dismiss();
                }
            });

            // Cancel lifts suppression itself; the cancel listener covers back and outside
            // touches.
            dialog.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ErrorDialogManager.getInstance().setSuppressed(false);
                    dialog.dismiss();
                }
            });

            DisplayMetrics dps = context.getResources().getDisplayMetrics();
            int width = (int) (dps.widthPixels * 0.65);
            int height = (int) (dps.heightPixels * 0.65);
            if(dialog.getWindow() != null)
                dialog.getWindow().setLayout(width, height);

            ErrorDialogManager.getInstance().setSuppressed(true);
            dialog.show();
        } else {
            // Reached only for GENERIC with a real device id. The name dialog gets no point and
            // looks up the device's position itself once a name is submitted.
            showMarkNameDialog(context, null, deviceId, didSelectDeviceRadio);
        }
    }

    /**
     * Asks for a generic mark's name and then applies it. Inside this class, a non-null geoPoint
     * comes only from the coordinate dialog, which passes attach as false. The device path always
     * passes null, so a position is fetched at submit time.
     */
    private void showMarkNameDialog(final Context context, final GeoPoint geoPoint, final int deviceId, final boolean didSelectDeviceRadio) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.mark_name);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(ErrorDialogManager.getInstance().liftSuppressionOnCancel);

        final EditText nameInput = (EditText)dialog.findViewById(R.id.mark_name);
        final View.OnClickListener finish = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is read when the user submits, not when the dialog opens. An empty name
                // is accepted and passed on unchanged.
                final String name = nameInput.getText().toString();
                if (didSelectDeviceRadio) {
                    if (geoPoint != null) {
                        mapController.setMarkLabel(deviceId, name, MarkType.GENERIC);
                        sendNoteRequest(context, MarkType.GENERIC, name, deviceId);
                        Answers.getInstance().logContentView(new ContentViewEvent().putContentId("Added Mark to follow device"));
                    } else {
                        // Attach mode with no point: the label is set only if DataStore holds some
                        // position for the device. If it holds none, nothing happens and no
                        // message is shown.
                        new AsyncTask<Void, Void, Void>() {
                            GeoPoint latestPoint;
                            @Override
                            protected Void doInBackground(Void... voids) {
                                Thread.currentThread().setName(getClass().getName());
                                latestPoint = DataStore.getInstance().getLatestPosition(deviceId);
                                return null;
                            }
                            @Override
                            protected void onPostExecute(Void v) {
                                if (latestPoint != null) {
                                    sendNoteRequest(context, MarkType.GENERIC, name, deviceId);
                                    mapController.setMarkLabel(deviceId, name, MarkType.GENERIC);
                                    Answers.getInstance().logContentView(new ContentViewEvent().putContentId("Added Mark to follow device"));
                                }
                            }	}.execute();
                    }
                } else {
                    // A point from the coordinate dialog is used as is. Without a point, the
                    // device's latest position is fetched in the background before the fixed mark
                    // is added.
                    if (geoPoint != null) {
                        sendNoteRequest(context, MarkType.GENERIC, name, deviceId);
                        mapController.addMark(deviceId, geoPoint.getLatitude(), geoPoint.getLongitude(), name, MarkType.GENERIC);
                        Answers.getInstance().logContentView(new ContentViewEvent().putContentId("Added Mark at device position"));
                    } else {
                        new AsyncTask<Void, Void, Void>() {
                            GeoPoint latestPoint;
                            @Override
                            protected Void doInBackground(Void... voids) {
                                Thread.currentThread().setName(getClass().getName());
                                latestPoint = DataStore.getInstance().getLatestPosition(deviceId);
                                return null;
                            }
                            @Override
                            protected void onPostExecute(Void v) {
                                if (latestPoint != null) {
                                    sendNoteRequest(context, MarkType.GENERIC, name, deviceId);
                                    mapController.addMark(deviceId, latestPoint.getLatitude(), latestPoint.getLongitude(), name, MarkType.GENERIC);
                                    Answers.getInstance().logContentView(new ContentViewEvent().putContentId("Added Mark at device position"));
                                }
                            }	}.execute();
                    }
                }

                // These run at once, before any background lookup above has finished, so the
                // dialog is gone and suppression is lifted even if the lookup later finds no
                // position.
                ErrorDialogManager.getInstance().setSuppressed(false);
                dialog.dismiss();
            }
        };

        // Submit the name when enter or done is pressed
        nameInput.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // By Java precedence this reads (event != null && keyCode == ENTER) || actionId ==
                // IME_ACTION_DONE, so a null event still submits when the action is Done.
                if (null != event && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
                    finish.onClick(v);
                }
                // Returning false lets the default editor handling run after the submit.
                return false;
            }
        });
        dialog.findViewById(R.id.submit_button).setOnClickListener(finish);

        dialog.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ErrorDialogManager.getInstance().setSuppressed(false);
                dialog.dismiss();
            }
        });

        DisplayMetrics dps = context.getResources().getDisplayMetrics();
        int width = (int) (dps.widthPixels * 0.65);
        // The name dialog is shorter than the others, at 65% of the screen width and 35% of its
        // height; on a 1920×1080 display that is 1248 by 378 pixels.
        int height = (int) (dps.heightPixels * 0.35);
        if(dialog.getWindow() != null)
            dialog.getWindow().setLayout(width, height);

        ErrorDialogManager.getInstance().setSuppressed(true);
        dialog.show();
    }

    /**
     * Turns a placed mark into an Annotation and broadcasts it under the "note_requested" action
     * with the "annotation" extra. MarkType maps one-to-one onto the four placement annotation
     * types, and any other value falls to GENERIC_MARK_PLACED.
     */
    private void sendNoteRequest(Context context, MarkType type, String markName, int markId) {
        // The annotation time comes from DataStore's clock only, with no fallback to the system
        // clock here, unlike the coordinate dialog's submit.
        Date date = DataStore.getInstance().getDateTime();
        Intent noteIntent = new Intent("note_requested");
        Annotation note;
        AnnotationType aType;
        switch (type) {
            case COMMITTEE_BOAT:
                aType = AnnotationType.COMMITTEE_BOAT_PLACED;
                break;
            case PIN:
                aType = AnnotationType.START_PIN_PLACED;
                break;
            case TOP_MARK:
                aType = AnnotationType.TOP_MARK_PLACED;
                break;
            default:
                aType = AnnotationType.GENERIC_MARK_PLACED;
                break;
        }
        // Named types are sent without a name. Only the generic flow passes one, and it then uses
        // the constructor that carries the name.
        if (markName == null) {
            note = new Annotation(date.getTime(), aType, markId);
        } else {
            note = new Annotation(date.getTime(), markName, aType, markId);
        }
        noteIntent.putExtra("annotation", note);
        // LocalBroadcastManager delivers only to receivers in this process that are registered for
        // the "note_requested" action.
        LocalBroadcastManager.getInstance(context).sendBroadcast(noteIntent);

    }

    @Override
    public void initLayout(final Context context, final LinearLayout layout, final DrawerLayout drawerLayout, final LinearLayout container) {
        // Rebuilds the whole drawer from scratch on every call. Toggle taps and device choices
        // call this method again, so all state shown is reread from mapController and Settings
        // each time.
        container.removeAllViews();

        final LinearLayout deviceBar = (LinearLayout)layout.findViewById(R.id.source_options);
        final LinearLayout topButtons = (LinearLayout)layout.findViewById(R.id.auto_scale_options);

        final MapMark[] marks = mapController.getMarks();
        committeeBoatAdded = false;
        pinAdded = false;
        topMarkAdded = false;

        // Each mark sets the flag for its type from its visibility. If getMarks returns several
        // marks of one type, the last one in the array decides. GENERIC marks leave all three
        // flags alone.
        for (MapMark m : marks) {
            switch (m.getType()) {
                case COMMITTEE_BOAT:
                    committeeBoatAdded = m.isVisible();
                    break;
                case PIN:
                    pinAdded = m.isVisible();
                    break;
                case TOP_MARK:
                    topMarkAdded = m.isVisible();
                    break;
            }
        }

        // Each toggle shows red "Remove …" text when its mark is visible and green "Add …" text
        // otherwise, matching what its click handler will do.
        final AutoResizeTextView removeCommitteeButton = (AutoResizeTextView) layout.findViewById(R.id.remove_committee_button);

        if(committeeBoatAdded){
            removeCommitteeButton.setTextColor(context.getResources().getColor(R.color.stop_red));
            removeCommitteeButton.setText("Remove Committee Boat");
        }
        else{
            removeCommitteeButton.setTextColor(context.getResources().getColor(R.color.start_green));
            removeCommitteeButton.setText("Add Committee Boat");
        }

        final AutoResizeTextView removePinButton = (AutoResizeTextView) layout.findViewById(R.id.remove_pin_button);

        if(pinAdded){
            removePinButton.setTextColor(context.getResources().getColor(R.color.stop_red));
            removePinButton.setText("Remove Pin");
        }
        else{
            removePinButton.setTextColor(context.getResources().getColor(R.color.start_green));
            removePinButton.setText("Add Pin");
        }

        final AutoResizeTextView removeTopMarkButton = (AutoResizeTextView) layout.findViewById(R.id.remove_topMark_button);

        if(topMarkAdded){
            removeTopMarkButton.setTextColor(context.getResources().getColor(R.color.stop_red));
            removeTopMarkButton.setText("Remove Top Mark");
        }
        else{
            removeTopMarkButton.setTextColor(context.getResources().getColor(R.color.start_green));
            removeTopMarkButton.setText("Add Top Mark");
        }

        // Both helpers clear their target views before filling them, so repeated calls to
        // initLayout do not stack duplicate markers or settings views.
        populateDeviceScroller(context, layout, drawerLayout, container, deviceBar);
        bindTopButtons(context, topButtons);

        // Removing refreshes the drawer right away, which flips this toggle back to "Add". Adding
        // closes the drawer so the picker dialog is not hidden behind it.
        removeCommitteeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (committeeBoatAdded) {
                    mapController.removeMark(MarkType.COMMITTEE_BOAT);
                    initLayout(context, layout, drawerLayout, container);
                } else {
                    drawerLayout.closeDrawer(Gravity.START);
                    // The general picker opens, so the user can still choose any mark type there,
                    // not only the one on this toggle.
                    showAddMarkDialog(context);
                }
            }
        });
        removePinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(pinAdded){
                    mapController.removeMark(MarkType.PIN);
                    initLayout(context, layout, drawerLayout, container);
                }
                else{
                    drawerLayout.closeDrawer(Gravity.START);
                    showAddMarkDialog(context);
                }
            }
        });
        removeTopMarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(topMarkAdded){
                    mapController.removeMark(MarkType.TOP_MARK);
                    initLayout(context, layout, drawerLayout, container);
                }
                else{
                    drawerLayout.closeDrawer(Gravity.START);
                    showAddMarkDialog(context);
                }
            }
        });

        // A view can have only one parent, and addView throws IllegalStateException if it already
        // has one. The layout is detached first so this method can run again on the same layout.
        if (null != layout.getParent()) {
            ((ViewGroup)layout.getParent()).removeView(layout);
        }
        container.addView(layout);

    }

    private void bindTopButtons(Context context, LinearLayout topButtons) {
        // The MapSettings view is rebuilt on each call and replaces whatever the auto-scale area
        // held before.
        topButtons.removeAllViews();
        topButtons.addView(MapSettings.getInstance().createView(context));
    }

    private void populateDeviceScroller(final Context context, final LinearLayout layout,
                                        final DrawerLayout drawerLayout, final LinearLayout container, final LinearLayout deviceLayout) {
        // Fills the strip with one NumberMarkerView per sorted device and keeps the two edge
        // arrows in step with the scroll position. The selected marker is the device whose id
        // matches the map settings' saved id.
        deviceLayout.removeAllViews();

        final HorizontalScrollView sv = (HorizontalScrollView)layout.findViewById(R.id.device_scroller);
        final ImageView moreRight = (ImageView)layout.findViewById(R.id.more_right);
        final ImageView moreLeft = (ImageView)layout.findViewById(R.id.more_left);

        // View.setOnScrollChangeListener exists only from API 23 on. On older devices only the
        // layout listener below updates the right arrow, and the left arrow is never changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            sv.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    // The arrows follow the last child's right edge. With content ending at 1200
                    // and a view 800 wide, the maximum scrollX is 400: at 0 the left arrow hides,
                    // and at 400 the right arrow hides.
                    int right = sv.getChildAt(sv.getChildCount() - 1).getRight();
                    if (scrollX != 0) {
                        moreLeft.setVisibility(View.VISIBLE);
                    } else {
                        moreLeft.setVisibility(View.INVISIBLE);
                    }
                    if (scrollX != (right - sv.getWidth())) {
                        moreRight.setVisibility(View.VISIBLE);
                    } else {
                        moreRight.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }

        sv.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                // After each layout the right arrow shows only when the content is wider than the
                // view, for example 1200 > 800. This check runs on all API levels.
                int right = sv.getChildAt(sv.getChildCount() - 1).getRight();
                if (sv.getWidth() < right) {
                    moreRight.setVisibility(View.VISIBLE);
                } else {
                    moreRight.setVisibility(View.INVISIBLE);
                }
            }
        });

        // One LayoutParams object is shared by all markers: width 0 with weight 1, so they split
        // the spare width equally.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.weight = 1;

        final ArrayList<Device> list = DeviceSettings.getInstance().getSortedDevices();

        // Only the marker whose device id equals this saved id starts selected. If no device
        // matches, no marker is selected.
        int selectedID = Settings.getInstance().getMapSettings().getSelectedDeviceId();

        for (int i = 0; i < list.size(); i++) {

            boolean isSelected = false;
            if (list.get(i).getId() == selectedID) {
                isSelected = true;
            }

            final NumberMarkerView marker =
                    new NumberMarkerView(context, list.get(i).getName(), isSelected, i);
            marker.setLayoutParams(params);
            // A minimum width of 350 pixels per marker can make the row wider than the view, which
            // is when the arrows come into play.
            marker.setMinimumWidth(350);
            marker.setDisplayText("YachtBot AA-AA-AAAAA");
            // deviceLayout was cleared at the start and holds only the markers added here, so
            // casting every child to NumberMarkerView in the reset loop matches its contents.
            marker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reset all other markers (ensure only one is active)
                    if (!marker.isSelected()) {
                        for (int i = 0; i < deviceLayout.getChildCount(); i++) {
                            ((NumberMarkerView)deviceLayout.getChildAt(i)).setSelected(false);
                        }
                    }
                    marker.setSelected(true);

                    // Update the user's preferences
                    Settings.getInstance().getMapSettings().setSelectedDeviceId(list.get(marker.getNumber()).getId());
                    // getNumber is used as an index into list, the same list whose index i was
                    // passed when the marker was built. After the id is saved, the drawer is
                    // rebuilt so the selection is redrawn from settings.
                    initLayout(context, layout, drawerLayout, container);
                }
            });

            deviceLayout.addView(marker);
        }
    }

}
