package com.mivetec.windbotdisplay.settings;

import android.content.Context;

import com.mivetec.common.model.Unit;
import com.mivetec.windbotdisplay.Helper.UnitConversion;
import com.mivetec.windbotdisplay.enums.DataField;
import com.mivetec.windbotdisplay.enums.SettingKind;

import java.io.Serializable;

/**
 *
 * CONCEPT:
 *      A local settings class.
 *      Will hold a instance of all sub-settings classes (e.g. graphs, alarms, primary page)
 *      Sub-settings classes are singletons in themselves (for syncing purposes)
 *      A call to save all settings will instruct sub-settings to save themselves.
 */

public class Settings implements Serializable {

    /**
     * Singleton holding the sub-settings.
     *  Settings can be loaded in and saved with
     * {@link #save(Context)}
     * {@link #initialize(Context)}
     * */
    private static Settings instance = new Settings();

    /**
     * Transient fields are not serialized; initialized always reads false after deserialization.
     */
    public transient Context context;

    private LoggingSettings loggingSettings;
    private GeneralSettings generalSettings;
    private AccountSettings accountSettings;
    private DeviceSettings deviceSettings;

    private GraphSettings graphSettings;
    private NumericalSettings numericalSettings;
    private MapSettings mapSettings;
    private WctSettings wctSettings;

    private final String settingsName = "Settings";

    /**
     *
     * @return singleton instance of settings
     */
    public static Settings getInstance () {
        return instance;
    }

    public transient boolean initialized = false;
    /**
     * Blank constructor
     */
    private Settings(){}

    /**
     * Loads the relevant sub-settings.
     * Will create any blank or required persisting settings
     * @param c (context) Needed to save file onto system
     */
    public Boolean initialize (Context c) {

        LoggingSettings.getInstance().loadSettings(c);
        this.loggingSettings = LoggingSettings.getInstance();
        // Re-applies the stored level so that it takes effect now, with the context.
        loggingSettings.setLogLevel(loggingSettings.getLogLevel(), c);

        GeneralSettings.getInstance().loadSettings(c);
        this.generalSettings = GeneralSettings.getInstance();

        AccountSettings.getInstance().loadSettings(c);
        this.accountSettings = AccountSettings.getInstance();

        DeviceSettings.getInstance().loadSettings(c);
        this.deviceSettings = DeviceSettings.getInstance();
        // Stored connections are dropped on every start.
        deviceSettings.clearConnections();

        NumericalSettings.getInstance().load(c);
        // Captured after load, since load swaps NumericalSettings' static instance.
        this.numericalSettings = NumericalSettings.getInstance();

        GraphSettings.getInstance().loadSettings(c);
        this.graphSettings = GraphSettings.getInstance();
        // Graph averages and constants are reset after loading, so they never survive a restart.
        graphSettings.resetAverages();
        graphSettings.resetConstants();

        WctSettings.getInstance().load(c);
        this.wctSettings = WctSettings.getInstance();

        MapSettings.getInstance().loadSettings(c);
        this.mapSettings = MapSettings.getInstance();

        // DeviceSettings is loaded a second time after the others. deviceSettings still refers
        // to the instance captured earlier.
        DeviceSettings.getInstance().loadSettings(c);

        return true;
    }

    /**
     * Sets eInk display variable.
     * @param bool boolean for eInk
     */
    public void setEinkDisplay (boolean bool) {
        GeneralSettings.getInstance().setEinkDisplay(bool);
    }

    /**
     * GETTER for einkDisplay
     * @return boolean for eInk
     */
    public boolean isEinkDisplay() {
        return GeneralSettings.getInstance().isEinkDisplay();
    }

    /**
     * Saves the settings.
     * Update all settings through relevant sub-setting save
     * @param c (context) Needed for system file save
     */
    public Boolean save(Context c){

        if(c != null) {
            GeneralSettings.getInstance().saveSettings(c);

            AccountSettings.getInstance().saveSettings(c);

            DeviceSettings.getInstance().saveSettings(c);

            LoggingSettings.getInstance().saveSettings(c);

            NumericalSettings.getInstance().writeToFile(c);
            GraphSettings.getInstance().saveSettings(c);

            WctSettings.getInstance().save(c);

            MapSettings.getInstance().saveSettings(c);
        }
        return true;
    }

    /**
     * NumericalSettings class holds the settings of the numerical display.
     * i.e (Displayed units, Source ID, Labels, etc)
     * @return NumericalSettings instance
     */
    public NumericalSettings getNumericalSettings () { return numericalSettings;}

    public GraphSettings getGraphSettings () { return graphSettings; }

    public MapSettings getMapSettings () { return mapSettings; }

