/*
 * Drawer settings menu for one device; its four sections are filled with views that
 * NumericalSettings builds for deviceId. The constructor calls setupView before any view is
 * requested. initLayout fills the sections and registers this menu as a listener, so a settings
 * change re-runs the base class's attach and rebuilds them. unregister removes the listener when
 * the drawer closes.
 */
package com.mivetec.windbotdisplay.settings2;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.widget.LinearLayout;

import com.mivetec.windbotdisplay.R;
import com.mivetec.windbotdisplay.settings.NumericalSettings;

public class SettingsMenu extends SettingsMenuBase {

    private int deviceId;


    public SettingsMenu(Context context, int deviceId)
    {
        this.context = context;
        this.deviceId = deviceId;
       NumericalSettings.getInstance().setupView(context, deviceId);
    }

    @Override
    public void initLayout(Context context, LinearLayout layout, DrawerLayout drawer, LinearLayout container) {
        // Section containers are looked up inside the passed menu layout.
        bindBoxSettings(context, (LinearLayout) layout.findViewById(R.id.box_settings));
        bindTypeSettings(context, (LinearLayout) layout.findViewById(R.id.type_settings));
        bindUnitSettings(context, (LinearLayout) layout.findViewById(R.id.unit_settings));
        bindDeviceSettings(context, (LinearLayout) layout.findViewById(R.id.device_settings));
        NumericalSettings.getInstance().addViewListener(this, deviceId);
    }

    @Override
    public void unregister() {
        NumericalSettings.getInstance().removeViewListener(this, deviceId);
    }

    private void bindBoxSettings(Context context, final LinearLayout layout) {
        // Clearing first keeps a rebuild after a settings change from stacking a second copy of
        // the view.
        layout.removeAllViews();
        layout.addView(NumericalSettings.getInstance().getView(context, deviceId));
    }

    private void bindTypeSettings(Context context, final LinearLayout layout) {
        layout.removeAllViews();
        layout.addView(NumericalSettings.getInstance().getSecondaryView(context, deviceId));
    }

    private void bindUnitSettings(Context context, LinearLayout layout) {
        layout.removeAllViews();
        layout.addView(NumericalSettings.getInstance().getTertiaryView(context, deviceId));
    }
    private void bindDeviceSettings(Context context, LinearLayout layout) {
        layout.removeAllViews();
        layout.addView(NumericalSettings.getInstance().getPrimaryView(context, deviceId));
    }

}
