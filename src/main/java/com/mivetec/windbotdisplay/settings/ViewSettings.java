/*
 * Holds the display settings for one numerical value: an id string, a source id, a label, a
 * DataValue with type and units, and a mod360 flag. For SettingKind.NUMERICAL it also owns a
 * UnitsSetting and a TypeSetting, and setup makes this object their listener. Each option change
 * flows through onChange into applyUnits, which copies the option values into the DataValue before
 * the outer listener is told. viewId and the ViewHelper are transient, so after deserialization
 * createView rebuilds the helper.
 */
package com.mivetec.windbotdisplay.settings;

import android.content.Context;
import android.view.View;

import com.mivetec.common.model.Unit;
import com.mivetec.windbotdisplay.Helper.DataValue;
import com.mivetec.windbotdisplay.Helper.Logger;
import com.mivetec.windbotdisplay.enums.DataField;
import com.mivetec.windbotdisplay.enums.SettingKind;
import com.mivetec.windbotdisplay.settings.views.ViewHelper;
import com.mivetec.windbotdisplay.settings.base.ListenerSetting;
import com.mivetec.windbotdisplay.settings.base.SettingsListener;
import com.mivetec.windbotdisplay.settings.options.TypeSetting;
import com.mivetec.windbotdisplay.settings.options.UnitsSetting;

import java.io.Serializable;

/**
 * Representation of a sub-setting for view settings.
 * Used for the workings of Numerical view
 */
public class ViewSettings implements SettingsListener, Serializable {

    private String idString;
    private transient int viewId;
    private int sourceId;
    private String label;
    private DataValue settings;
    private boolean mod360;

    private transient ListenerSetting view;
    private ListenerSetting firstSetting, secondSetting;

    private SettingsListener listener;

    public ViewSettings() { }

    /**
     * Passes SettingKind.NIL and no listener, so no option settings are built and getFirstView and
     * getSecondView return null.
     */
    public ViewSettings(String idString, int viewId, int sourceId, String label, DataValue settings, boolean mod360) {
        this(idString, viewId, sourceId, label, settings, mod360, SettingKind.NIL, null);
    }

    public ViewSettings (String idString, int viewId, int sourceId, String label, DataValue settings, boolean mod360, SettingKind kind, SettingsListener listener) {
        this.idString = idString;
        this.viewId = viewId;
        this.sourceId = sourceId;
        this.label = label;
        this.settings = settings;
        this.mod360 = mod360;

        // Built from the sorted device list as it stands at construction time.
        this.view = new ViewHelper(DeviceSettings.getInstance().getSortedDevices(), this);
        // settings must not be null here, because its type and units seed the current values of
        // the two options.
        if (kind == SettingKind.NUMERICAL)
        {
            this.firstSetting = new UnitsSetting(this);
            firstSetting.setCurrent(settings.type);
            this.secondSetting = new TypeSetting(settings.type, this);
            secondSetting.setCurrent(settings.units);
        }

        this.listener = listener;
    }

    /**
     * Must run before option changes can reach this object. When both options exist, the units
     * returned by TypeSetting.setType for the current type replace the DataValue's units.
     */
    public void setup (){
        Logger.logFinest("View Settings", "Setting up View settings");
        if (firstSetting != null) firstSetting.setListener(this);
        if (secondSetting != null) secondSetting.setListener(this);
        if (secondSetting != null && firstSetting != null) {
            Logger.logFinest("View Settings", "resetting units");
            settings.setUnits(((TypeSetting) secondSetting).setType(settings.type));
        }
    }

    @Override
    public String toString() {
        return "ViewSettings{" +
                "IDString='" + idString + '\'' +
                ", viewID=" + viewId +
                ", sourceID=" + sourceId +
                ", label='" + label + '\'' +
                ", type and units=" + settings +
                ", mod360=" + mod360 +
                '}';
    }

    public View createView (Context context) {
        // The transient view is null after deserialization, so it is recreated here from the
        // current sorted devices.
        if (view == null)
        {
            view = new ViewHelper(DeviceSettings.getInstance().getSortedDevices(), this);
        }
        return view.createView(context);
    }

    public View getFirstView (Context context) {
        return firstSetting != null ? firstSetting.createView(context) : null;
    }

    public View getSecondView (Context context) {
        return secondSetting != null ? secondSetting.createView(context) : null;
    }

    /**
     * Requires both options to exist. TypeSetting is first given the type chosen in firstSetting;
     * then that type and secondSetting's current unit are copied, in that order, into the
     * DataValue.
     */
    public void applyUnits () {
        ((TypeSetting)secondSetting).setType((DataField) firstSetting.getCurrent());
        settings.setType((DataField) firstSetting.getCurrent());
        settings.setUnits((Unit) secondSetting.getCurrent());
    }

    @Override
    public void onChange(Object changed) {
        // Without both options, only the outer listener is told of the change.
        if (firstSetting != null && secondSetting != null)
        {
            this.applyUnits();
        }

        // Passes this object rather than the changed option, so NumericalSettings.onChange
        // broadcasts this object's id string as the target.
        if (listener != null) listener.onChange(this);
    }

    public String getIdString() {
        return idString;
    }

    public void setViewId(int viewID) {
        this.viewId = viewID;
    }

    public int getSourceId() {
        return sourceId;
    }

    public void setSourceId(int sourceID) {
        this.sourceId = sourceID;
    }

    public String getLabel() {
        return label;
    }

    public DataValue getSettings() {
        return settings;
    }

    public boolean isMod360() {
        return mod360;
    }

    public void setMod360 (boolean mod360)
    {
        this.mod360 = mod360;
    }
}
