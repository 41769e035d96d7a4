/*
 * Offers five graph window lengths as the options of a ListenerSetting, starting at 15 minutes
 * with a null owner. Each value pairs by index with the label at the same position.
 */
package com.mivetec.windbotdisplay.settings.items;

import com.mivetec.windbotdisplay.settings.base.ListenerSetting;

/**
 * Length of the graph time window in milliseconds (a Long).
 */
public class TimeSetting extends ListenerSetting {

    /**
     * Minutes times 60000 gives milliseconds, so the 15 minute default is 900000. Entries must
     * stay in step with LABELS.
     */
    private static final Long[] OPTIONS = {5L * 60000L, 10L * 60000L, 15L * 60000L, 30L * 60000L, 60L * 60000L};
    private static final String[] LABELS = {"5 min", "10 min", "15 min", "30 min", "60 min"};

    public TimeSetting() {
        super(15L * 60000L, null);
    }

    @Override
    protected String getTitle() {
        return "Graph time window";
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