    public WctSettings getWctSettings () { return wctSettings; }

    /**
     * @return GeneralSettings instance
     */
    public GeneralSettings getGeneralSettings () {
        // Reads the live singleton rather than the stored field, so it stays current after
        // reloads.
        return GeneralSettings.getInstance();
    }

    /**
     * Gives available names for each {@link com.mivetec.windbotdisplay.enums.SettingKind} for listing.
     * @param kind indicating the current selected page type
     * @return String[] containing relevant names of options
     */
    public String[] getFieldNames (SettingKind kind) {
        String[] names;
        // List order defines selection indexes: TIME is 5, and graph lists use only the first five
        // entries.
        names = kind == SettingKind.NUMERICAL ? new String[]{"TWD", "TWS", "COG", "SOG", "HDG", "TIME", "POSITION", "AWA", "AWS", "DTL", "TTL"}:
                kind == SettingKind.GRAPH ? new String[]{"TWD", "TWS", "COG", "SOG", "HDG"} : new String[0];

        return names;
    }

    /**
     * Only GRAPH kinds look up a type; every other kind maps to NIL and therefore to index 0.
     */
    public int getFieldIndex (SettingKind kind, String id) {
        DataField type = DataField.NIL;
        if (kind == SettingKind.GRAPH) {
            type = graphSettings.getGraphType(id);
        }
        int index;
        switch (type) {
            case TWD:
                index = 0;
                break;
            case TWS:
                index = 1;
                break;
            case COG:
                index = 2;
                break;
            case SOG:
                index = 3;
                break;
            case HDG:
                index = 4;
                break;
            // Index 5 (TIME) has no case and falls to the default 0. AWD maps to the AWA slot at
            // 7.
            case POSITION:
                index = 6;
                break;
            case AWD:
                index = 7;
                break;
            case AWS:
                index = 8;
                break;
            case DISTANCE_TO_LINE:
                index = 9;
                break;
            case TIME_TO_LINE:
                index = 10;
                break;
            default:
                index = 0;
                break;
        }
        return index;
    }

    /**
     * Provides the graph IDS for selecting in the flat UI Option
     * @param kind to tell which view we are in
     * @return String[] containing relevant IDs for the views
     */
    public String[] getGraphOptions (SettingKind kind) {
        // Returns null for any kind other than GRAPH.
        String[] options = null;
        switch (kind) {
            case GRAPH:
                options= graphSettings.getGraphIds();
                break;
        }
        return options;
    }

    /**
     * Provides labels for the seperate views
     * @param kind to tell which view we are in
     * @param id identifies the view
     * @return String containing relevant title for label
     */
    public String getLabel (SettingKind kind, String id){
        // Kinds with no case return the literal "NULL".
        String result = "NULL";
        switch (kind) {
            case GRAPH:
                result = graphSettings.getGraphTitle(id);
                break;
            case WCT:
                result = "";
                break;

        }
        return result;
    }

    /**
     * Provides value for switches
     * @param kind to tell which view we are in
     * @param id identifies the view
     * @return int for setting the on/off state for switch settings
     */
    public int getValue (SettingKind kind, String id) {
        // -999 marks kinds that have no switch value.
        int result = -999;
        switch (kind) {
            case GRAPH:
                result = graphSettings.getGraphValue(id);
                break;
            case WCT:
                result = wctSettings.getState();
                break;
        }
        return result;
    }

    /**
     * Saves value for switches
     * @param kind to tell which view we are in
     * @param id identifies the view
     * @param val int for setting the on/off state for switch settings
     */
    public void setValue(SettingKind kind, String id, int val) {
        switch (kind) {
            case GRAPH:
                graphSettings.setGraphValue(id, val);
                break;
            case WCT:
                wctSettings.setState(val);
                break;
        }
    }

    /**
     * Saves value for field selections
     * @param index to tell which option has been selected
     * @param kind to tell which view we are in
     * @param id identifies the view
     * @return whether the index was able to change or not
     */
    public boolean setFieldByIndex (int index, SettingKind kind, String id) {
        if (kind == SettingKind.GRAPH) {
            switch (index) {
                case 0:
                    graphSettings.setGraphType(DataField.TWD, id);
                    break;
                case 1:
                    graphSettings.setGraphType(DataField.TWS, id);
                    break;
                case 2:
                    graphSettings.setGraphType(DataField.COG, id);
                    break;
                case 3:
                    graphSettings.setGraphType(DataField.SOG, id);
                    break;
                case 4:
                    graphSettings.setGraphType(DataField.HDG, id);
                    break;
            }
        }
        return true;
    }

