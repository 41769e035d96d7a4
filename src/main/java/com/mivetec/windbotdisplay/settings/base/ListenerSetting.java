package com.mivetec.windbotdisplay.settings.base;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mivetec.common.model.Unit;
import com.mivetec.windbotdisplay.Helper.UnitConversion;
import com.mivetec.windbotdisplay.enums.DataField;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One setting item: a value picked from a fixed list of options, which can build its own View
 * (a title and one radio button per option) and tells its listeners when the value is changed.
 *
 * The item is serialized together with the settings object that holds it, so its value comes back
 * with that object. Listeners are transient and must be set again after loading.
 */
public abstract class ListenerSetting implements Serializable {

    /**
     * Protected so that a subclass can set the value directly, without telling the listeners.
     */
    protected Object value;
    private final Object defaultValue;

    /**
     * Transient, so it is null after the settings object is loaded back; every use checks for null
     * first.
     */
    private transient ArrayList<SettingsListener> listeners;

    /**
     * @param defaultValue value used until something else is set, and again after a reset load
     * @param listener     owner told of changes; may be null
     */
    protected ListenerSetting(Object defaultValue, SettingsListener listener) {
        this.defaultValue = defaultValue;
        this.value = defaultValue;
        // A null owner is ignored, so an item may start with no listener.
        setListener(listener);
    }

    /**
     * @return the text shown above the options
     */
    protected abstract String getTitle();

    /**
     * @return the values that can be picked, in the order they are shown
     */
    protected abstract Object[] getOptions();

    /**
     * @return one label for each entry of {@link #getOptions()}: a unit's symbol, a data type's
     * label, or else the option as text
     */
    protected String[] getOptionLabels() {
        Object[] options = getOptions();
        String[] labels = new String[options.length];
        for (int i = 0; i < options.length; i++) {
            // Each label has the same index as its option; options that are neither Unit nor
            // DataField are shown as their text.
            labels[i] = options[i] instanceof Unit ? UnitConversion.unitSymbol((Unit) options[i])
                    : options[i] instanceof DataField ? UnitConversion.typeLabel((DataField) options[i])
                    : String.valueOf(options[i]);
        }
        return labels;
    }

    public void load(Context context) {
        load(context, false);
    }

    /**
     * The value is stored with the owning settings object, so loading only makes sure a value is
     * present: a missing value, or any value when reset is true, is replaced by the default.
     */
    public void load(Context context, boolean reset) {
        // A reset load drops any loaded value, even one that is not among the options.
        if (reset || value == null) {
            value = defaultValue;
        }
    }

    /**
     * Same as a load without reset: a loaded value is kept.
     */
    public void initialize(Context context) {
        load(context, false);
    }

    /**
     * Adds a listener; one that is already registered is not added twice.
     */
    public void setListener(SettingsListener listener) {
        if (listener == null) {
            return;
        }
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        // Uses equals, so a listener equal to one already registered is not added again.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(SettingsListener listener) {
        // Nothing to remove when no listener was ever set, or after loading.
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    public Object getValue() {
        return value;
    }

    /**
     * Changes the value and tells every listener.
     */
    public void setValue(Object value) {
        // Listeners are told on every call, even when the value is unchanged.
        this.value = value;
        notifyListeners(this);
    }

    public Object getCurrent() {
        return getValue();
    }

    /**
     * Changes the value without telling the listeners.
     */
    public void setCurrent(Object value) {
        this.value = value;
    }

    /**
     * @return the label of the current value, or its text when it is not one of the options
     */
    public String getLabel() {
        // Goes through getCurrent, so a subclass that keeps its value elsewhere is labelled
        // correctly.
        int index = indexOf(getCurrent());
        return index >= 0 ? getOptionLabels()[index] : String.valueOf(getCurrent());
    }

    /**
     * @return the option whose label is the given one, or null when there is none
     */
    public Object getSetting(String label) {
        Object[] options = getOptions();
        String[] labels = getOptionLabels();
        for (int i = 0; i < options.length; i++) {
            // When two options share a label, the first one wins; an unknown or null label gives
            // null.
            if (labels[i].equals(label)) {
                return options[i];
            }
        }
        return null;
    }

    /**
     * Builds the title and a radio button per option, with the current value checked. Checking
     * another button sets that option with {@link #setValue(Object)}.
     */
    public View createView(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView title = new TextView(context);
        title.setText(getTitle());
        layout.addView(title);

        final Object[] options = getOptions();
        String[] labels = getOptionLabels();
        RadioGroup group = new RadioGroup(context);
        group.setOrientation(RadioGroup.VERTICAL);

        // -1 when the current value is not an option; then no button starts checked.
        int selected = indexOf(getCurrent());
        int selectedId = View.NO_ID;
        for (int i = 0; i < options.length; i++) {
            RadioButton button = new RadioButton(context);
            // Each button needs its own id for check and findViewById to work.
            button.setId(View.generateViewId());
            button.setText(labels[i]);
            group.addView(button);
            if (i == selected) {
                selectedId = button.getId();
            }
        }
        // This runs before the change listener is attached, so the initial check does not call
        // setValue.
        if (selectedId != View.NO_ID) {
            group.check(selectedId);
        }

        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                View button = radioGroup.findViewById(checkedId);
                if (button == null) {
                    return;
                }
                // The child index is the option index, because the group holds only these buttons,
                // added in option order.
                int index = radioGroup.indexOfChild(button);
                // Options are those read when the view was built. Rechecking the current option
                // does not notify again.
                if (index >= 0 && index < options.length && indexOf(getCurrent()) != index) {
                    setValue(options[index]);
                }
            }
        });
        layout.addView(group);

        return layout;
    }

    /**
     * Tells every listener, with the given object as the thing that changed. A copy of the list is
     * walked, so a listener may add or remove listeners while it is told.
     */
    protected void notifyListeners(Object changed) {
        if (listeners == null) {
            return;
        }
        // Walking a copy keeps a listener that adds or removes listeners from breaking the loop.
        for (SettingsListener listener : new ArrayList<>(listeners)) {
            listener.onChange(changed);
        }
    }

    protected int indexOf(Object option) {
        Object[] options = getOptions();
        for (int i = 0; i < options.length; i++) {
            // Uses equals, so the value's type must match: Integer 5000 does not match Long 5000.
            if (options[i] == null ? option == null : options[i].equals(option)) {
                return i;
            }
        }
        return -1;
    }
}
