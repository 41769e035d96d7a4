package com.mivetec.windbotdisplay.settings.options;

import com.mivetec.common.model.Unit;
import com.mivetec.windbotdisplay.Helper.DataValue;
import com.mivetec.windbotdisplay.Helper.Logger;
import com.mivetec.windbotdisplay.Helper.UnitConversion;
import com.mivetec.windbotdisplay.enums.DataField;
import com.mivetec.windbotdisplay.enums.SettingKind;
import com.mivetec.windbotdisplay.settings.ViewSettings;
import com.mivetec.windbotdisplay.settings.base.ListenerSetting;
import com.mivetec.windbotdisplay.settings.base.SettingsListener;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Box selector of one numerical page. It holds the ViewSettings of each box, keyed by the box
 * label, and its current value is the ViewSettings of the box being edited.
 *
 * A change in a box's ViewSettings is passed on to the listeners with that ViewSettings; picking
 * another box is passed on with this object.
 */
public class NumericalBoxView extends ListenerSetting implements SettingsListener {

    /**
     * Types given to new boxes, in the order the boxes are first asked for.
     */
    private static final DataField[] DEFAULT_TYPES = {DataField.TWD, DataField.TWS, DataField.COG, DataField.SOG};
    /**
     * Same index as DEFAULT_TYPES: the first and third boxes get TRUE, the second and fourth KN.
     */
    private static final Unit[] DEFAULT_UNITS = {Unit.TRUE, Unit.KN, Unit.TRUE, Unit.KN};

    private final int id;
    /**
     * Insertion order fixes the order of options, labels and buttons, and which box is first.
     */
    private final Map<String, ViewSettings> boxes = new LinkedHashMap<>();

    public NumericalBoxView(int id, SettingsListener owner) {
        // Starts with no box and no value; boxes exist only after getSetting asks for them.
        super(null, owner);
        this.id = id;
    }

    /**
     * @return the ViewSettings of the box with this label; a box asked for the first time is
     * created with the next default type
     */
    @Override
    public Object getSetting(String label) {
        if (!boxes.containsKey(label)) {
            // Wraps round after four: the fifth box asked for gets index 0, TWD with TRUE.
            int index = boxes.size() % DEFAULT_TYPES.length;
            DataField type = DEFAULT_TYPES[index];
            Logger.logFinest("Numerical Box View", "Page " + id + ": adding box " + label + " of type " + type);
            // This object is the box's listener, so the box's changes come back through onChange.
            ViewSettings settings = new ViewSettings(label, -999, -999, label,
                    new DataValue(type, DEFAULT_UNITS[index]), UnitConversion.isDirectionType(type),
                    SettingKind.NUMERICAL, this);
            boxes.put(label, settings);
            // The first box created becomes the current box without telling the listeners.
            if (value == null) {
                value = settings;
            }
        }
        return boxes.get(label);
    }

    /**
     * @return the box being edited; the first box when none has been picked
     */
    @Override
    public Object getValue() {
        // Fills in a missing value lazily; with no boxes it stays null.
        if (value == null && !boxes.isEmpty()) {
            value = boxes.values().iterator().next();
        }
        return value;
    }

    @Override
    public void setValue(Object value) {
        this.value = value;
        notifyListeners(this);
    }

    /**
     * A ViewSettings reports a change of its box: it is passed on. Anything else is the owner
     * setting this page up: every box is linked again to its option settings, whose listeners are
     * not saved.
     */
    @Override
    public void onChange(Object changed) {
        // Only a ViewSettings is passed on; any other change makes every box run setup again.
        if (changed instanceof ViewSettings) {
            notifyListeners(changed);
        } else {
            for (ViewSettings settings : boxes.values()) {
                settings.setup();
            }
        }
    }

    @Override
    protected String getTitle() {
        return "Box";
    }

    @Override
    protected Object[] getOptions() {
        // A new array is made on each call, but it holds the same ViewSettings objects in map
        // order.
        return boxes.values().toArray();
    }

    @Override
    protected String[] getOptionLabels() {
        String[] labels = new String[boxes.size()];
        int i = 0;
        for (ViewSettings settings : boxes.values()) {
            labels[i++] = settings.getLabel();
        }
        return labels;
    }
}
