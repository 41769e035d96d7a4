package com.mivetec.windbotdisplay.settings.items;

import com.mivetec.common.model.Unit;
import com.mivetec.windbotdisplay.settings.base.ListenerSetting;

/**
 * Direction reference (a Unit): true or magnetic north. The label is the unit's symbol.
 */
public class WindUnitSetting extends ListenerSetting {

    /**
     * With no labels given here, the base class shows each unit's symbol.
     */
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
}