    /**
     * Saves value for unit, (speed, distance, time)
     * @param index to tell which option has been selected
     * @param kind to tell which view we are in
     * @param id identifies the view
     */
    public void setUnitByIndex (int index, SettingKind kind, String id) {
        if (kind == SettingKind.GRAPH) {
            DataField type = graphSettings.getGraphType(id);
            if (!UnitConversion.isDirectionType(type)) {
                if (UnitConversion.isSpeedType(type)){
                    switch (index) {
                        case 0:
                            graphSettings.setGraphUnits(Unit.KN, id);
                            break;
                        case 1:
                            graphSettings.setGraphUnits(Unit.MS, id);
                            break;
                        case 2:
                            graphSettings.setGraphUnits(Unit.KPH, id);
                            break;
                        case 3:
                            graphSettings.setGraphUnits(Unit.MPH, id);
                            break;
                        case 4:
                            graphSettings.setGraphUnits(Unit.MMIN, id);
                            break;
                    }
                } else if (UnitConversion.isDistanceType(type)) {
                    switch (index) {
                        case 0:
                            graphSettings.setGraphUnits(Unit.M, id);
                            break;
                        case 1:
                            graphSettings.setGraphUnits(Unit.NMI, id);
                            break;
                    }
                } else {
                    switch (index) {
                        case 0:
                            graphSettings.setGraphUnits(Unit.TIME_UTC, id);
                            break;
                        case 1:
                            graphSettings.setGraphUnits(Unit.TIME_LOCAL, id);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Provides unit label for the available option
     * @param kind to tell which view we are in
     * @param id identifies the view
     * @return String containing relevant label for units
     */
    public String getUnitLabel (SettingKind kind, String id) {
        DataField type = DataField.NIL;
        if (kind == SettingKind.GRAPH) {
            type = graphSettings.getGraphType(id);
        }
        // For a non-GRAPH kind the type is NIL, and the label follows whatever the UnitConversion
        // checks say about NIL.
        return UnitConversion.isSpeedType(type) || UnitConversion.isPositionType(type) || type == DataField.DISTANCE_TO_LINE || type == DataField.TIME_TO_LINE ? "Units" :
                UnitConversion.isDirectionType(type) ? "Convention" :
                    "Time Zone";
    }

    /**
     * Provides units for the options field type
     * @param kind to tell which view we are in
     * @param id identifies the view
     * @return String[] containing relevant options for units
     */
    public String[] getUnitOptions (SettingKind kind, String id) {
        DataField type = DataField.NIL;
        if (kind == SettingKind.GRAPH) {
            type = graphSettings.getGraphType(id);
        }
        // The speed list has four entries, while getUnitIndex and setUnitByIndex also accept MMIN
        // at index 4.
        return UnitConversion.isSpeedType(type) ? new String[]{UnitConversion.unitSymbol(Unit.KN),UnitConversion.unitSymbol(Unit.MS),UnitConversion.unitSymbol(Unit.KPH),UnitConversion.unitSymbol(Unit.MPH)} :
                UnitConversion.isDirectionType(type)? new String[]{GeneralSettings.getInstance().getWindUnitLabel()} :
                UnitConversion.isDistanceType(type) ? new String[]{"m", "nmi"} :
                type == DataField.TIME_TO_LINE ? new String[]{"SECONDS"} :
                type == DataField.POSITION ? new String[]{"LAT/LON"} :
                    new String[]{"UTC", "Local"};
    }

    /**
     * Provides unit index for the available option
     * @param kind to tell which view we are in
     * @param id identifies the view
     * @return int containing index of selected option
     */
    public int getUnitIndex (SettingKind kind, String id) {
        DataField type = DataField.NIL;
        Unit unit = Unit.NIL;
        if (kind == SettingKind.GRAPH) {
            type = graphSettings.getGraphType(id);
            unit = graphSettings.getGraphUnits(id);
        }
        if (UnitConversion.isSpeedType(type)) {
            switch (unit) {
                case KN:
                    return 0;
                case MS:
                    return 1;
                case KPH:
                    return 2;
                case MPH:
                    return 3;
                case MMIN:
                    return 4;
            }
        } else if (UnitConversion.isDirectionType(type)) {
                // Direction types have a single option.
                return 0;
        } else if (UnitConversion.isDistanceType(type)) {
            switch (unit) {
                case M:
                    return 0;
                case NMI:
                    return 1;
            }
        } else if (UnitConversion.isPositionType(type)) {
            switch (unit) {
                case LATLON:
                    return 0;
            }
        } else {
            switch (unit) {
                case TIME_UTC:
                    return 0;
                case TIME_LOCAL:
                    return 1;
            }
        }
        return 0;
    }
}
