/*
 * Builds and runs the left settings drawer: a settings_requested broadcast, a
 * redraw_constants_list broadcast or an openDrawer call leads to redrawDrawer, which inflates the
 * graph or the WCT settings layout for the kind read from the DataSource and fills each section
 * with rows of NumberMarkerView choices or SeekBar sliders. Most marker taps write straight into
 * the Settings, DeviceSettings or NumericalSettings singletons and then call redrawDrawer again,
 * so the panel is rebuilt from stored values after each change rather than patched in place. The
 * selected item for each kind is kept in numericalSelection and graphSelection, and the graph
 * sections read itemKeys at that index, so populateItemOptions has to run before them. Opening the
 * drawer pauses ErrorDialogManager, and closing it unpauses it and starts a SaveSettingsTask. The
 * constructor registers two local broadcast receivers that onDestroy has to release.
 */
package com.mivetec.windbotdisplay.Views.notes;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.mivetec.windbotdisplay.Activities.GlobalSettingsActivity;
import com.mivetec.windbotdisplay.Activities.MainActivity;
import com.mivetec.windbotdisplay.Helper.DataSource;
import com.mivetec.windbotdisplay.Helper.Device;
import com.mivetec.windbotdisplay.Helper.ErrorDialogManager;
import com.mivetec.windbotdisplay.Helper.GraphConstant;
import com.mivetec.windbotdisplay.Helper.Logger;
import com.mivetec.windbotdisplay.Helper.SaveSettingsTask;
import com.mivetec.windbotdisplay.R;
import com.mivetec.windbotdisplay.Views.AutoResizeTextView;
import com.mivetec.windbotdisplay.Views.NumberMarkerView;
import com.mivetec.windbotdisplay.enums.ConnectionType;
import com.mivetec.windbotdisplay.enums.ConstantType;
import com.mivetec.windbotdisplay.enums.SettingKind;
import com.mivetec.windbotdisplay.settings.DeviceSettings;
import com.mivetec.windbotdisplay.settings.NumericalSettings;
import com.mivetec.windbotdisplay.settings.Settings;
import com.mivetec.windbotdisplay.settings.drawer.DrawerAttachable;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives the start drawer of one DrawerLayout for NoteControl. Its fields are read and written
 * from view listeners and from LocalBroadcastManager receivers, which Android delivers on the main
 * thread.
 */
public class SettingsDrawer implements NoteControl {

    private Context context;
    private DrawerLayout drawer;
    /**
     * Container that receives the drawer contents; redrawDrawer clears and refills it, and
     * openDrawer hands it to a DrawerAttachable so the fragment can fill it itself.
     */
    private LinearLayout leftDrawer;
    /**
     * Item keys for the current kind, taken from Settings.getGraphOptions by populateItemOptions.
     * It stays null until the first graph redraw. Listeners built earlier read this field when
     * they run, not when they were created, so they see the newest array.
     */
    private String[] itemKeys;
    /**
     * Source of the settings kind; redrawDrawer asks it on every rebuild instead of relying on
     * settingsType.
     */
    private DataSource settingsStore;
    private MainActivity mainActivity;
    /**
     * Index into itemKeys of the item whose settings are shown, one per kind. Both start at the
     * first item, and only taps in populateItemOptions change them, so they survive every redraw.
     */
    private int numericalSelection = 0;
    private int graphSelection = 0;
    /**
     * Kind of panel being built or edited. Listeners switch on this field at click time, and
     * redrawDrawer overwrites it from the DataSource.
     */
    private SettingKind settingsType = SettingKind.NIL;

    /**
     * Ties error reporting and persistence to the drawer: the open callback pauses
     * ErrorDialogManager, and the close callback unpauses it and starts a save. This happens for
     * any close the DrawerLayout reports, including the programmatic closes made elsewhere in this
     * class.
     */
    DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {
        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {

        }

        @Override
        public void onDrawerOpened(View drawerView) {
            // This uses the paused flag, while the dialogs below use the separate suppressed flag,
            // so the drawer and a dialog can each hold and release their own flag.
            ErrorDialogManager.getInstance().setPaused(true);
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            ErrorDialogManager.getInstance().setPaused(false);
            // A new SaveSettingsTask is started on each close, so saving is triggered once per
            // close and not by each tap inside the drawer.
            new SaveSettingsTask(context).execute();
        }

        @Override
        public void onDrawerStateChanged(int newState) {

        }
    };

