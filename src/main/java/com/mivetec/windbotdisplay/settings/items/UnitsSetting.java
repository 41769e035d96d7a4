package com.mivetec.windbotdisplay.settings.items;

import com.mivetec.windbotdisplay.enums.WctConvention;
import com.mivetec.windbotdisplay.settings.base.ListenerSetting;

/**
 * Water current direction convention (a WctConvention): the direction the current flows to, or
 * the direction it comes from.
 */
public class UnitsSetting extends ListenerSetting {

    /**
     * Labels in the same order as the options: TO is "Flowing to", FROM is "Coming from".
     */
    private static final WctConvention[] OPTIONS = {WctConvention.TO, WctConvention.FROM};
    private static final String[] LABELS = {"Flowing to", "Coming from"};

    public UnitsSetting() {
        super(WctConvention.TO, null);
    }

    @Override
    protected String getTitle() {
        return "Water current direction";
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
