/*
 * Lists the eleven data fields a numerical box can show as the options of a ListenerSetting. It
 * starts at TWD and passes the given owner to the base class. No label array is given, so how each
 * field is shown is left to the base class.
 */
package com.mivetec.windbotdisplay.settings.options;

import com.mivetec.windbotdisplay.enums.DataField;
import com.mivetec.windbotdisplay.settings.base.ListenerSetting;
import com.mivetec.windbotdisplay.settings.base.SettingsListener;

/**
 * Type selector of a numerical box: its current value is the DataField shown.
 */
public class UnitsSetting extends ListenerSetting {

    /**
     * This is the order getOptions returns. The first four entries are the same types
     * NumericalBoxView gives its first four new boxes.
     */
    private static final DataField[] OPTIONS = {
            DataField.TWD, DataField.TWS, DataField.COG, DataField.SOG, DataField.HDG,
            DataField.TIME, DataField.POSITION, DataField.AWD, DataField.AWS,
            DataField.DISTANCE_TO_LINE, DataField.TIME_TO_LINE};

    public UnitsSetting(SettingsListener owner) {
        super(DataField.TWD, owner);
    }

    @Override
    protected String getTitle() {
        return "Type";
    }

    @Override
    protected Object[] getOptions() {
        return OPTIONS;
    }
}
