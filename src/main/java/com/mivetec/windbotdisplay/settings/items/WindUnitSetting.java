package com.mivetec.windbotdisplay.settings.items;

import com.mivetec.common.model.Unit;
import com.mivetec.windbotdisplay.Helper.UnitConversion;
import com.mivetec.windbotdisplay.settings.base.ListenerSetting;

/**
 * Direction reference (a Unit): true or magnetic north. The label is the unit's symbol.
 */
public class WindUnitSetting extends ListenerSetting {

    private static final Unit[] OPTIONS = {Unit.TRUE, Unit.MAG};

    public WindUnitSetting() {
        super(Unit.TRUE, null);
    }

    @Override
    protected String getTitle() {
        return "Direction";
    }

    @Override
    protected Object[] getOptions() {
        return OPTIONS;
    }

    @Override
    protected String[] getOptionLabels() {
        String[] labels = new String[OPTIONS.length];
        for (int i = 0; i < OPTIONS.length; i++) {
            labels[i] = UnitConversion.unitSymbol(OPTIONS[i]);
        }
        return labels;
    }
}
