package com.mivetec.windbotdisplay.settings.items;

import com.mivetec.windbotdisplay.settings.base.ListenerSetting;

/**
 * E-ink redraw count (an Integer): the number of 5 s ticks between full-screen redraws, 0 for
 * none.
 */
public class ThemeSetting extends ListenerSetting {

    /**
     * Ticks of 5 s between redraws: 12 × 5 s = 60 s, 120 × 5 s = 600 s, the ten minutes label.
     */
    private static final Integer[] OPTIONS = {0, 12, 24, 60, 120};
    private static final String[] LABELS = {"Off", "Every minute", "Every 2 minutes", "Every 5 minutes", "Every 10 minutes"};

    public ThemeSetting() {
        super(60, null);
    }

    @Override
    protected String getTitle() {
        return "Screen redraw";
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
