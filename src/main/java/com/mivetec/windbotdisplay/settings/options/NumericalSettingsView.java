/*
 * Offers five damping windows, in milliseconds, as the options of a ListenerSetting. It starts at
 * 10000 and hands the given owner to the base class, with one label per value.
 */
package com.mivetec.windbotdisplay.settings.options;

import com.mivetec.windbotdisplay.settings.base.ListenerSetting;
import com.mivetec.windbotdisplay.settings.base.SettingsListener;

/**
 * Damping selector: the filter window in milliseconds (an Integer).
 */
public class NumericalSettingsView extends ListenerSetting {

    /**
     * Each value is its label's seconds times 1000, for example 20 s is 20000. The two arrays must
     * keep the same length and order.
     */
    private static final Integer[] OPTIONS = {5000, 10000, 20000, 30000, 60000};
    private static final String[] LABELS = {"5 s", "10 s", "20 s", "30 s", "60 s"};

    public NumericalSettingsView(SettingsListener owner) {
        super(10000, owner);
    }

    @Override
    protected String getTitle() {
        return "Damping";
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
