/*
 * Groups seven ListenerSetting items into one shared serializable instance. Its getters cast each
 * item's value to the type the caller expects, and the create methods return each item's own view.
 * Several getter and view names do not match the item they read: smoothing reads brightness,
 * redraw reads theme, page count reads screenMode, and the convention view comes from units.
 * loadAllItems lets each item load its own value, and loadSettings and saveSettings serialize the
 * whole object, items included, to a private file.
 */
package com.mivetec.windbotdisplay.settings;

import android.content.Context;
import android.view.View;

import com.mivetec.common.model.Unit;
import com.mivetec.windbotdisplay.Helper.Logger;
import com.mivetec.windbotdisplay.enums.WctConvention;
import com.mivetec.windbotdisplay.settings.items.BrightnessSetting;
import com.mivetec.windbotdisplay.settings.items.ScreenModeSetting;
import com.mivetec.windbotdisplay.settings.items.SpeedUnitSetting;
import com.mivetec.windbotdisplay.settings.items.ThemeSetting;
import com.mivetec.windbotdisplay.settings.items.TimeSetting;
import com.mivetec.windbotdisplay.settings.items.UnitsSetting;
import com.mivetec.windbotdisplay.settings.items.WindUnitSetting;
import com.mivetec.windbotdisplay.settings.base.ListenerSetting;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class GeneralSettings implements Serializable {

    /**
     * Defaults to true, and loadSettings resets it to true when the file cannot be read.
     */
    private boolean flagEnabled = true;

    /**
     * Replaced by loadSettings on a successful read, so callers should fetch it through
     * getInstance after loading.
     */
    private static GeneralSettings me = new GeneralSettings();

    private ListenerSetting brightness;
    private ListenerSetting units;
    private ListenerSetting windUnit;
    private ListenerSetting speedUnit;
    private ListenerSetting timeSource;
    private ListenerSetting screenMode;
    private ListenerSetting theme;

    /**
     * This class assigns it only in the constructor, so getLastUpdated returns 0 unless a
     * deserialized copy holds another value.
     */
    private long lastUpdated;

    private boolean einkDisplay;

    public static GeneralSettings getInstance() {
        return me;
    }

    /**
     * The constructor is public, unlike in the other settings classes, so instances apart from the
     * shared one can be created. Each new instance builds fresh items.
     */
    public GeneralSettings() {
        brightness = new BrightnessSetting();
        units = new UnitsSetting();
        windUnit = new WindUnitSetting();
        speedUnit = new SpeedUnitSetting();
        timeSource = new TimeSetting();
        screenMode = new ScreenModeSetting();
        theme = new ThemeSetting();
        lastUpdated = 0;
    }

    /**
     * Calls load on every item in a fixed order, always passing false. The items then fill their
     * values from the given context.
     */
    public void loadAllItems(Context context) {
        brightness.load(context, false);
        units.load(context, false);
        windUnit.load(context, false);
        speedUnit.load(context, false);
        timeSource.load(context, false);
        screenMode.load(context, false);
        theme.load(context, false);
    }

    /**
     * The cast relies on timeSource holding a long-compatible value, so changing that item's value
     * type breaks this getter.
     */
    public long getTimeValue() {
        return (long) timeSource.getValue();
    }

    /**
     * Reads the brightness item, not a separate smoothing item.
     */
    public int getSmoothingLength() {
        return (int) brightness.getValue();
    }

    /**
     * Reads the theme item.
     */
    public int getRedrawTicks() {
        return (int) theme.getValue();
    }

    /**
     * Reads the screenMode item.
     */
    public int getPageCount() {
        return (int) screenMode.getValue();
    }

    public View createSmoothingView(Context context) {
        return brightness.createView(context);
    }

    /**
     * Builds the view of the units item, which is the same item getWctConvention reads.
     */
    public View createWctConventionView(Context context) {
        return units.createView(context);
    }

    public View createPageCountView(Context context) {
        return screenMode.createView(context);
    }

    public View createWindUnitView(Context context) {
        return windUnit.createView(context);
    }

    public View createSpeedUnitView(Context context) {
        return speedUnit.createView(context);
    }

    public View createTimeView(Context context) {
        return timeSource.createView(context);
    }

    public View createRedrawView(Context context) {
        return theme.createView(context);
    }

    public String getWindUnitLabel() {
        return windUnit.getLabel();
    }

    /**
     * windUnit and speedUnit are separate items, so the wind and speed units can differ.
     */
    public Unit getWindUnit() {
        return (Unit) windUnit.getValue();
    }

    public Unit getSpeedUnit() {
        return (Unit) speedUnit.getValue();
    }

    public String getSpeedUnitLabel() {
        return speedUnit.getLabel();
    }

    public WctConvention getWctConvention() {
        return (WctConvention) units.getValue();
    }

    /**
     * Logs every change at info level. einkDisplay is a plain field, so it is also saved with the
     * rest of the object.
     */
    public void setEinkDisplay(boolean val) {
        Logger.logInfo("General Settings", "Is an EINK display: " + val);
        einkDisplay = val;
    }

    public boolean isEinkDisplay() {
        return einkDisplay;
    }

    /**
     * Success replaces only the shared instance. Failure returns false and writes this instance to
     * the file after the reset below.
     */
    public Boolean loadSettings(Context context) {
        Boolean success = true;
        FileInputStream fis = null;
        ObjectInputStream ois = null;

        try {
            fis = context.openFileInput("GENERAL_SETTINGS");
            ois = new ObjectInputStream(fis);
            GeneralSettings settings = (GeneralSettings) ois.readObject();
            GeneralSettings.me = settings;
            ois.close();
            fis.close();

        } catch (Exception e) {
            success = false;
            e.printStackTrace();

            // Only flagEnabled and einkDisplay are reset before saving. The items keep whatever
            // values this instance already has.
            flagEnabled = true;
            einkDisplay = false;

            saveSettings(context);
            try {
                if (ois != null) {
                    ois.close();
                }
            } catch (Exception exception) {

            }

            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception exception) {

            }
        }

        Logger.logFinest("General Settings", "Loaded general settings: " + success);

        return success;
    }

    public Boolean saveSettings(Context context) {
        Boolean success = true;

        try {
            FileOutputStream fos = context.openFileOutput("GENERAL_SETTINGS", Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            // Writes this object along with every item it references, so all seven item classes
            // must be serializable for the save to succeed.
            oos.writeObject(this);
            oos.close();
            fos.close();

        } catch (Exception e1) {
            success = false;
            Logger.logSevere("General Settings", "Failed to write settings to file");
            e1.printStackTrace();
        }

        Logger.logFinest("General Settings", "Saved general settings: " + success);

        return success;
    }

    public void setFlagEnabled(boolean val) {
        flagEnabled = val;
    }

    public boolean isFlagEnabled() {
        return flagEnabled;
    }

    /**
     * Returns the value set by the constructor or restored from the file.
     */
    public long getLastUpdated() {
        return lastUpdated;
    }

}
