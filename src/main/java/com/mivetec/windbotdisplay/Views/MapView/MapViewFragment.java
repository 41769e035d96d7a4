/*
 * Fragment that inflates the map screen and wires its tile, map, GRIB, options and label views
 * into a MapController. It forwards lifecycle events to the controller: resume calls onStart,
 * pause calls stop, stop and destroy call onStop with the activity, and low memory passes through.
 * It also supplies a separately inflated settings panel to the drawer and hides a scroll-helper
 * view two seconds after the first visible hint.
 */
package com.mivetec.windbotdisplay.Views.MapView;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mivetec.windbotdisplay.R;
import com.mivetec.windbotdisplay.Views.MapView.Implementation.MapController;
import com.mivetec.windbotdisplay.Views.MapView.Implementation.StandardGRIBView;
import com.mivetec.windbotdisplay.Views.MapView.Implementation.StandardMapView;
import com.mivetec.windbotdisplay.settings.drawer.DrawerAttachable;

/**
 * Hosts the map controller and the settings drawer; the controller exists from view creation
 * until destroy. Stop releases its subscriptions and the next resume renews them.
 */
public class MapViewFragment extends Fragment implements DrawerAttachable
{

    private LinearLayout mapDrawer;
    /**
     * Null before onCreateView and after onDestroy, which is why each lifecycle forwarder checks
     * it.
     */
    private MapController mapController;
    private View scrollHelper;
    /**
     * Stays true until the helper's hide is scheduled, and is reset on each onCreateView so that a
     * recreated view gets its own hide.
     */
    private boolean helperPending = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mapView = inflater.inflate(R.layout.fragment_map_view, container, false);
        scrollHelper = mapView.findViewById(R.id.scroll_helper);
        mapController = new MapController(getActivity(),
                mapView.findViewById(R.id.tile_view),
                (StandardMapView) mapView.findViewById(R.id.map_view),
                (StandardGRIBView) mapView.findViewById(R.id.grib_view),
                mapView.findViewById(R.id.options_view),
                mapView.findViewById(R.id.labels));
        // savedInstanceState is null on a first creation. Restoring runs right after construction,
        // before onResume calls onStart.
        mapController.restoreState(savedInstanceState);

        // The panel is inflated without a parent, and only its map_drawer child is kept, for
        // openDrawer to hand to the controller.
        View mapSettings = inflater.inflate(R.layout.map_settings_view, null);
        mapDrawer = (LinearLayout) mapSettings.findViewById(R.id.map_drawer);
        helperPending = true;
        return mapView;
    }

    @Override
    public void openDrawer(DrawerLayout drawer, LinearLayout holder)
    {
        // Needs the controller built in onCreateView. The drawer layout is set before openDrawer
        // receives the holder and the panel.
        mapController.setDrawerLayout(drawer);
        mapController.openDrawer(getActivity(), holder, mapDrawer);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mapController != null) {
            // The controller's onStop is called once more before the controller is dropped, after
            // which later forwarders see null and do nothing.
            mapController.onStop(getActivity());
        }
        mapController = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mapController != null) {
            mapController.onStart();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Only the first visible hint after the view is created schedules the hide, which runs
        // 2000 ms later.
        if(isVisibleToUser && helperPending) {
            helperPending = false;
            scrollHelper.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollHelper.setVisibility(View.GONE);
                }
            }, 2000);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(mapController != null) {
            mapController.stop();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if(mapController != null) {
            mapController.onStop(getActivity());
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if(mapController != null) {
            mapController.onLowMemory();
        }
    }
}
