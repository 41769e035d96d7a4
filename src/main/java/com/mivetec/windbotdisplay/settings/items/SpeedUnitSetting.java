/*
 * Offers five speed units as the options of a ListenerSetting titled Speed. It starts at knots and
 * passes a null owner to the base class.
 */
package com.mivetec.windbotdisplay.settings.items;

import com.mivetec.common.model.Unit;
import com.mivetec.windbotdisplay.settings.base.ListenerSetting;

/**
 * Speed unit (a Unit). The label is the unit's symbol.
 */
public class SpeedUnitSetting extends ListenerSetting {

    private static final Unit[] OPTIONS = {Unit.KN, Unit.MS, Unit.KPH, Unit.MPH, Unit.MMIN};

    public SpeedUnitSetting() {
        super(Unit.KN, null);
    }

    @Override
    protected String getTitle() {
        return "Speed";
    }

    @Override
    protected Object[] getOptions() {
        return OPTIONS;
    }
}
