/*
 * Shows a grid of numerical boxes for one numbered fragment and keeps their timeouts checked.
 * onCreateView reads the fragment number, prepares settings and the drawer view, builds a
 * two-by-two grid through createBoxes and buildBoxes, and starts a Timer whose BoxUpdateTask posts
 * boxUpdater to the handler every five seconds. The boxes list is shared by the lifecycle methods:
 * onResume reapplies each box's saved settings and restarts the timer, onPause and invisibility
 * unregister boxes, visibility resumes them, and onDestroyView unregisters their receivers.
 * onCreateView must run before openDrawer, onResume, onPause or onDestroyView, since those use
 * fields it fills.
 */
package com.mivetec.windbotdisplay.Views.NumericalView;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mivetec.windbotdisplay.Helper.DataValue;
import com.mivetec.windbotdisplay.Helper.DisplayColumn;
import com.mivetec.windbotdisplay.Helper.ErrorDialogManager;
import com.mivetec.windbotdisplay.Helper.Logger;
import com.mivetec.windbotdisplay.R;
import com.mivetec.windbotdisplay.settings.drawer.DrawerAttachable;
import com.mivetec.windbotdisplay.settings.NumericalSettings;
import com.mivetec.windbotdisplay.settings.Settings;
import com.mivetec.windbotdisplay.settings2.SettingsMenu;
import com.mivetec.windbotdisplay.settings2.SettingsMenuBase;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class NumericalViewFragment extends Fragment implements DrawerAttachable {

    private LinearLayout boxLayout;
    private LinearLayout settingsDrawer;
    /**
     * Boxes in the order buildBoxes added them, row by row and left to right; null until
     * onCreateView builds them.
     */
    private ArrayList<NumericalBox> boxes;
    /**
     * Read from the "num" argument and stays 0 when it is missing; it selects which fragment's
     * settings each lookup uses.
     */
    private int fragmentNumber;
    /**
     * Parent passed to onCreateView, kept so each NumericalBox can be created against it.
     */
    private ViewGroup container;
    private SettingsMenuBase unitsController;

    /**
     * Created when the fragment is constructed, so it posts to that thread's looper; the timer
     * thread hands its work to it.
     */
    private final Handler handler = new Handler();
    /**
     * Replaced on each start, because a cancelled Timer cannot schedule tasks again.
     */
    private Timer timer = new Timer();
    /**
     * Checks every box's timeout; built in onCreateView and run on the handler's thread.
     */
    private Runnable boxUpdater;

    @Override
    public void openDrawer(DrawerLayout drawer, LinearLayout drawerContent) {
        // Hands the drawer and this fragment's settings drawer view to the settings menu, so
        // onCreateView must already have set both unitsController and settingsDrawer.
        unitsController.init(getContext(), drawer, drawerContent, settingsDrawer);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a "num" argument, fragmentNumber keeps its default of 0.
        if (getArguments().containsKey("num")) {
            fragmentNumber = getArguments().getInt("num");
            Logger.logFinest("Numerical View Frag", "Set frag number to: " + fragmentNumber);
        }
        this.container = container;
        View v = inflater.inflate(R.layout.fragment_main, container, false);
        boxLayout = (LinearLayout) v.findViewById(R.id.layout_main);
        // Inflated with no parent; only its number_drawer layout is kept, for openDrawer to show.
        View settings = inflater.inflate(R.layout.numerical_settings_view, null);
        settingsDrawer = (LinearLayout) settings.findViewById(R.id.number_drawer);
        // Sets up this fragment's numerical settings before createBoxes reads them.
        NumericalSettings.getInstance().setupView(getContext(), fragmentNumber);
        unitsController = new SettingsMenu(getContext(), fragmentNumber);
        createBoxes(getContext());

        boxUpdater  = new Runnable() {
            @Override
            public void run() {
                // An exception from any box ends this pass and is logged, so the remaining boxes
                // wait for the next tick instead of the exception escaping onto the handler's
                // thread.
                try {
                    for (NumericalBox box : boxes) {
                        box.checkTimeout();
                    }
                } catch (Exception e) {
                    Logger.logSevere("Numerical View Frag", "Error with box update timer");
                    e.printStackTrace();
                }
            }
        };

        timer = new Timer();
        // First run is immediate, then every 5000 ms; each run only posts boxUpdater, so
        // checkTimeout runs on the handler's thread.
        timer.scheduleAtFixedRate(new BoxUpdateTask(), 0, 5000);
        Logger.logInfo("Numerical View Frag", "Numerical View Initialised");
        return v;
    }

    /**
     * Lays out one horizontal row per index from 0 to the largest index and, within each row,
     * places columns by order from 0 to the largest order. For the four columns from createBoxes,
     * rows = 1 and cols = 1, giving 2 rows of 2 boxes. A position with no column is skipped and
     * the row's other boxes share its width; two columns at one position are both added. A null
     * array leaves the layout and boxes unchanged.
     */
    private void buildBoxes(DisplayColumn[] columns) {
        if (columns != null) {
            // Old rows and the old boxes list are dropped first, so repeated calls do not stack
            // grids.
            boxLayout.removeAllViews();
            boxes = new ArrayList<>();

            int rows = 0;
            int cols = 0;

            for (DisplayColumn col : columns) {
                if (col.index > rows) {
                    rows = col.index;
                }
                if (col.order > cols) {
                    cols = col.order;
                }
            }

            LinearLayout ll;

            // Each row has weight 1, so rows split the height equally.
            for (int i=0; i<rows+1; i++) {
                ll = new LinearLayout(getContext());
                LinearLayout.LayoutParams params =
                        new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.MATCH_PARENT);
                params.weight = 1.0f;
                ll.setLayoutParams(params);
                ll.setOrientation(LinearLayout.HORIZONTAL);
                NumericalBox nb;

                NumericalSettings settings = Settings.getInstance().getNumericalSettings();

                for (int k=0; k<cols+1; k++) {
                    // Scanning all columns for each position keeps boxes in grid order even when
                    // the array is not sorted.
                    for (DisplayColumn column : columns) {
                        if (column.index == i && column.order == k) {
                            nb = new NumericalBox(
                                        getContext(),
                                        column.index,
                                        column.order,
                                        container,
                                        settings.getViewSettings(column.label, fragmentNumber),
                                        fragmentNumber);
                            boxes.add(nb);

                            // Zero width with weight 1 makes the boxes in a row share its width
                            // equally.
                            ll.addView(nb.boxView, new LinearLayout.LayoutParams(0,
                                    LinearLayout.LayoutParams.MATCH_PARENT, 1f));
                        }
                    }
                }
                boxLayout.addView(ll);
            }
        }
    }

    /**
     * Builds the fixed 2x2 layout: each corner's label string is both the settings key for its
     * saved DataValue and the column label that buildBoxes uses to fetch view settings again.
     * Corners map to (index, order) as top-left (0,0), top-right (0,1), bottom-left (1,0),
     * bottom-right (1,1).
     */
    private void createBoxes(final Context context) {

        ErrorDialogManager.getInstance().dialogShowing = false;

        DisplayColumn[] columns = new DisplayColumn[4];

        NumericalSettings settings = Settings.getInstance().getNumericalSettings();

        DataValue dv1 = settings.getViewSettings(context.getString(R.string.top_left_box), fragmentNumber).getSettings();
        DataValue dv2 = settings.getViewSettings(context.getString(R.string.top_right_box), fragmentNumber).getSettings();
        DataValue dv3 = settings.getViewSettings(context.getString(R.string.bottom_left_box), fragmentNumber).getSettings();
        DataValue dv4 = settings.getViewSettings(context.getString(R.string.bottom_right_box), fragmentNumber).getSettings();


        columns[0] = new DisplayColumn(0,0, dv1.type, dv1.units, context.getString(R.string.top_left_box));
        columns[1] = new DisplayColumn(0,1, dv2.type, dv2.units, context.getString(R.string.top_right_box));
        columns[2] = new DisplayColumn(1,0, dv3.type, dv3.units, context.getString(R.string.bottom_left_box));
        columns[3] = new DisplayColumn(1,1, dv4.type, dv4.units, context.getString(R.string.bottom_right_box));

        buildBoxes(columns);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Logger.logInfo("Numerical View Frag", "Number view: " + fragmentNumber + " is visible to user: " + isVisibleToUser + " boxes null: " + (boxes == null));
        // This can be called before onCreateView has built the boxes, so the loops only run once
        // boxes exists.
        if (boxes != null) {
            if (isVisibleToUser) {
                for (NumericalBox box : boxes) {
                    box.resume();
                }

            } else {
                for (NumericalBox box : boxes) {
                    box.unregister();
                }
            }
        }
    }



    @Override
    public void onResume() {
        super.onResume();

        // Settings are set up again and re-read so changes made while the fragment was paused
        // reach each box.
        NumericalSettings.getInstance().setupView(getContext(), fragmentNumber);

        for (NumericalBox box : boxes) {
            box.applyValue(NumericalSettings.getInstance().getViewSettings(box.getSettingsName(), fragmentNumber).getSettings());
            Logger.logFinest("Numerical View Frag", "(" + fragmentNumber + ") Resetting units for box: " + box.getSettingsName() + " with units " + box.getUnits());
        }

        Logger.logInfo("Numerical View Frag", "on Resume");
        try {
            // The timer started in onCreateView is stopped before it is replaced.
            timer.cancel();
            timer = new Timer();
            timer.scheduleAtFixedRate(new BoxUpdateTask(), 0, 5000);
            for (NumericalBox box : boxes) {
                box.resume();
            }
        } catch (Exception ex) {
            Logger.logSevere("Numerical View Frag", "Failed to resume numerical display: ", ex);
            getActivity().finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.logInfo("Numerical View Frag", "on pause");
        // Stops future BoxUpdateTask runs; a runnable already posted to the handler can still run
        // once.
        timer.cancel();
        for (NumericalBox box : boxes) {
            box.unregister();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Receivers are removed only here; boxes are not rebuilt until onCreateView runs again.
        for (NumericalBox box : boxes) {
            box.unregisterReceiver();
        }
    }

    /**
     * Runs on the Timer's background thread, so it only forwards work to the handler rather than
     * touching views.
     */
    class BoxUpdateTask extends TimerTask {
        @Override
        public void run(){
            // postDelayed returns false when the message could not be queued, such as when the
            // handler's looper is exiting.
            if (!handler.postDelayed(boxUpdater, 0)) {
                Logger.logSevere("Numerical View Frag", "Failed to post box update runnable");
            }
        }
    }

}
