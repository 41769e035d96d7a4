/*
 * A smoothing length in milliseconds, picked from five Integer options and defaulting to 5000 ("5
 * s"); it is built with no listener, so an owner must call setListener to hear of changes.
 */
package com.mivetec.windbotdisplay.settings.items;

import com.mivetec.windbotdisplay.settings.base.ListenerSetting;

/**
 * Smoothing length in milliseconds (an Integer), used to damp the displayed values.
 */
public class BrightnessSetting extends ListenerSetting {

    /**
     * OPTIONS and LABELS pair by index, so they must stay the same length and order.
     */
    private static final Integer[] OPTIONS = {0, 2000, 5000, 10000, 30000};
    private static final String[] LABELS = {"None", "2 s", "5 s", "10 s", "30 s"};

    public BrightnessSetting() {
        super(5000, null);
    }

    @Override
    protected String getTitle() {
        return "Smoothing";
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