    /**
     * Rebuilds the panel when redraw_constants_list is broadcast. redrawDrawer catches most
     * failures itself; this catch logs anything that still escapes, so it does not propagate out
     * of onReceive.
     */
    private BroadcastReceiver constantsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try{
                redrawDrawer();
            } catch (Exception e){
                Logger.logSevere("Setting Controller", "Failed to redraw constant list", e);
            }
        }
    };

    /**
     * Handles settings_requested by reading the requested SettingKind from the requesting_type
     * extra, rebuilding the drawer and opening it. redrawDrawer reloads settingsType from the
     * DataSource first thing, so the layout that appears follows the DataSource, not the extra.
     */
    private BroadcastReceiver settingsRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                settingsType = (SettingKind) intent.getSerializableExtra("requesting_type");
                redrawDrawer();
                // Animates only when Settings does not report an e-ink display; every direct open
                // and close call in this class uses the same rule.
                drawer.openDrawer(Gravity.START, !Settings.getInstance().isEinkDisplay());
            } catch (Exception e) {
                Logger.logSevere("Setting Controller", "Failed to load drawer settings", e);
                // Falls back to NIL after a failure; the next redrawDrawer still replaces it with
                // the DataSource's kind.
                settingsType = SettingKind.NIL;
            }
        }
    };

    /**
     * Expects drawerLayout to contain a LinearLayout with id left_drawer whose layout params are
     * DrawerLayout.LayoutParams; both casts throw otherwise.
     */
    public SettingsDrawer(Context context, DataSource settingsStore, DrawerLayout drawerLayout, MainActivity mainActivity) {
        this.context = context;
        this.drawer = drawerLayout;
        this.settingsStore = settingsStore;
        this.mainActivity = mainActivity;
        // With LOCK_MODE_LOCKED_CLOSED, swipe gestures cannot open the drawer, but the
        // programmatic openDrawer calls in this class still work.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerLayout.addDrawerListener(drawerListener);
        this.leftDrawer = (LinearLayout)drawerLayout.findViewById(R.id.left_drawer);
        this.leftDrawer.setBackgroundColor(Color.WHITE);

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        DrawerLayout.LayoutParams layoutParams = (DrawerLayout.LayoutParams)this.leftDrawer.getLayoutParams();
        // The drawer is three quarters of the screen width, truncated to whole pixels; for
        // example, a 1080 px screen gives 810 px.
        layoutParams.width = (int) (metrics.widthPixels * 0.75);
        this.leftDrawer.setLayoutParams(layoutParams);

        // Both receivers go through LocalBroadcastManager, so only broadcasts sent through the
        // app's local manager reach them. They stay registered, and keep this object reachable,
        // until onDestroy runs.
        LocalBroadcastManager.getInstance(context).registerReceiver(constantsReceiver, new IntentFilter("redraw_constants_list"));
        LocalBroadcastManager.getInstance(context).registerReceiver(settingsRequestReceiver, new IntentFilter("settings_requested"));
    }

    @Override
    public void closeDrawer() {
        // The open check makes repeat calls harmless; showTimeToLineDialog relies on this before
        // showing its dialog.
        if(drawer.isDrawerOpen(Gravity.START))
            drawer.closeDrawer(Gravity.START, !Settings.getInstance().isEinkDisplay());
    }

    /**
     * Releases both receivers; the activity calls it when it is destroyed.
     */
    public void onDestroy() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(constantsReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(settingsRequestReceiver);
    }

    @Override
    public void openDrawer(){
        // Does nothing while already open. Otherwise, a DrawerAttachable current fragment fills
        // and opens the drawer itself; without one, the drawer is rebuilt from the DataSource kind
        // and opened here.
        if(!drawer.isDrawerOpen(Gravity.START)) {
            DrawerAttachable attachable = mainActivity.getCurrentFragment();
            if (attachable != null) {
                attachable.openDrawer(drawer, leftDrawer);
            } else {
                redrawDrawer();
                drawer.openDrawer(Gravity.START, !Settings.getInstance().isEinkDisplay());
            }
            // Wired on the whole DrawerLayout after either path has supplied contents, so the
            // buttons are found wherever the contents came from.
            wireTopButtons(context, drawer);
        }
    }

    @Override
    public boolean isDrawerOpen(){
        return drawer.isDrawerOpen(Gravity.START);
    }

    /**
     * Attaches new listeners to the four top buttons found under view, replacing any earlier ones.
     * It runs on each redraw and each open because the button views are recreated. The left button
     * casts context to Activity and finishes it, the second left button starts
     * GlobalSettingsActivity, the right button closes the drawer, and the middle button's listener
     * does nothing.
     */
    public void wireTopButtons(final Context context, View view){
        // View.setOnClickListener makes the view clickable even with a null listener, so taps on
        // empty parts of the container are consumed here instead of passing to views underneath.
        view.setOnClickListener(null);

        try {
            view.findViewById(R.id.top_button_left).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((Activity) context).finish();
                }
            });
            view.findViewById(R.id.top_button_left_2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.startActivity(new Intent(context, GlobalSettingsActivity.class));
                }
            });
            view.findViewById(R.id.top_button_right).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    drawer.closeDrawer(Gravity.START, !Settings.getInstance().isEinkDisplay());
                }
            });
            view.findViewById(R.id.top_button_middle).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

        } catch(NullPointerException e1){
            // A missing id makes findViewById return null. The NullPointerException stops the
            // wiring at that button: listeners already set stay, and the ones after it are not
            // set.
            Log.e("Setting Controller", "Failed to find button views in settings menu", e1);
        }
    }

    /**
     * Rebuilds the whole drawer from stored settings. It reloads the kind, discards the current
     * contents, inflates the matching layout and lets one populate method fill each section. Kinds
     * other than GRAPH and WCT end up with an empty LinearLayout, so the drawer shows blank.
     */
    private void redrawDrawer(){
        // The DataSource decides the kind on every redraw, so a kind set by the settings_requested
        // receiver is replaced here.
        settingsType = settingsStore.getDataSource();
        LayoutInflater inflater;
        try{
            inflater = LayoutInflater.from(context);
        } catch (AssertionError e){
            Logger.logSevere("Setting Controller", "Failed to get layout inflater", e);
            return;
        }
        try {
            // Old views are removed before the new ones are built, so a failure below leaves the
            // drawer empty rather than showing stale choices.
            leftDrawer.removeAllViews();
            // Placeholder used only by the default case; the GRAPH and WCT branches replace it
            // with a view found in the inflated layout.
            LinearLayout drawerContents = new LinearLayout(context);

            LinearLayout listOptions;
            LinearLayout deviceOptions;
            LinearLayout timeOptions;
            LinearLayout unitOptions;
            LinearLayout magneticOptions;
            LinearLayout speedUnitOptions;
            LinearLayout magneticVariationOptions;
            LinearLayout movingAverageOptions;
            LinearLayout constantOptions;
            LinearLayout scaleOptions;
            LinearLayout minDistanceOptions;
            LinearLayout minTimeOptions;

            switch (settingsType){
                case GRAPH:
                    // Inflated without a parent, so only the graph_drawer view found inside it is
                    // later moved into leftDrawer.
                    View graphLayout = inflater.inflate(R.layout.graph_settings_view, null);
                    drawerContents = (LinearLayout) graphLayout.findViewById(R.id.graph_drawer);
                    timeOptions = (LinearLayout) graphLayout.findViewById(R.id.type_options);
                    listOptions = (LinearLayout) graphLayout.findViewById(R.id.box_options);
                    deviceOptions = (LinearLayout) graphLayout.findViewById(R.id.device_options);
                    unitOptions = (LinearLayout) graphLayout.findViewById(R.id.unit_options);
                    movingAverageOptions = (LinearLayout) graphLayout.findViewById(R.id.movingAverage_options);
                    constantOptions = (LinearLayout) graphLayout.findViewById(R.id.constants_options);
                    scaleOptions = (LinearLayout) graphLayout.findViewById(R.id.scale_options);

                    // populateItemOptions must come first because it refreshes itemKeys, and every
                    // later graph section indexes itemKeys with graphSelection.
                    populateItemOptions(listOptions, context);
                    // The device row looks up its scroller and arrow images through
                    // drawerContents, so those ids must sit inside graph_drawer.
                    populateDeviceOptions(deviceOptions, context, drawerContents);
                    populateTimeOptions(timeOptions, context, drawerContents);
                    // Unit options get the inflated root instead, because the units_name label is
                    // looked up there.
                    populateUnitOptions(unitOptions, context, graphLayout);
                    populateAverageSlider(movingAverageOptions, context);
                    populateConstantOptions(constantOptions, context);
                    populateScaleOptions(scaleOptions, context);

                    // The buttons are wired on the new layout because the previous button views
                    // were discarded with the old contents.
                    wireTopButtons(context, graphLayout);

                    break;
                // The WCT panel reads and writes WctSettings and GraphSettings directly and does
                // not refresh itemKeys. Its device row writes under itemKeys[0] left by the last
                // graph draw, or under a null key if no graph draw has happened.
                case WCT:
                    View wctLayout = inflater.inflate(R.layout.wct_settings_view, null);
                    drawerContents = (LinearLayout) wctLayout.findViewById(R.id.wct_drawer);
                    deviceOptions = (LinearLayout) wctLayout.findViewById(R.id.device_options);
                    magneticOptions = (LinearLayout) wctLayout.findViewById(R.id.plot_sailing_wind_options);
                    speedUnitOptions = (LinearLayout) wctLayout.findViewById(R.id.speed_options);
                    minDistanceOptions = (LinearLayout) wctLayout.findViewById(R.id.minDist_options);
                    minTimeOptions = (LinearLayout) wctLayout.findViewById(R.id.minTime_options);
                    magneticVariationOptions = (LinearLayout) wctLayout.findViewById(R.id.continuous_display_options);

                    populateDeviceOptions(deviceOptions, context, drawerContents);
                    populateMagneticOptions(magneticOptions, context);
                    populateSpeedUnitOptions(speedUnitOptions, context);
                    populateMinDistSlider(minDistanceOptions, context);
                    populateMinTimeSlider(minTimeOptions, context);
                    populateMagneticVariationOptions(magneticVariationOptions, context);
                    wireTopButtons(context, wctLayout);


                default:
                    break;
            }

            // A view taken from an inflated layout still has the inflated root as its parent, and
            // addView would throw IllegalStateException, so it is detached first.
            if (drawerContents.getParent() != null) {
                ((ViewGroup) drawerContents.getParent()).removeView(drawerContents);
            }
            leftDrawer.addView(drawerContents);
            // Same clickable effect as in wireTopButtons: taps on empty parts of the contents stop
            // here.
            drawerContents.setOnClickListener(null);
        } catch (Exception e) {
            // drawerContents is added only after every populate call returns, so a failure in any
            // section leaves leftDrawer empty.
            Logger.logSevere("Setting Controller", "Failed whilst loading drawer settings", e);
        }
    }

    /**
     * Builds one marker per item key of the current kind and marks the one at the stored
     * selection. Tapping a marker stores its position as the selection and redraws, so every other
     * section then shows that item's settings.
     */
    private void populateItemOptions(final LinearLayout container, Context context){
        // Zero width with weight 1 splits a horizontal row equally; for example, four markers each
        // take a quarter of the width. One params object is shared by every marker in the row.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.weight = 1;
        int index = 0;
        // Kinds other than NUMERICAL and GRAPH always use item 0; the other populate methods
        // repeat this switch.
        switch(settingsType){
            case NUMERICAL:
                index = numericalSelection;
                break;
            case GRAPH:
                index = graphSelection;
                break;
            default:
                break;
        }
        itemKeys = Settings.getInstance().getGraphOptions(settingsType);
        for(int i = 0; i < itemKeys.length; i++){
            // The marker's number is its position i, which the click listener stores back as the
            // selection.
            final boolean choosen = i == index;
            final NumberMarkerView marker = new NumberMarkerView(context, Settings.getInstance().getLabel(settingsType, itemKeys[i]), choosen, i);
            marker.setLayoutParams(params);
            marker.setDisplayText("Bottom Right");
            marker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears every marker in the container and then selects the tapped one, giving
                    // single-choice behaviour. The cast requires the container to hold only
                    // NumberMarkerView children. The other single-choice rows below use the same
                    // pattern.
                    if(!marker.isSelected()){
                        for(int i = 0; i < container.getChildCount(); i++){
                            ((NumberMarkerView)container.getChildAt(i)).setSelected(false);
                        }
                    }
                    marker.setSelected(true);

                    // The kind is read when the tap happens, and the new number goes into that
                    // kind's selection field before the rebuild.
                    switch(settingsType){
                        case NUMERICAL:
                            numericalSelection = marker.getNumber();
                            break;
                        case GRAPH:
                            graphSelection = marker.getNumber();
                            break;
                        default:
                            break;
                    }
                    redrawDrawer();
                }
            });

            container.addView(marker);
        }
    }

    /**
     * Builds one marker per device in DeviceSettings' sorted order and highlights the device whose
     * id matches the stored one. For WCT that is WctSettings.getState(); for other kinds it is the
     * value stored under the selected item key. Arrow images on either side of the scroller show
     * whether the row extends past its edges.
     */
    private void populateDeviceOptions(final LinearLayout container, Context context, LinearLayout root){
        final HorizontalScrollView scroller = (HorizontalScrollView) root.findViewById(R.id.device_scroller);
        final ImageView moreRight = (ImageView) root.findViewById(R.id.more_right);
        final ImageView moreLeft = (ImageView) root.findViewById(R.id.more_left);

        // View.setOnScrollChangeListener exists only from API 23. Below that, only the layout
        // listener updates the right arrow, and the left arrow keeps its layout default.
        if(Build.VERSION.SDK_INT >= 23){
            scroller.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    // The right edge of the scroller's last child is the content width, and the
                    // row is at its end when scrollX equals that width minus the visible width.
                    // For example, 900 px of content in a 600 px scroller ends at scrollX 300,
                    // which hides the right arrow.
                    int maxRight = scroller.getChildAt(scroller.getChildCount() - 1).getRight();

                    if(scrollX != 0){
                        moreLeft.setVisibility(View.VISIBLE);
                    } else {
                        moreLeft.setVisibility(View.INVISIBLE);
                    }

                    if(scrollX != maxRight - scroller.getWidth()){
                        moreRight.setVisibility(View.VISIBLE);
                    } else {
                        moreRight.setVisibility(View.INVISIBLE);
                    }



                }
            });
        }
        // After every layout, the right arrow is shown only when the content is wider than the
        // scroller: 900 px of content in 600 px shows it, 500 px hides it.
        scroller.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                int maxScroll = scroller.getChildAt(scroller.getChildCount() - 1).getRight();
                if(scroller.getWidth() < maxScroll){
                    moreRight.setVisibility(View.VISIBLE);
                } else {
                    moreRight.setVisibility(View.INVISIBLE);
                }
            }
        });

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.weight = 1;
        int index = 0;
        switch(settingsType){
            case NUMERICAL:
                index = numericalSelection;
                break;
            case GRAPH:
                index = graphSelection;
                break;
            default:
                break;
        }
        final ArrayList<Device> list = DeviceSettings.getInstance().getSortedDevices();
        int selected;
        // WCT keeps one device as the WctSettings state; other kinds store a device id per item
        // key, which requires itemKeys to be filled already.
        if(settingsType == SettingKind.WCT){
            selected = Settings.getInstance().getWctSettings().getState();
        } else {
            selected = Settings.getInstance().getValue(settingsType, itemKeys[index]);
        }

        for(int i = 0; i < list.size(); i++){
            // Captured when the row is built, so a tap writes to the item that was selected at
            // draw time.
            final int capturedSelection = index;
            // Matching is by device id, not list position, so the highlight follows the device
            // wherever sorting puts it; if no id matches, no marker is highlighted.
            final boolean choosen = list.get(i).getId() == selected;
            final NumberMarkerView marker = new NumberMarkerView(context, list.get(i).getName(), choosen, i);
            marker.setLayoutParams(params);
            marker.setDisplayText("YachtBot AA-AA-AAAAA");
            marker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!marker.isSelected()){
                        for(int i = 0; i < container.getChildCount(); i++){
                            ((NumberMarkerView)container.getChildAt(i)).setSelected(false);
                        }
                    }
                    marker.setSelected(true);

                    // With no item keys yet, the id is written with a null key; otherwise it is
                    // written under the captured key. marker.getNumber() indexes the same captured
                    // list the row was built from.
                    if(itemKeys == null) {
                        Settings.getInstance().setValue(settingsType, null, list.get(marker.getNumber()).getId());
                    } else {
                        Settings.getInstance().setValue(settingsType, itemKeys[capturedSelection], list.get(marker.getNumber()).getId());

                    }
                    // For graphs, the edited item's key is also recorded as GraphSettings'
                    // selected key.
                    if(settingsType == SettingKind.GRAPH){
                        Settings.getInstance().getGraphSettings().setSelectedKey(itemKeys[capturedSelection]);
                    }

                    redrawDrawer();
                }
            });
            // Each device marker is at least 320 px wide, whatever its weight share.
            marker.setMinimumWidth(320);
            container.addView(marker);
        }
    }

    /**
     * Builds one marker per field name of the current kind and marks the field index stored for
     * the selected item. A tap sets the field by index. When setFieldByIndex returns false, the
     * drawer closes and the device picker dialog opens; the drawer is redrawn in either case.
     */
    private void populateTimeOptions(final LinearLayout container, final Context context, LinearLayout root){
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.weight = 1;
        int index = 0;
        switch(settingsType){
            case NUMERICAL:
                index = numericalSelection;
                break;
            case GRAPH:
                index = graphSelection;
                break;
            default:
                break;
        }
        String[] types = Settings.getInstance().getFieldNames(settingsType);
        int selected = Settings.getInstance().getFieldIndex(settingsType, itemKeys[index]);

        for(int i = 0; i < types.length; i++){
            final int capturedSelection = index;
            final boolean choosen = i == selected;
            final NumberMarkerView marker = new NumberMarkerView(context, types[i], choosen, i);
            marker.setLayoutParams(params);
            if (settingsType == SettingKind.NUMERICAL) {
                marker.setDisplayText("TIME");
            } else {
                marker.setDisplayText("TIME ");
            }
            marker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!marker.isSelected()){
                        for(int i = 0; i < container.getChildCount(); i++){
                            ((NumberMarkerView)container.getChildAt(i)).setSelected(false);
                        }
                    }
                    marker.setSelected(true);

                    // Only a false result from setFieldByIndex leads to the picker; the marker has
                    // already been selected by then.
                    if(!Settings.getInstance().setFieldByIndex(marker.getNumber(), settingsType, itemKeys[capturedSelection])){
                        showTimeToLineDialog(SettingsDrawer.this.context);
                    }
                    if(settingsType == SettingKind.GRAPH){
                        Settings.getInstance().getGraphSettings().setSelectedKey(itemKeys[capturedSelection]);
                    }

                    redrawDrawer();
                }
            });
            // Numerical time markers get a 200 px minimum width; graph markers rely on the weight
            // share alone.
            if (settingsType == SettingKind.NUMERICAL) {
                marker.setMinimumWidth(200);
            }
            container.addView(marker);
        }
    }

    /**
     * Shows the device picker used when a field needs a source device. Error dialogs are
     * suppressed while it is open and re-enabled by the set button or the back key.
     */
    private void showTimeToLineDialog(final Context context){
        // Closing first runs the drawer's close handling, unpausing and starting a save, before
        // the dialog appears.
        closeDrawer();

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.setup_time_to_line);
        // Outside touches are ignored, so the dialog can close only through the set button or the
        // back key.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(ErrorDialogManager.getInstance().liftSuppressionOnCancel);
        final Spinner deviceSpinner = (Spinner) dialog.findViewById(R.id.devices);
        final LinearLayout dampingOption = (LinearLayout) dialog.findViewById(R.id.damping_option);
        // setupView is called before createView, and the created view replaces whatever
        // damping_option held.
        Settings.getInstance().getNumericalSettings().setupView(context, 1);
        dampingOption.removeAllViews();
        dampingOption.addView(Settings.getInstance().getNumericalSettings().createView(context));

        final List<Device> devices = DeviceSettings.getInstance().getSortedDevices();
        List<String> names = new ArrayList<>(devices.size());
        int selection = 0; //default to top of list (displays first device)
        for(Device d : devices){
            names.add(d.getName());
        }
        // Preselects the first Bluetooth device in sorted order; if there is none, the first
        // device stays selected.
        for(int i = 0; i < devices.size(); i++){
            if(devices.get(i).getDeviceConnection() == ConnectionType.BLUETOOTH){
                selection = i;
                break;
            }
        }

        // names is built in the same order as devices, so a spinner position indexes devices
        // directly.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, names);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        deviceSpinner.setAdapter(dataAdapter);
        deviceSpinner.setSelection(selection);
        // The mode is set for the preselected device even if the user never presses set. With an
        // empty device list there is no device to set.
        if (!devices.isEmpty())
            NumericalSettings.getInstance().setMode(devices.get(deviceSpinner.getSelectedItemPosition()).getId());

        dialog.findViewById(R.id.set_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!devices.isEmpty())
                    NumericalSettings.getInstance().setMode(devices.get(deviceSpinner.getSelectedItemPosition()).getId());
                ErrorDialogManager.getInstance().setSuppressed(false);
                dialog.dismiss();
            }
        });

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The dialog is 85% of screen width and 65% of height, truncated; for example, 1080x1920
        // px gives 918x1248.
        int width = (int)(metrics.widthPixels * 0.85);
        int height = (int)(metrics.heightPixels * 0.65);

        // Dialog.getWindow may return null, in which case the size is left to the layout.
        if(dialog.getWindow() != null){
            dialog.getWindow().setLayout(width, height);
        }
        // Suppression is lifted by the set button or, through the cancel listener, the back key.
        ErrorDialogManager.getInstance().setSuppressed(true);
        dialog.show();
    }

    /**
     * Shows the selected item's unit label and one marker per unit option, marking the stored unit
     * index. A tap sets the unit by index, records the graph key for graphs, and redraws.
     */
    private void populateUnitOptions(final LinearLayout container, final Context context, final View grandparent){
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.weight = 1;
        int index = 0;
        AutoResizeTextView tv = null;
        switch(settingsType){
            case NUMERICAL:
                index = numericalSelection;
                tv = (AutoResizeTextView) grandparent.findViewById(R.id.units_name);
                break;
            case GRAPH:
                index = graphSelection;
                tv = (AutoResizeTextView) grandparent.findViewById(R.id.units_name);
                break;
            default:
                break;
        }
        // tv stays null for kinds other than NUMERICAL and GRAPH, so the label is left unchanged
        // while the options are still built.
        if(tv != null)
            tv.setText(Settings.getInstance().getUnitLabel(settingsType, itemKeys[index]));
        String[] units = Settings.getInstance().getUnitOptions(settingsType, itemKeys[index]);
        int selected = Settings.getInstance().getUnitIndex(settingsType, itemKeys[index]);

        for(int i = 0; i < units.length; i++){
            final int capturedSelection = index;
            final boolean choosen = i == selected;
            final NumberMarkerView marker = new NumberMarkerView(context, units[i], choosen, i);
            marker.setLayoutParams(params);
            marker.setDisplayText("Magnetic");
            marker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(!marker.isSelected()){
                        for(int i = 0; i < container.getChildCount(); i++){
                            ((NumberMarkerView)container.getChildAt(i)).setSelected(false);
                        }
                    }
                    marker.setSelected(true);

                    Settings.getInstance().setUnitByIndex(marker.getNumber(), settingsType, itemKeys[capturedSelection]);
                    if(settingsType == SettingKind.GRAPH){
                        Settings.getInstance().getGraphSettings().setSelectedKey(itemKeys[capturedSelection]);
                    }

                    redrawDrawer();
                }
            });
            container.addView(marker);
        }
    }

    /**
     * WCT on/off row: marks getEnabledIndex and writes the tapped position back with
     * setEnabledIndex before redrawing.
     */
    private void populateMagneticVariationOptions(final LinearLayout container, final Context context){

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.weight = 1;
        int selected = Settings.getInstance().getWctSettings().getEnabledIndex();
        String[] types = Settings.getInstance().getWctSettings().getOnOffOptions();

        for(int i = 0; i < types.length; i++) {
            final boolean choosen = i == selected;
            final NumberMarkerView marker = new NumberMarkerView(context, types[i], choosen, i);
            marker.setLayoutParams(params);
            marker.setDisplayText("Magnetic");

            marker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (!marker.isSelected()) {
                        for (int i = 0; i < container.getChildCount(); i++) {
                            ((NumberMarkerView) container.getChildAt(i)).setSelected(false);
                        }
                    }
                    marker.setSelected(true);

                    Settings.getInstance().getWctSettings().setEnabledIndex(marker.getNumber());

                    redrawDrawer();
                }
            });
            container.addView(marker);
        }
    }


    /**
     * Reads and writes GraphSettings' plot wind index from the yes/no options, even though the row
     * is drawn in the WCT panel.
     */
    private void populateMagneticOptions(final LinearLayout container, final Context context){

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.weight = 1;
        int selected = Settings.getInstance().getGraphSettings().getPlotWindIndex();
        String[] types = Settings.getInstance().getGraphSettings().getYesNoOptions();

        for(int i = 0; i < types.length; i++) {
            final boolean choosen = i == selected;
            final NumberMarkerView marker = new NumberMarkerView(context, types[i], choosen, i);
            marker.setLayoutParams(params);
            marker.setDisplayText("Magnetic");

            marker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (!marker.isSelected()) {
                        for (int i = 0; i < container.getChildCount(); i++) {
                            ((NumberMarkerView) container.getChildAt(i)).setSelected(false);
                        }
                    }
                    marker.setSelected(true);

                    Settings.getInstance().getGraphSettings().setPlotWindIndex(marker.getNumber());

                    redrawDrawer();
                }
            });
            container.addView(marker);
        }
    }

    /**
     * WCT speed unit row: marks WctSettings' unit index and writes the tapped position back with
     * setUnitIndex before redrawing.
     */
    private void populateSpeedUnitOptions(final LinearLayout container, final Context context){

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.weight = 1;
        int selected = Settings.getInstance().getWctSettings().getUnitIndex();
        String[] types = Settings.getInstance().getWctSettings().getUnitOptions();

        for(int i = 0; i < types.length; i++) {
            final boolean choosen = i == selected;
            final NumberMarkerView marker = new NumberMarkerView(context, types[i], choosen, i);
            marker.setLayoutParams(params);
            marker.setDisplayText("mi/h");

            marker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (!marker.isSelected()) {
                        for (int i = 0; i < container.getChildCount(); i++) {
                            ((NumberMarkerView) container.getChildAt(i)).setSelected(false);
                        }
                    }
                    marker.setSelected(true);

                    Settings.getInstance().getWctSettings().setUnitIndex(marker.getNumber());

                    redrawDrawer();
                }
            });
            container.addView(marker);
        }
    }

    /**
     * Builds the scale choices for the graph item at graphSelection. A tap calls
     * removeAutoScaleItem with the marker number, and a false result opens a dialog that takes a
     * lower and an upper integer for setAutoScaleBounds.
     */
    private void populateScaleOptions(final LinearLayout container, final Context context){
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.weight = 1;
        // This section is built only from the GRAPH branch, so graphSelection is read directly
        // instead of through the kind switch.
        final int capturedSelection = graphSelection;
        int selected = Settings.getInstance().getGraphSettings().getAutoScaleIndex(itemKeys[capturedSelection]);
        String[] types = Settings.getInstance().getGraphSettings().getAutoScaleLabels(itemKeys[capturedSelection]);

        for(int i = 0; i < types.length; i++){
            final boolean choosen = i == selected;
            final NumberMarkerView marker = new NumberMarkerView(context, types[i], choosen, i);
            marker.setLayoutParams(params);
            marker.setDisplayText("Set lower/upper bounds");
            marker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!marker.isSelected()){
                        for(int i = 0; i < container.getChildCount(); i++){
                            ((NumberMarkerView)container.getChildAt(i)).setSelected(false);
                        }
                    }
                    marker.setSelected(true);

                    // A true result needs nothing beyond the redraw at the end of this listener.
                    if(!Settings.getInstance().getGraphSettings().removeAutoScaleItem(marker.getNumber(), itemKeys[capturedSelection])){
                        final Dialog dialog = new Dialog(context);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.graph_scale_setter);
                        dialog.setCanceledOnTouchOutside(true);
                        dialog.setCancelable(true);
                        ((ImageView) dialog.findViewById(R.id.cancel_button)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ErrorDialogManager.getInstance().setSuppressed(false);
                                dialog.dismiss();
                            }
                        });


                        final EditText lower = (EditText)dialog.findViewById(R.id.lower);
                        final EditText upper = (EditText)dialog.findViewById(R.id.upper);
                        final Button setButton = (Button) dialog.findViewById(R.id.set);
                        ((Button) dialog.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ErrorDialogManager.getInstance().setSuppressed(false);
                                dialog.dismiss();
                            }
                        });

                        setButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // Both fields must parse as base-10 integers; empty text or a
                                    // value such as 2.5 throws NumberFormatException and takes the
                                    // error path.
                                    Integer lowerBound = Integer.parseInt(lower.getText().toString());
                                    Integer upperBound = Integer.parseInt(upper.getText().toString());

                                    Settings.getInstance().getGraphSettings().setAutoScaleBounds(itemKeys[capturedSelection], lowerBound, upperBound);
                                    ErrorDialogManager.getInstance().setSuppressed(false);
                                    dialog.dismiss();
                                } catch (Exception e){
                                    // On a parse failure, the dialog and the drawer close, the
                                    // pause is lifted, and an error message goes to
                                    // ErrorDialogManager to be displayed.
                                    e.printStackTrace();
                                    ErrorDialogManager.getInstance().setSuppressed(false);
                                    dialog.dismiss();
                                    drawer.closeDrawer(Gravity.START, !Settings.getInstance().isEinkDisplay());
                                    ErrorDialogManager.getInstance().setPaused(false);
                                    ErrorDialogManager.getInstance().showErrorDialog("Invalid value.\nPlease enter a valid number in the\nfields provided.", 2000L, true);
                                    ErrorDialogManager.getInstance().displayError(context);
                                } finally {
                                    // Redraws whether parsing worked or not, so the scale row
                                    // reflects whatever bounds are now stored.
                                    redrawDrawer();
                                }
                            }
                        });

                        // Enter or Done in lower moves focus to upper. Enter or Done in upper
                        // submits, unless lower is still empty, in which case focus goes back to
                        // lower. Both listeners return false, so the editor's default action
                        // handling still runs.
                        lower.setNextFocusForwardId(upper.getId());
                        lower.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                            @Override
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || actionId == EditorInfo.IME_ACTION_DONE) {
                                    upper.requestFocus();
                                }
                                return false;
                            }
                        });

                        upper.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                            @Override
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || actionId == EditorInfo.IME_ACTION_DONE) {
                                    if(lower.getText().toString().isEmpty()){
                                        lower.requestFocus();
                                    } else {
                                        setButton.performClick();
                                    }
                                }
                                return false;
                            }
                        });

                        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                        // 70% of width by 40% of height, truncated; for example, 1080x1920 px
                        // gives 756x768.
                        int width = (int)(metrics.widthPixels * 0.7);
                        int height = (int)(metrics.heightPixels * 0.4);

                        if(dialog.getWindow() != null){
                            dialog.getWindow().setLayout(width, height);
                        }
                        dialog.show();
                    }


                    // The drawer is rebuilt right after the tap, even while the bounds dialog is
                    // showing; the dialog keeps its own views and the captured key.
                    redrawDrawer();
                }
            });

            container.addView(marker);
        }
    }

    /**
     * Lists the constant and alarm entries for the selected graph item. These markers are not
     * single-choice, and a tap does not change their selection. A tap calls removeGraphItem; on a
     * false result, a CONSTANT type opens a value dialog and any other type except NONE opens an
     * alarm dialog, each of which adds a GraphConstant through addValue.
     */
    private void populateConstantOptions(final LinearLayout container, final Context context){
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.weight = 1;
        int index = 0;
        switch(settingsType){
            case NUMERICAL:
                index = numericalSelection;
                break;
            case GRAPH:
                index = graphSelection;
                break;
            default:
                break;
        }
        String[] types = Settings.getInstance().getGraphSettings().getAlarmLabels(itemKeys[index]);
        boolean[] selected = Settings.getInstance().getGraphSettings().getAlarmFlags(itemKeys[index]); //actually reversed values

        for(int i = 0; i < types.length; i++){
            final int capturedSelection = index;
            // The flag is inverted, so a false flag shows the marker as chosen.
            final boolean choosen = !selected[i];
            final NumberMarkerView marker = new NumberMarkerView(context, types[i], choosen, i);
            marker.setLayoutParams(params);
            marker.setDisplayText("Remove constant: 888");
            marker.setForceNoTriangle(true);
            marker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A dialog is considered only when removeGraphItem returns false; the marker
                    // number picks the constant type.
                    if(!Settings.getInstance().getGraphSettings().removeGraphItem(marker.getNumber(), itemKeys[capturedSelection])){
                        if(Settings.getInstance().getGraphSettings().getConstantType(marker.getNumber()) == ConstantType.CONSTANT){
                            final Dialog dialog = new Dialog(context);
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setContentView(R.layout.constant_request);
                            dialog.setCanceledOnTouchOutside(true);
                            dialog.setCancelable(true);
                            ((ImageView) dialog.findViewById(R.id.cancel_button)).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ErrorDialogManager.getInstance().setSuppressed(false);
                                    dialog.dismiss();
                                }
                            });

                            final EditText text = (EditText)dialog.findViewById(R.id.value);
                            Button setButton = (Button) dialog.findViewById(R.id.set);
                            Button cancelButton = (Button) dialog.findViewById(R.id.cancel);
                            cancelButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ErrorDialogManager.getInstance().setSuppressed(false);
                                    dialog.dismiss();
                                }
                            });
                            setButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        // Float.parseFloat accepts values such as 3.5 or 1e2;
                                        // empty text throws and takes the error path.
                                        Float val = Float.parseFloat(text.getText().toString());
                                        // A plain constant gets time 0 and both flags false; only
                                        // the alarm dialog fills those from its fields.
                                        GraphConstant constant = new GraphConstant(ConstantType.CONSTANT, val, 0f, false, false);
                                        Settings.getInstance().getGraphSettings().addValue(constant, itemKeys[capturedSelection]);
                                        redrawDrawer();
                                        ErrorDialogManager.getInstance().setSuppressed(false);

                                        dialog.dismiss();
                                    } catch (Exception e){
                                        e.printStackTrace();
                                        ErrorDialogManager.getInstance().setSuppressed(false);
                                        dialog.dismiss();
                                        drawer.closeDrawer(Gravity.START, !Settings.getInstance().isEinkDisplay());
                                        ErrorDialogManager.getInstance().setPaused(false);
                                        ErrorDialogManager.getInstance().showErrorDialog("Invalid constant.\nPlease enter number in field", 2000L, true);
                                        ErrorDialogManager.getInstance().displayError(context);
                                    }
                                }
                            });

                            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                            int width = (int)(metrics.widthPixels * 0.7);
                            int height = (int)(metrics.heightPixels * 0.4);

                            if(dialog.getWindow() != null){
                                dialog.getWindow().setLayout(width, height);
                            }
                            dialog.show();
                        } else
                        if(Settings.getInstance().getGraphSettings().getConstantType(marker.getNumber()) != ConstantType.NONE){
                            final Dialog dialog = new Dialog(context);
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setContentView(R.layout.alarm_request);
                            dialog.setCanceledOnTouchOutside(true);
                            dialog.setCancelable(true);
                            ((ImageView) dialog.findViewById(R.id.cancel_button)).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ErrorDialogManager.getInstance().setSuppressed(false);
                                    dialog.dismiss();
                                }
                            });

                            AutoResizeTextView firstText = (AutoResizeTextView) dialog.findViewById(R.id.first_text);
                            // MAX_ALARM gets the "above" wording; every other type that reaches
                            // this branch gets "below".
                            if(Settings.getInstance().getGraphSettings().getConstantType(marker.getNumber()) == ConstantType.MAX_ALARM){
                                firstText.setText("When value goes above");
                            } else {
                                firstText.setText("When value goes below");
                            }
                            firstText.autoResize();
                            ((AutoResizeTextView) dialog.findViewById(R.id.units_text)).autoResize();

                            Button setAlarmButton = (Button) dialog.findViewById(R.id.set_alarm);
                            setAlarmButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        // String.format with %s turns the Editable into its text;
                                        // empty or non-numeric text throws and lands in the catch
                                        // below.
                                        Float alarmValue = Float.parseFloat(String.format("%s", ((EditText) dialog.findViewById(R.id.alarm_value)).getText()));
                                        Float alarmTime = Float.parseFloat(String.format("%s", ((EditText) dialog.findViewById(R.id.alarm_time)).getText()));
                                        CheckBox shouldSound = (CheckBox) dialog.findViewById(R.id.should_sound);
                                        CheckBox shouldDisplay = (CheckBox) dialog.findViewById(R.id.shouldDisplay);

                                        // The typed time is multiplied by 1000 before being
                                        // stored; for example, 2.5 becomes 2500.0.
                                        GraphConstant constant = new GraphConstant(Settings.getInstance().getGraphSettings().getConstantType(marker.getNumber()),
                                                alarmValue, alarmTime * 1000.0F, shouldSound.isChecked(), shouldDisplay.isChecked());
                                        // addValue returns null on success. A non-null message
                                        // closes the dialog and the drawer and is displayed
                                        // through ErrorDialogManager instead of redrawing.
                                        String errorMessage = Settings.getInstance().getGraphSettings().addValue(constant, itemKeys[capturedSelection]);
                                        if(errorMessage != null){
                                            ErrorDialogManager.getInstance().setSuppressed(false);
                                            dialog.dismiss();
                                            drawer.closeDrawer(Gravity.START, !Settings.getInstance().isEinkDisplay());
                                            ErrorDialogManager.getInstance().setPaused(false);
                                            ErrorDialogManager.getInstance().showErrorDialog(errorMessage, 2000L, true);
                                            ErrorDialogManager.getInstance().displayError(context);
                                        } else {
                                            ErrorDialogManager.getInstance().setSuppressed(false);
                                            dialog.dismiss();
                                            redrawDrawer();
                                        }

                                    } catch (Exception e){
                                        Logger.logSevere("SETTINGS", "Invalid numerical constant");
                                        e.printStackTrace();
                                        ErrorDialogManager.getInstance().setSuppressed(false);
                                        dialog.dismiss();
                                        drawer.closeDrawer(Gravity.START, !Settings.getInstance().isEinkDisplay());
                                        ErrorDialogManager.getInstance().setPaused(false);
                                        ErrorDialogManager.getInstance().showErrorDialog("Invalid alarm settings.\nPlease enter numbers in both fields", 2000L, true);
                                        ErrorDialogManager.getInstance().displayError(context);
                                    }
                                }
                            });

                            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                            int width = (int)(metrics.widthPixels * 0.7);
                            int height = (int)(metrics.heightPixels * 0.4);

                            if(dialog.getWindow() != null){
                                dialog.getWindow().setLayout(width, height);
                            }
                            dialog.show();
                        }
                    }
                    // The rebuild runs straight after the tap, so a removal shows at once; dialog
                    // results redraw again from their own set buttons.
                    redrawDrawer();
                }
            });

            container.addView(marker);
        }
    }

    /**
     * A SeekBar's progress is an index into getAverageOptions, and the number and unit labels
     * follow the thumb as it moves. The setting is written only when the finger lifts, so dragging
     * across several values stores just the last one.
     */
    private void populateAverageSlider(final LinearLayout container, final Context context){
        SeekBar seekbar = (SeekBar) container.findViewById(R.id.average_slider);
        final AutoResizeTextView seekbarNumber = (AutoResizeTextView) container.findViewById(R.id.average_number);
        final AutoResizeTextView seekbarUnits = (AutoResizeTextView) container.findViewById(R.id.average_units);

        final String[] names = Settings.getInstance().getGraphSettings().getAverageOptions();
        final String[] units = Settings.getInstance().getGraphSettings().getAverageLabels();
        // Progress p shows names[p] and units[p], so units needs at least as many entries as
        // names.
        seekbar.setMax(names.length - 1); //0 index, if length = 3, need values 0, 1, 2
        // Progress is set before the listener is attached, so restoring the stored index fires no
        // change callback.
        seekbar.setProgress(Settings.getInstance().getGraphSettings().getAverageIndex(itemKeys[graphSelection]));
        seekbarNumber.setText(names[Settings.getInstance().getGraphSettings().getAverageIndex(itemKeys[graphSelection])]);
        seekbarUnits.setText(units[Settings.getInstance().getGraphSettings().getAverageIndex(itemKeys[graphSelection])]);


        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                seekbarNumber.setText(names[progress]);
                seekbarUnits.setText(units[progress]);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The key is read from itemKeys and graphSelection when the finger lifts.
                Settings.getInstance().getGraphSettings().setAverageIndex(seekBar.getProgress(), itemKeys[graphSelection]);
            }
        });
    }

    /**
     * Same slider scheme as the moving average, using WctSettings' range options, units and index.
     */
    private void populateMinDistSlider(final LinearLayout container, final Context context){
        SeekBar seekbar = (SeekBar) container.findViewById(R.id.minDist_slider);
        final AutoResizeTextView seekbarNumber = (AutoResizeTextView) container.findViewById(R.id.minDist_value);
        final AutoResizeTextView seekbarUnits = (AutoResizeTextView) container.findViewById(R.id.minDist_units);

        final String[] names = Settings.getInstance().getWctSettings().getRangeOptions();
        final String[] units = Settings.getInstance().getWctSettings().getRangeUnits();
        seekbar.setMax(names.length - 1); //0 index, if length = 3, need values 0, 1, 2
        seekbar.setProgress(Settings.getInstance().getWctSettings().getRangeIndex());
        seekbarNumber.setText(names[Settings.getInstance().getWctSettings().getRangeIndex()]);
        seekbarUnits.setText(units[Settings.getInstance().getWctSettings().getRangeIndex()]);


        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                seekbarNumber.setText(names[progress]);
                seekbarUnits.setText(units[progress]);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The range index is committed only on release, not while dragging.
                Settings.getInstance().getWctSettings().setRangeIndex(seekBar.getProgress());
            }
        });
    }

    /**
     * Same slider scheme for WctSettings' interval options, units and index.
     */
    private void populateMinTimeSlider(final LinearLayout container, final Context context){
        SeekBar seekbar = (SeekBar) container.findViewById(R.id.minTime_slider);
        final AutoResizeTextView seekbarNumber = (AutoResizeTextView) container.findViewById(R.id.minTime_value);
        final AutoResizeTextView seekbarUnits = (AutoResizeTextView) container.findViewById(R.id.minTime_units);

        final String[] names = Settings.getInstance().getWctSettings().getIntervalOptions();
        final String[] units = Settings.getInstance().getWctSettings().getIntervalUnits();
        seekbar.setMax(names.length - 1); //0 index, if length = 3, need values 0, 1, 2
        seekbar.setProgress(Settings.getInstance().getWctSettings().getIntervalIndex());
        seekbarNumber.setText(names[Settings.getInstance().getWctSettings().getIntervalIndex()]);
        seekbarUnits.setText(units[Settings.getInstance().getWctSettings().getIntervalIndex()]);


        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                seekbarNumber.setText(names[progress]);
                seekbarUnits.setText(units[progress]);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The interval index is committed only on release, not while dragging.
                Settings.getInstance().getWctSettings().setIntervalIndex(seekBar.getProgress());
            }
        });
    }

}
