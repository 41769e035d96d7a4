/*
 * Holds the WCT options as a serializable singleton: range, interval, a speed unit, an integer
 * state and an enabled flag, while the direction unit and convention are read from
 * GeneralSettings. List screens work by position. Each get...Options array is paired with a
 * get...Index method that maps the stored value to its position, and a set...Index method that
 * maps a position back to a value. The range, interval, unit and enabled setters send a
 * "WCT_settings_changed" local broadcast, and load and save move the whole object through the
 * private file WCT_SETTINGS.
 */
package com.mivetec.windbotdisplay.settings;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.mivetec.common.model.Unit;
import com.mivetec.windbotdisplay.Activities.MainActivity;
import com.mivetec.windbotdisplay.Helper.Logger;
import com.mivetec.windbotdisplay.Helper.UnitConversion;
import com.mivetec.windbotdisplay.enums.WctConvention;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class WctSettings implements Serializable {

    /**
     * Range and interval are stored as values, not indexes. The index getters recognise only the
     * values listed in the option arrays.
     */
    private int range, interval;
    private Unit unit;
    /**
     * Read and written through Settings.getValue and setValue for SettingKind.WCT; unlike the
     * other setters, setState sends no broadcast.
     */
    private int state = 0;
    private boolean enabled = false;

    /**
     * The default instance has range 10, interval 30, knots, state 0 and is disabled; a successful
     * load replaces it.
     */
    private static WctSettings instance = new WctSettings(10, 30, Unit.KN);

    public static WctSettings getInstance () {
        return instance;
    }

    public WctSettings (int range, int interval, Unit units) {
        this.range = range;
        this.interval = interval;
        this.unit = units;
    }

    public int getRange() {
        return range;
    }

    public void setRange(int range) {
        // The value is stored without checking and then broadcast; setInterval and setUnit below
        // follow the same pattern.
        this.range = range;
        notifyChange();
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
        notifyChange();
    }

    public void setEnabledIndex (int index) {
        // Index 0 matches "ON" in getOnOffOptions and enables the feature; every other index
        // disables it.
        this.enabled = index == 0;
        notifyChange();
    }

    public Unit getDirectionUnit () {
        return GeneralSettings.getInstance().getWindUnit();
    }

    public Unit getUnit () {
        return this.unit;
    }

    public void setUnit (Unit unit)  {
        this.unit = unit;
        notifyChange();
    }

    public WctConvention getWctConvention () {
        return GeneralSettings.getInstance().getWctConvention();
    }

    public String[] getUnitOptions () {
        // The order KN, MS, KPH, MPH, MMIN must match getUnitIndex and setUnitIndex. Reordering
        // would break the mapping between list position and stored unit.
        return new String[]{UnitConversion.unitSymbol(Unit.KN),UnitConversion.unitSymbol(Unit.MS),UnitConversion.unitSymbol(Unit.KPH),UnitConversion.unitSymbol(Unit.MPH),UnitConversion.unitSymbol(Unit.MMIN)};
    }

    public String[] getRangeOptions () {
        // Position i here is the value that setRangeIndex(i) stores: index 4 gives 50, and
        // getRangeIndex() then returns 4 again. getRangeUnits has one label per entry, so the two
        // arrays must stay the same length.
        return new String[]{"5", "10", "20", "30", "50", "75", "100"};
    }
    public String[] getRangeUnits () {
        return new String[]{"Metres","Metres","Metres","Metres","Metres","Metres","Metres"};
    }

    public String[] getIntervalOptions () {
        // Intervals use the same scheme: index 3 stores 45, and getIntervalIndex maps 45 back to
        // 3. getIntervalUnits must keep one label per entry.
        return new String[]{"10", "20", "30", "45", "60", "90", "120"};
    }
    public String[] getIntervalUnits () {
        return new String[]{"Seconds","Seconds","Seconds","Seconds","Seconds","Seconds","Seconds"};
    }

    public String[] getOnOffOptions () {
        return new String[]{"ON", "OFF"};
    }

    /**
     * Inverse of setEnabledIndex: 0 means on and 1 means off.
     */
    public int getEnabledIndex () {return enabled ? 0 : 1;}

    public boolean isEnabled () { return enabled; }

    public int getUnitIndex () {
        // Returns 999 for a unit outside the five listed options.
        int unitIndex = 999;
        switch (unit) {
            case KN:
                unitIndex = 0;
                break;
            case MS:
                unitIndex = 1;
                break;
            case KPH:
                unitIndex = 2;
                break;
            case MPH:
                unitIndex = 3;
                break;
            case MMIN:
                unitIndex = 4;
                break;
        }
        return unitIndex;
    }

    public int getRangeIndex () {
        // Returns 999 for a range not in the list, such as 15, so no list position is selected.
        int rangeIndex = 999;
        switch (range){
            case 5:
                rangeIndex = 0;
                break;
            case 10:
                rangeIndex = 1;
                break;
            case 20:
                rangeIndex = 2;
                break;
            case 30:
                rangeIndex = 3;
                break;
            case 50:
                rangeIndex = 4;
                break;
            case 75:
                rangeIndex = 5;
                break;
            case 100:
                rangeIndex = 6;
                break;
        }
        return rangeIndex;
    }

    public int getIntervalIndex () {
        // Returns 999 for an interval not in the list, such as 15.
        int intervalIndex = 999;
        switch (interval){
            case 10:
                intervalIndex = 0;
                break;
            case 20:
                intervalIndex = 1;
                break;
            case 30:
                intervalIndex = 2;
                break;
            case 45:
                intervalIndex = 3;
                break;
            case 60:
                intervalIndex = 4;
                break;
            case 90:
                intervalIndex = 5;
                break;
            case 120:
                intervalIndex = 6;
                break;
        }
        return intervalIndex;
    }

    //SETTERS

    public void setUnitIndex (int index) {
        // Indexes outside 0 to 4 leave the unit unchanged and send no broadcast.
        switch (index) {
            case 0:
                this.setUnit(Unit.KN);
                break;
            case 1:
                this.setUnit(Unit.MS);
                break;
            case 2:
                this.setUnit(Unit.KPH);
                break;
            case 3:
                this.setUnit(Unit.MPH);
                break;
            case 4:
                this.setUnit(Unit.MMIN);
                break;
        }
    }

    public void setRangeIndex (int index){
        // Indexes outside 0 to 6 leave the range unchanged and send no broadcast.
        switch (index) {
            case 0:
                this.setRange(5);
                break;
            case 1:
                this.setRange(10);
                break;
            case 2:
                this.setRange(20);
                break;
            case 3:
                this.setRange(30);
                break;
            case 4:
                this.setRange(50);
                break;
            case 5:
                this.setRange(75);
                break;
            case 6:
                this.setRange(100);
                break;
        }
    }

    public void setIntervalIndex (int index) {
        // Indexes outside 0 to 6 leave the interval unchanged and send no broadcast.
        switch (index) {
            case 0:
                this.setInterval(10);
                break;
            case 1:
                this.setInterval(20);
                break;
            case 2:
                this.setInterval(30);
                break;
            case 3:
                this.setInterval(45);
                break;
            case 4:
                this.setInterval(60);
                break;
            case 5:
                this.setInterval(90);
                break;
            case 6:
                this.setInterval(120);
                break;
        }
    }


    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    //Sending Notification on Change

    private void notifyChange () {
        Logger.logFine("WCT Settings", "Sending WCT settings change notification");
        // The broadcast names no field, so receivers must re-read the settings.
        // MainActivity.appContext must be set before any setter runs.
        Intent notification = new Intent("WCT_settings_changed");
        notification.putExtra("sender_id", 999);
        LocalBroadcastManager.getInstance(MainActivity.appContext).sendBroadcast(notification);
    }


    //Saving and Loading

    public Boolean load(Context context) {
        // On success, replaces the static instance, so callers must call getInstance() again
        // afterwards, as Settings.initialize does.
        Boolean loaded = false;
        FileInputStream in = null;
        ObjectInputStream oin = null;
        try {
            in = context.openFileInput("WCT_SETTINGS");
            oin = new ObjectInputStream(in);
            instance = (WctSettings) oin.readObject();
            oin.close();
            in.close();
            loaded = true;
        } catch (Exception e) {
            e.printStackTrace();
            // Any read failure, including a missing file, restores the defaults and attempts a
            // save so the file exists next time. Errors while closing the streams are ignored.
            instance = new WctSettings(10, 30, Unit.KN);
            save(context);
            if (oin != null) {
                try {
                    oin.close();
                } catch (Exception e1) {}
            }

            if (in != null) {
                try {
                    in.close();
                } catch (Exception e1) {}
            }
            loaded = false;
        }
        Logger.logFinest("WCT Settings", "Loaded WCT settings: " + loaded);
        return loaded;
    }

    public Boolean save(Context c) {
        Boolean saved = false;
        try {
            // Overwrites WCT_SETTINGS in private mode with this object. A failure is logged as
            // severe and returns false.
            FileOutputStream fOut = c.openFileOutput("WCT_SETTINGS", Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fOut);
            oos.writeObject(this);
            oos.close();
            fOut.close();
            saved = true;
        } catch (Exception e) {
            Logger.logSevere("WCT Settings", "Failed to write settings to file");
            e.printStackTrace();
            saved = false;
        }
        Logger.logFinest("WCT Settings", "Saved WCT settings: " + saved);
        return saved;
    }

}
