package com.mivetec.windbotdisplay.settings.options;

import com.mivetec.common.model.Unit;
import com.mivetec.windbotdisplay.Helper.UnitConversion;
import com.mivetec.windbotdisplay.enums.DataField;
import com.mivetec.windbotdisplay.settings.base.ListenerSetting;
import com.mivetec.windbotdisplay.settings.base.SettingsListener;

/**
 * Unit selector of a numerical box: its current value is the Unit shown. The units offered
 * follow the box's data type, set with {@link #setType(DataField)}.
 */
public class TypeSetting extends ListenerSetting {

    /**
     * With a null type, NIL is the only unit offered.
     */
    private DataField type;

    public TypeSetting(DataField type, SettingsListener owner) {
        // defaultUnit is static, so it can run before the type field is set.
        super(defaultUnit(type), owner);
        this.type = type;
    }

    /**
     * Changes the data type. A current unit that the new type does not offer is replaced by the
     * type's default unit.
     *
     * @return the unit now selected
     */
    public Unit setType(DataField type) {
        this.type = type;
        // Checked against the new type's units, e.g. KN kept when switching to HDG is replaced by
        // MAG. The swap does not notify.
        if (indexOf(getCurrent()) < 0) {
            setCurrent(defaultUnit(type));
        }
        return (Unit) getCurrent();
    }

    @Override
    protected String getTitle() {
        return "Units";
    }

    @Override
    protected Object[] getOptions() {
        return unitsFor(type);
    }

    @Override
    protected String[] getOptionLabels() {
        Unit[] units = unitsFor(type);
        String[] labels = new String[units.length];
        for (int i = 0; i < units.length; i++) {
            labels[i] = UnitConversion.unitSymbol(units[i]);
        }
        return labels;
    }

    /**
     * A new array on each call. Its order is the order of the buttons, and its first unit is the
     * default for every type except HDG.
     */
    private static Unit[] unitsFor(DataField type) {
        if (type == null) {
            return new Unit[]{Unit.NIL};
        }
        switch (UnitConversion.typeCategory(type)) {
            case SPEED:
                return new Unit[]{Unit.KN, Unit.MS, Unit.KPH, Unit.MPH, Unit.MMIN};
            case DIRECTION:
                return new Unit[]{Unit.TRUE, Unit.MAG};
            case DISTANCE:
                return new Unit[]{Unit.M, Unit.NMI};
            case TIME:
                return new Unit[]{Unit.TIME_LOCAL, Unit.TIME_UTC};
            case TIME_SPAN:
                return new Unit[]{Unit.SECONDS};
            case POSITION:
                return new Unit[]{Unit.LATLON};
            default:
                return new Unit[]{Unit.NIL};
        }
    }

    /**
     * The unit a type starts with: heading is magnetic, every other type its first unit.
     */
    private static Unit defaultUnit(DataField type) {
        // HDG is the only type whose default is not its first unit.
        if (type == DataField.HDG) {
            return Unit.MAG;
        }
        return unitsFor(type)[0];
    }
}
