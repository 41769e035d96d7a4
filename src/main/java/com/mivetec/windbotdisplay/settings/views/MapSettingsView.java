package com.mivetec.windbotdisplay.settings.views;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.mivetec.windbotdisplay.settings.base.ListenerSetting;
import com.mivetec.windbotdisplay.settings.base.SettingsListener;

/**
 * Auto-fit toggle of the map (a Boolean): when on, the map keeps every mark in view.
 */
public class MapSettingsView extends ListenerSetting {

    /**
     * Used for getLabel and getSetting only; the view is a check box instead.
     */
    private static final Boolean[] OPTIONS = {Boolean.TRUE, Boolean.FALSE};
    private static final String[] LABELS = {"On", "Off"};

    public MapSettingsView(SettingsListener owner) {
        super(Boolean.TRUE, owner);
    }

    /**
     * A check box; ticking or clearing it sets the value with {@link #setValue(Object)}.
     */
    @Override
    public View createView(Context context) {
        CheckBox box = new CheckBox(context);
        box.setText(getTitle());
        // Checked before the change listener is set, so this does not call setValue.
        box.setChecked(Boolean.TRUE.equals(getValue()));
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // Boxed as Boolean.TRUE or Boolean.FALSE, so the value still matches an option.
                setValue(checked);
            }
        });
        return box;
    }

    @Override
    protected String getTitle() {
        return "Auto fit";
    }

    @Override
    protected Object[] getOptions() {
        return OPTIONS;
    }

    @Override
    protected String[] getOptionLabels() {
        return LABELS;
    }
}
