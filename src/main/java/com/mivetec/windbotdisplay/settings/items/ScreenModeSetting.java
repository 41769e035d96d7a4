/*
 * Number of numerical pages, picked from 1 to 4 and defaulting to 1; it is built with no listener,
 * so an owner must call setListener to hear of changes.
 */
package com.mivetec.windbotdisplay.settings.items;

import com.mivetec.windbotdisplay.settings.base.ListenerSetting;

/**
 * Number of numerical pages (an Integer).
 */
public class ScreenModeSetting extends ListenerSetting {

    /**
     * LABELS gives the shown text for the option at the same index.
     */
    private static final Integer[] OPTIONS = {1, 2, 3, 4};
    private static final String[] LABELS = {"1", "2", "3", "4"};

    public ScreenModeSetting() {
        super(1, null);
    }

    @Override
    protected String getTitle() {
        return "Numerical pages";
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
