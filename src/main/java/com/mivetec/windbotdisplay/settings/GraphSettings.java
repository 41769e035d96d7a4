/*
 * Holds the per-graph display settings in one shared object, keyed by graph id: each graph's view
 * settings, averaging window, constant line, min and max alarm and manual axis range, plus a time
 * zone and a wind-plot flag shared by all graphs. Setters change a map and then send a local
 * broadcast whose target is the graph id or "all", so the listening graphs pick up the change.
 * Option arrays and index methods translate between positions in settings-screen choice lists and
 * the stored values. The object is saved and loaded whole with Java serialization. Loading swaps
 * the static instance, and any map may come back null, so each access first re-creates a missing
 * map.
 */
package com.mivetec.windbotdisplay.settings;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.mivetec.common.model.Unit;
import com.mivetec.windbotdisplay.Activities.MainActivity;
import com.mivetec.windbotdisplay.Helper.DataValue;
import com.mivetec.windbotdisplay.Helper.GraphConstant;
import com.mivetec.windbotdisplay.Helper.Logger;
import com.mivetec.windbotdisplay.Helper.UnitConversion;
import com.mivetec.windbotdisplay.enums.ConstantType;
import com.mivetec.windbotdisplay.enums.DataField;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class GraphSettings implements Serializable
{
    /**
     * Created eagerly with defaults. loadSettings replaces it on success and on failure, so a
     * reference fetched before loading keeps pointing at the old object.
     */
    private static GraphSettings instance = new GraphSettings(2);
    private boolean                 plotWind         = false;
    private Unit              timeZone         = Unit.TIME_LOCAL;
    /**
     * Keyed by graph id. getGraph adds a default entry for an unknown id, so even reading can grow
     * this map.
     */
    private Map<String, ViewSettings> graphs           = new LinkedHashMap<>();
    /**
     * Averaging window per graph in milliseconds, e.g. 30000 for the 30 second choice. An absent
     * id means no averaging.
     */
    private Map<String, Integer> averages = new LinkedHashMap<>();
    private Map<String, GraphConstant> constants        = new LinkedHashMap<>();
    /**
     * Transient, so it is neither saved nor restored. After loadSettings it is null and every user
     * re-creates it before use, which leaves all graphs on automatic scaling after a restart.
     */
    private transient Map<String, AutoScaleBounds> autoScaleBounds = new LinkedHashMap<>();
    /**
     * Min and max alarm values per graph. addValue refuses a value already used by the graph's
     * constant, min or max alarm, so the three never hold equal values for one graph.
     */
    private Map<String, GraphConstant> minAlarms        = new LinkedHashMap<>();
    private Map<String, GraphConstant> maxAlarms        = new LinkedHashMap<>();

    /**
     * Manual y-axis range of one graph. setAutoScaleBounds checks both numbers before one is
     * built.
     */
    private class AutoScaleBounds implements Serializable
    {
        int lower;
        int upper;

        public AutoScaleBounds(int lower, int upper)
        {
            this.lower = lower;
            this.upper = upper;
        }
    }

    public static GraphSettings getInstance()
    {
        return instance;
    }

    /**
     * Gives every direction-type graph the wind unit from GeneralSettings, and other graphs keep
     * their units. No broadcast is sent, so graphs see the new unit only when they next read their
     * settings.
     */
    public void refreshAxes()
    {
        if (graphs != null)
        {
            for (Map.Entry<String, ViewSettings> entry : graphs.entrySet())
            {
                if (UnitConversion.isDirectionType(entry.getValue().getSettings().type))
                {
                    entry.getValue().getSettings().setUnits(GeneralSettings.getInstance().getWindUnit());
                }
            }
        }
    }

    public GraphSettings(int version)
    {
        timeZone = Unit.TIME_LOCAL;
    }

    /**
     * The has* checks re-create a null map before the lookup. They are the path the other methods
     * use to read a map that may be missing after loading, and they never add an entry.
     */
    public boolean hasGraph(String graphId)
    {
        if (graphs == null)
        {
            graphs = new LinkedHashMap<>();
        }
        return graphs.containsKey(graphId);
    }

    public boolean hasAverage(String graphId)
    {
        if (averages == null)
        {
            averages = new LinkedHashMap<>();
        }
        return averages.containsKey(graphId);
    }

    public boolean hasConstant(String graphId)
    {
        if (constants == null)
        {
            constants = new LinkedHashMap<>();
        }
        return constants.containsKey(graphId);
    }

    public boolean hasMinAlarm(String graphId)
    {
        if (minAlarms == null)
        {
            minAlarms = new LinkedHashMap<>();
        }
        return minAlarms.containsKey(graphId);
    }

    public boolean hasMaxAlarm(String graphId)
    {
        if (maxAlarms == null)
        {
            maxAlarms = new LinkedHashMap<>();
        }
        return maxAlarms.containsKey(graphId);
    }

    /**
     * Unlike the has* checks, this stores a default ViewSettings under an unknown id. After one
     * call, hasGraph(graphId) is true and the id appears in getGraphIds.
     */
    public ViewSettings getGraph(String graphId)
    {
        if (graphs == null)
        {
            graphs = new LinkedHashMap<>();
        }
        if (!graphs.containsKey(graphId))
        {
            ViewSettings viewSettings = new ViewSettings(graphId, -999, -999,
                                                         null, new DataValue(DataField.TWD, Unit.TRUE), false);
            graphs.put(graphId, viewSettings);

        }
        return graphs.get(graphId);
    }

    public void putGraph(String graphId, ViewSettings viewSettings)
    {
        if (graphs == null)
        {
            graphs = new LinkedHashMap<>();
        }
        graphs.put(graphId, viewSettings);
    }

    /**
     * Ids come back in the map's iteration order, which is insertion order for the LinkedHashMap
     * created here.
     */
    public String[] getGraphIds()
    {
        return graphs.keySet().toArray(new String[graphs.size()]);
    }

    public void setVersion(int revision)
    {
    }

    /**
     * The graph picked in the settings drawer. Not saved.
     */
    private transient String selectedKey;

    public void setSelectedKey(String graphId)
    {
        this.selectedKey = graphId;
    }

    /**
     * An unknown id yields the literal text "NULL", not a null reference, and no entry is created.
     */
    public String getGraphTitle(String graphId)
    {
        if (!hasGraph(graphId))
        {
            return "NULL";
        }
        return graphs.get(graphId).getLabel();
    }

    /**
     * An unknown id is ignored without a message. A known id is updated and then redrawn in full.
     */
    public void setGraphType(DataField type, String graphId)
    {
        if (hasGraph(graphId))
        {
            graphs.get(graphId).getSettings().setType(type);
            Logger.logFinest("Graph Settings", "Setting type");
            sendFullRedraw(graphId);
        }
    }

    /**
     * An unknown id logs a severe message and maps to DataField.NIL instead of creating an entry
     * as getGraph would.
     */
    public DataField getGraphType(String graphId)
    {
        DataField type;
        if (!hasGraph(graphId))
        {
            Logger.logSevere("Graph Settings", "Has no settings for id: " + graphId);
            type = DataField.NIL;
        }
        else
        {
            type = graphs.get(graphId).getSettings().type;
        }
        return type;
    }


    public void setGraphUnits(Unit units, String graphId)
    {
        if (hasGraph(graphId))
        {
            graphs.get(graphId).getSettings().setUnits(units);
            sendFullRedraw(graphId);
        }
    }

    public Unit getGraphUnits(String graphId)
    {
        if (!hasGraph(graphId))
        {
            return Unit.NIL;
        }
        return graphs.get(graphId).getSettings().units;
    }

    public int getSmoothingLength()
    {
        return GeneralSettings.getInstance().getSmoothingLength();
    }

    public void setAverage(String graphId, int average)
    {
        if (averages == null)
        {
            averages = new LinkedHashMap<>();
        }
        averages.put(graphId, average);
        sendAverageChange(graphId);
    }

    /**
     * Returns 0, the no-averaging value, when the id has no entry. Otherwise the stored Integer is
     * unboxed.
     */
    public int getAverage(String graphId)
    {
        if (!hasAverage(graphId))
        {
            return 0;
        }
        return averages.get(graphId);
    }

    /**
     * Unlike getGraph, an unknown id is not added here.
     */
    public int getGraphValue(String graphId)
    {
        if (!hasGraph(graphId))
        {
            return -999;
        }
        return graphs.get(graphId).getSourceId();
    }

    public void setGraphValue(String graphId, int id)
    {
        if (hasGraph(graphId))
        {
            graphs.get(graphId).setSourceId(id);
            sendFullRedraw(graphId);
        }
    }

    public long getTimeWindow()
    {
        return GeneralSettings.getInstance().getTimeValue();
    }

    public Unit getTimeZone()
    {
        return timeZone;
    }

    /**
     * Only TIME_LOCAL and TIME_UTC are stored. Any other unit is logged and the old zone is kept,
     * yet every graph is still told to redraw.
     */
    public void setTimeZone(Unit timeZone)
    {
        if (timeZone == Unit.TIME_LOCAL)
        {
            this.timeZone = timeZone;
        }
        else if (timeZone == Unit.TIME_UTC)
        {
            this.timeZone = timeZone;
        }
        else
        {
            Logger.logSevere("Graph Settings", "Invalid timezone");
        }
        sendFullRedraw("all");
    }

    /**
     * Removes the manual range and, if one existed, broadcasts a return to automatic scaling. The
     * graph's constant, min and max alarm are then each re-sent with the adding flag false,
     * whether or not a range was removed.
     */
    public void clearAutoScale(String graphId)
    {
        if (autoScaleBounds == null)
        {
            autoScaleBounds = new LinkedHashMap<>();
        }
        if (autoScaleBounds.containsKey(graphId))
        {
            autoScaleBounds.remove(graphId);
            sendAutoScaleChange(null, graphId, true);
        }
        reapplyConstant(graphId);
        reapplyMinAlarm(graphId);
        reapplyMaxAlarm(graphId);
    }

    public String[] getYesNoOptions()
    {
        return new String[]{"YES", "NO"};
    }

    public boolean isPlotWind()
    {
        return plotWind;
    }

    /**
     * Index into getYesNoOptions: 0 is "YES" (plot wind) and 1 is "NO".
     */
    public int getPlotWindIndex()
    {
        return plotWind ? 0 : 1;
    }

    /**
     * Any index other than 0 counts as NO. The new flag is then broadcast to all graphs.
     */
    public void setPlotWindIndex(int i)
    {
        if (i == 0)
        {
            plotWind = true;
        }
        else
        {
            plotWind = false;
        }
        //send sailing graph wind
        sendWindSelectionChange("all");
    }

    /**
     * Paired by position with getAverageLabels, so position 3 reads "2 Minutes". The position is
     * the index used by getAverageIndex and setAverageIndex.
     */
    public String[] getAverageOptions()
    {
        return new String[]{
                "NONE",
                "30",
                "1",
                "2",
                "5"
        };
    }

    public String[] getAverageLabels()
    {
        return new String[]{
                "",
                "Seconds",
                "Minute",
                "Minutes",
                "Minutes"
        };
    }

    /**
     * Maps the stored milliseconds back to a list position, e.g. 120000 (1000 * 60 * 2) gives 3. A
     * stored value outside the five choices keeps index 0 and shows as NONE.
     */
    public int getAverageIndex(String graphId)
    {
        int index = 0;
        switch (getAverage(graphId))
        {
            case 0:
                index = 0;
                break;
            case 1000 * 30:
                index = 1;
                break;
            case 1000 * 60:
                index = 2;
                break;
            case 1000 * 60 * 2:
                index = 3;
                break;
            case 1000 * 60 * 5:
                index = 4;
                break;
        }
        return index;
    }

    /**
     * Index 1 stores 30000 ms and index 4 stores 300000 ms. An index outside 0 to 4 changes
     * nothing and sends no broadcast.
     */
    public void setAverageIndex(int i, String graphId)
    {
        switch (i)
        {
            case 0:
                setAverage(graphId, 0);
                break;
            case 1:
                setAverage(graphId, 1000 * 30);
                break;
            case 2:
                setAverage(graphId, 1000 * 60);
                break;
            case 3:
                setAverage(graphId, 1000 * 60 * 2);
                break;
            case 4:
                setAverage(graphId, 1000 * 60 * 5);
                break;
        }
    }



    //*************** ALARMS, AXIS ***********************//
    public String[] getAutoScaleLabels(String graphId)
    {
        // Position 0 is automatic scaling and position 1 the manual range, matching
        // getAutoScaleIndex. With bounds 10 and 30, the second entry reads "10 / 30 - (Tap to
        // Edit)".
        String[] labels;
        if (autoScaleBounds == null)
        {
            autoScaleBounds = new HashMap<>();
        }
        if (autoScaleBounds.containsKey(graphId))
        {
            AutoScaleBounds bounds = autoScaleBounds.get(graphId);
            labels = new String[]{
                    "Auto",
                    String.format(Locale.getDefault(),"%d / %d - (Tap to Edit)", bounds.lower, bounds.upper)
            };
        }
        else
        {
            labels = new String[]{
                    "Auto",
                    "Set lower/upper bounds"
            };
        }
        return labels;
    }

    public String[] getAlarmLabels(String graphId)
    {
        // Three slots in a fixed order: 0 the constant, 1 the min alarm and 2 the max alarm. This
        // is the same order used by getAlarmFlags, getConstantType and removeGraphItem.
        String[] labels = new String[3];
        if (constants == null)
        {
            constants = new HashMap<>();
        }
        if (constants.containsKey(graphId))
        {
            Float value = constants.get(graphId).getValue();
            String stringValue;
            // Whole numbers drop the decimal part, so 12.0 shows as "12" while 12.5 stays "12.5".
            // Min and max use the same rule below.
            if (Math.round(value) == value)
            {
                stringValue = Integer.toString(value.intValue());
            }
            else
            {
                stringValue = value.toString();
            }
            // For a direction-type graph the constant is called a course axis. Calling getGraph
            // here adds a default graph entry when the id has none.
            if (UnitConversion.isDirectionType(getGraph(graphId).getSettings().type))
            {
                labels[0] = "Remove axis: " + stringValue;
            }
            else
            {
                labels[0] = "Remove constant: " + stringValue;
            }
        }
        else if (UnitConversion.isDirectionType(getGraph(graphId).getSettings().type))
        {
            labels[0] = "Add Course Axis";
        }
        else
        {
            labels[0] = "Add Constant";
        }

        if (minAlarms == null)
        {
            minAlarms = new HashMap<>();
        }
        if (minAlarms.containsKey(graphId))
        {
            Float value = minAlarms.get(graphId).getValue();
            if (Math.round(value) == value)
            {
                labels[1] = "Remove min: " + value.intValue();
            }
            else
            {
                labels[1] = "Remove min: " + value;
            }
        }
        else
        {
            labels[1] = "Add Min Alarm";
        }

        if (maxAlarms == null)
        {
            maxAlarms = new HashMap<>();
        }
        if (maxAlarms.containsKey(graphId))
        {
            Float value = maxAlarms.get(graphId).getValue();
            if (Math.round(value) == value)
            {
                labels[2] = "Remove max: " + value.intValue();
            }
            else
            {
                labels[2] = "Remove max: " + value;
            }
        }
        else
        {
            labels[2] = "Add Max Alarm";
        }

        return labels;
    }

    public boolean[] getAlarmFlags(String graphId)
    {
        boolean[] flags = new boolean[3];
        if (constants == null)
        {
            constants = new HashMap<>();
        }
        if (minAlarms == null)
        {
            minAlarms = new HashMap<>();
        }
        if (maxAlarms == null)
        {
            maxAlarms = new HashMap<>();
        }

        // Each flag is true when the matching slot of getAlarmLabels holds a value, so the labels
        // read "Remove ...".
        flags[0] = constants.containsKey(graphId);
        flags[1] = minAlarms.containsKey(graphId);
        flags[2] = maxAlarms.containsKey(graphId);
        return flags;
    }

    public int getAutoScaleIndex(String graphId)
    {
        if (autoScaleBounds == null)
        {
            autoScaleBounds = new HashMap<>();
        }

        int select = 0;
        if (autoScaleBounds.containsKey(graphId))
        {
            select = 1;
        }
        return select;
    }

    /**
     * The slot number follows getAlarmLabels. Returns true when the chosen item existed and its
     * removal was broadcast, false when the slot was empty, and true for a selection outside 0 to
     * 2.
     */
    public boolean removeGraphItem(int selection, String graphId)
    {
        boolean isCancel = true;
        Logger.logFine("Graph Settings", "Selection: " + selection + ", Graph ID: " + graphId);
        if (selection == 0)
        {
            isCancel = removeConstant(graphId);
        }
        else if (selection == 1)
        {
            isCancel = removeMinAlarm(graphId);
        }
        else if (selection == 2)
        {
            isCancel = removeMaxAlarm(graphId);
        }

        return isCancel;
    }

    /**
     * Selection 0 (Auto) drops any manual range and returns true. Selection 1 returns false
     * without changing anything, and any other value returns true.
     */
    public boolean removeAutoScaleItem(int selection, String graphId)
    {
        boolean isCancel = true;
        Logger.logFine("Graph Settings", "Selection: " + selection + ", Graph ID: " + graphId);
        if (selection == 0)
        {
            if (autoScaleBounds == null)
            {
                autoScaleBounds = new LinkedHashMap<>();
            }
            if (autoScaleBounds.containsKey(graphId))
            {
                autoScaleBounds.remove(graphId);
                sendAutoScaleChange(null, graphId, true);
            }
        }
        else if (selection == 1)
        {
            isCancel = false;
        }

        return isCancel;
    }

    public void setAutoScaleBounds(String graphId, int lower, int upper)
    {
        // Direction graphs need both bounds in 0 to 359 inclusive, and other graphs need both to
        // be non-negative. A failing value throws before anything is stored. The order of the two
        // is not checked, so 350 and 10 pass for a direction graph.
        if (UnitConversion.isDirectionType(getGraphType(graphId)))
        {
            if (lower < 0 || lower >= 360 || upper < 0 || upper >= 360)
            {
                throw new IllegalArgumentException("Value must be in range 0-360");
            }
        }
        else if (lower < 0 || upper < 0)
        {
            throw new IllegalArgumentException("Value must greater than 0");
        }

        if (autoScaleBounds == null)
        {
            autoScaleBounds = new LinkedHashMap<>();
        }

        // A valid pair replaces any earlier range for this graph and is broadcast with the reset
        // flag false.
        AutoScaleBounds bounds = new AutoScaleBounds(lower, upper);
        autoScaleBounds.put(graphId, bounds);
        sendAutoScaleChange(bounds, graphId, false);
    }

    /**
     * Positions 0 to 2 match the slots of getAlarmLabels. Any other selection gives NONE.
     */
    public ConstantType getConstantType(int selection)
    {
        final ConstantType type;
        switch (selection)
        {
            case 0:
                type = ConstantType.CONSTANT;
                break;
            case 1:
                type = ConstantType.MIN_ALARM;
                break;
            case 2:
                type = ConstantType.MAX_ALARM;
                break;
            default:
                type = ConstantType.NONE;
                break;
        }

        return type;
    }

    /**
     * The entry stays in the map: only a broadcast with the adding flag false goes out here, and
     * the stored value is deleted by removeByType. Returns true when a constant existed.
     * removeMinAlarm and removeMaxAlarm work the same way for their maps.
     */
    public boolean removeConstant(String graphId)
    {
        boolean isCancel;
        if (hasConstant(graphId))
        {
            reapplyConstant(graphId);
            isCancel = true;
        }
        else
        {
            isCancel = false;
        }
        return isCancel;
    }

    public boolean removeMinAlarm(String graphId)
    {
        boolean isCancel;
        if (hasMinAlarm(graphId))
        {
            reapplyMinAlarm(graphId);
            isCancel = true;
        }
        else
        {
            isCancel = false;
        }
        return isCancel;
    }

    public boolean removeMaxAlarm(String graphId)
    {
        boolean isCancel;
        if (hasMaxAlarm(graphId))
        {
            reapplyMaxAlarm(graphId);
            isCancel = true;
        }
        else
        {
            isCancel = false;
        }
        return isCancel;
    }

    /**
     * Returns null when the value is stored, otherwise a two-line message. The value may not equal
     * the graph's current constant, min or max alarm, which also rejects entering the same value
     * again for the same slot. A different value replaces the slot's earlier entry.
     */
    public String addValue(GraphConstant constant, String graphId)
    {
        String message = null;
        if (hasConstant(graphId) && Objects.equals(constants.get(graphId).getValue(), constant.getValue()))
        {
            message = "Value cannot be the same\nas constant value";
        }
        else if (hasMinAlarm(graphId) && Objects.equals(minAlarms.get(graphId).getValue(), constant.getValue()))
        {
            message = "Value cannot be the same\nas min alarm value";
        }
        else if (hasMaxAlarm(graphId) && Objects.equals(maxAlarms.get(graphId).getValue(), constant.getValue()))
        {
            message = "Value cannot be the same\nas max alarm value";
        }
        else
        {
            if (constant.getType() == ConstantType.CONSTANT)
            {
                if (constants == null)
                {
                    constants = new HashMap<>();
                }
                Logger.logInfo("Graph Settings", "Adding constant at " + constant.getValue());
                constants.put(graphId, constant);
            }
            else if (constant.getType() == ConstantType.MIN_ALARM)
            {
                if (minAlarms == null)
                {
                    minAlarms = new HashMap<>();
                }
                Logger.logInfo("Graph Settings", "Adding min alarm at " + constant.getValue());
                minAlarms.put(graphId, constant);
            }
            else if (constant.getType() == ConstantType.MAX_ALARM)
            {
                if (maxAlarms == null)
                {
                    maxAlarms = new HashMap<>();
                }
                Logger.logInfo("Graph Settings", "Adding max alarm at " + constant.getValue());
                maxAlarms.put(graphId, constant);
            }
            // Sent after every accepted value, with the adding flag true.
            sendConstantChange(constant, graphId, true);
        }
        return message;
    }

    /**
     * Replaces all three maps without any broadcast, so no graph is told of the change here.
     */
    public void resetConstants()
    {
        constants = new LinkedHashMap<>();
        minAlarms = new LinkedHashMap<>();
        maxAlarms = new LinkedHashMap<>();
    }

    public void resetAverages()
    {
        averages = new LinkedHashMap<>();
    }

    /**
     * Stored data was wiped: every graph is told to redraw, which rebuilds its series from the
     * store. Nothing is sent before the main screen has set MainActivity.appContext, as no graph
     * exists then.
     */
    public void clearSeries()
    {
        if (MainActivity.appContext != null)
        {
            sendFullRedraw("all");
        }
    }

    /**
     * Drops the user-set axis bounds of every graph.
     */
    public void resetRange()
    {
        autoScaleBounds = new LinkedHashMap<>();
    }

    /**
     * Goes through hasConstant, which recreates a map missing from an older saved file.
     */
    public void reapplyConstant(String graphId)
    {
        if (hasConstant(graphId))
        {
            GraphConstant constant = constants.get(graphId);
            sendConstantChange(constant, graphId, false);
        }
    }

    public void reapplyMinAlarm(String graphId)
    {
        if (hasMinAlarm(graphId))
        {
            GraphConstant minAlarm = minAlarms.get(graphId);
            sendConstantChange(minAlarm, graphId, false);
        }
    }

    public void reapplyMaxAlarm(String graphId)
    {
        if (hasMaxAlarm(graphId))
        {
            GraphConstant maxAlarm = maxAlarms.get(graphId);
            sendConstantChange(maxAlarm, graphId, false);
        }
    }

    /**
     * Deletes the stored entry of the given kind if there is one. The redraw request for the
     * constants list is sent in every case, including for NONE or an id with nothing stored.
     */
    public void removeByType(ConstantType type, String graphId)
    {
        Logger.logFinest("Graph Settings", "Success removing constant of " + type);
        if (type == ConstantType.CONSTANT)
        {
            if (hasConstant(graphId))
            {
                constants.remove(graphId);
            }
        }
        else if (type == ConstantType.MIN_ALARM)
        {
            if (hasMinAlarm(graphId))
            {
                minAlarms.remove(graphId);
            }
        }
        else if (type == ConstantType.MAX_ALARM)
        {
            if (hasMaxAlarm(graphId))
            {
                maxAlarms.remove(graphId);
            }
        }
        Intent intent = new Intent("redraw_constants_list");
        LocalBroadcastManager.getInstance(MainActivity.appContext).sendBroadcast(intent);
    }

    /**
     * Every sender below tags its broadcast with sender_id 999 and a target (a graph id or "all").
     * Each one gets its broadcast manager from MainActivity.appContext.
     */
    private void sendConstantChange(GraphConstant constant, String graphId, boolean isAdding)
    {
        Intent intent = new Intent("graph_constant_change");
        intent.putExtra("sender_id", 999);
        intent.putExtra("target", graphId);
        intent.putExtra("value", constant);
        intent.putExtra("adding", isAdding);
        LocalBroadcastManager.getInstance(MainActivity.appContext).sendBroadcast(intent);
    }

    private void sendAutoScaleChange(AutoScaleBounds bounds, String graphId, boolean reset)
    {
        Intent intent = new Intent("graph_auto_scale_changed");
        intent.putExtra("sender_id", 999);
        intent.putExtra("target", graphId);
        // The lower and upper extras are added only when bounds are given. The autoscale flag is
        // true when the graph should return to automatic scaling.
        if (bounds != null)
        {
            intent.putExtra("lower", bounds.lower);
            intent.putExtra("upper", bounds.upper);
        }
        intent.putExtra("autoscale", reset);
        LocalBroadcastManager.getInstance(MainActivity.appContext).sendBroadcast(intent);
    }

    private void sendFullRedraw(String graphId)
    {
        Logger.logFine("Graph Settings", "Sending graph full modified message from settings");
        Intent intent = new Intent("graph_full_redraw");
        intent.putExtra("sender_id", 999);
        intent.putExtra("target", graphId);
        LocalBroadcastManager.getInstance(MainActivity.appContext).sendBroadcast(intent);
    }

    private void sendAverageChange(String graphId)
    {
        Logger.logFine("Graph Settings", "Sending graph average modified message from settings");
        Intent intent = new Intent("graph_average_change");
        intent.putExtra("sender_id", 999);
        intent.putExtra("target", graphId);
        LocalBroadcastManager.getInstance(MainActivity.appContext).sendBroadcast(intent);
    }

    private void sendWindSelectionChange(String graphId)
    {
        Logger.logFine("Graph Settings", "Sending graph sailing Wind selection changed");
        Intent intent = new Intent("sailing_wind_selection_changed");
        intent.putExtra("sender_id", 999);
        // Carries the current flag, so setPlotWindIndex sets plotWind before calling this.
        intent.putExtra("should_plot", plotWind);
        intent.putExtra("target", graphId);
        LocalBroadcastManager.getInstance(MainActivity.appContext).sendBroadcast(intent);
    }

    //*************** LOAD/SAVE ****************************//
    public Boolean loadSettings(Context context)
    {
        // A successful read replaces the static instance, not this object, so callers must call
        // getInstance again afterwards. Transient fields such as autoScaleBounds and selectedKey
        // come back null.
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        Boolean loadSuccessful;
        try
        {
            fis = context.openFileInput("GRAPH_SETTINGS");
            ois = new ObjectInputStream(fis);
            instance = (GraphSettings) ois.readObject();
            ois.close();
            fis.close();
            loadSuccessful = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any exception, including a failed cast, installs fresh defaults and makes the method
            // return false. Both streams are then closed, ignoring close errors.
            instance = new GraphSettings(2);
            saveSettings(context); //this will override the broken save file
            loadSuccessful = false;
            if (ois != null)
            {
                try
                {
                    ois.close();
                }
                catch (Exception ignored)
                {}
            }
            if (fis != null)
            {
                try
                {
                    fis.close();
                }
                catch (Exception ignored)
                {}
            }
        }
        Logger.logFinest("Graph Settings", "Loaded graph settings: " + loadSuccessful);
        return loadSuccessful;
    }

    /**
     * Writes this whole object with Java serialization to the private file GRAPH_SETTINGS,
     * replacing it. A field value that cannot be serialized makes writeObject throw; that is
     * logged and the method returns false.
     */
    public Boolean saveSettings(Context context)
    {
        Boolean success;
        try
        {
            FileOutputStream fileout = context.openFileOutput("GRAPH_SETTINGS", Context.MODE_PRIVATE);
            ObjectOutputStream objectOut = new ObjectOutputStream(fileout);
            objectOut.writeObject(this);
            objectOut.close();
            fileout.close();
            success = true;
        }
        catch (Exception e)
        {
            Logger.logSevere("Graph Settings", "Failed to write settings to file");
            e.printStackTrace();
            success = false;
        }
        Logger.logFinest("Graph Settings", "Saved graph settings: " + success);
        return success;
    }
}
