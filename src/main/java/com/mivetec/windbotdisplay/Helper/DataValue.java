/*
 * Holds one measurement's field type, its chosen units and a timestamp, and keeps the units
 * consistent with the type. setType records the old type in previousType and then asks setUnits
 * for that field's default unit. setUnits checks a unit against the category UnitConversion
 * assigns to the current type before storing it. A rejected unit raises an error dialog and leaves
 * the stored units as they were, so setType must change the type first for the check to use the
 * new category.
 */
package com.mivetec.windbotdisplay.Helper;

import com.mivetec.common.model.Unit;
import com.mivetec.windbotdisplay.enums.DataField;
import com.mivetec.windbotdisplay.enums.ValueKind;

import java.io.Serializable;
import java.util.Date;

/**
 * Represents a useable measurement
 */
public class DataValue implements Serializable
{
    // Data object
    // ------------------------------------------------------
    public DataField type = DataField.NIL;      // Measurement type
    public DataField previousType = DataField.NIL;
    public DataField backupType = DataField.NIL;
    public Unit units = Unit.NIL;               // Requested measurement units to be used
    public Unit defaultUnits = Unit.NIL;
    public Unit backupUnits = Unit.NIL;
    /**
     * Defaults to the epoch, 0 ms, until a measurement supplies a time.
     */
    public Date timestamp = new Date(0);        // Timestamp of measurement

    public DataValue()
    {
    }

    /**
     * Stores both values as given, without the category check that setUnits applies.
     */
    public DataValue(DataField type, Unit units)
    {
        this.type = type;
        this.units = units;
    }

    public Unit getUnits()
    {
        return units;
    }

    /**
     * Picks the category of the current type in the order speed, direction, distance, time
     * (including TIME_SPAN kinds), position. Inside a category, an unlisted unit shows a
     * category-specific dialog and returns false at once, skipping the NIL check and the generic
     * dialog below. For example a direction type given KN fails in the direction switch and the
     * units stay unchanged.
     */
    public boolean setUnits(Unit units)
    {
        boolean result;

        if (UnitConversion.isSpeedType(type))
        {
            if (!UnitConversion.isSpeedUnit(units))
            {
                ErrorDialogManager.getInstance().showErrorDialog("Unknown Speed Unit (" + UnitConversion.unitSymbol(units) + ")", 5000, true);
                return false;
            }
            result = true;
        }
        else if (UnitConversion.isDirectionType(type))
        {
            switch (units)
            {
                case TRUE:
                case MAG:
                    result = true;
                    break;
                default:
                    ErrorDialogManager.getInstance().showErrorDialog("Unknown Direction Unit", 5000, true);
                    return false;
            }
        }
        else if (UnitConversion.isDistanceType(type))
        {
            switch (units)
            {
                case M:
                case NMI:
                    result = true;
                    break;
                default:
                    ErrorDialogManager.getInstance().showErrorDialog("Unknown Distance Unit", 5000, true);
                    return false;
            }
        }
        else if (UnitConversion.isTimeType(type) || UnitConversion.typeCategory(type) == ValueKind.TIME_SPAN)
        {
            switch (units)
            {
                case TIME_LOCAL:
                case TIME_UTC:
                case SECONDS:
                case MILLISECONDS:
                    result = true;
                    break;
                default:
                    ErrorDialogManager.getInstance().showErrorDialog("Unknown Time Unit", 5000, true);
                    return false;
            }
        }
        else if (UnitConversion.isPositionType(type))
        {
            switch (units)
            {
                case LATLON:
                    result = true;
                    break;
                default:
                    ErrorDialogManager.getInstance().showErrorDialog("Unknown Position Unit", 5000, true);
                    return false;
            }
        }
        else
        {
            // A type in none of the categories accepts no unit here; only NIL, allowed just below,
            // gets through, otherwise the generic "Unable to set units" dialog is shown.
            result = false;
        }

        // This check is reached only when no category branch has already returned, so for
        // direction, distance, time and position types NIL is rejected in their switch before this
        // point.
        if (units == Unit.NIL)
        {
            result = true;
        }

        if (result)
        {
            this.units = units;
        }
        else
        {
            ErrorDialogManager.getInstance().showErrorDialog("Unable to set units", 5000, true);
        }

        return result;
    }

    /**
     * previousType is saved and the type replaced before the switch, so each default unit is
     * validated against the new type. Fields not listed keep their current units, and the setUnits
     * result is not checked, so a default the category rejects leaves the old units in place.
     */
    public void setType(DataField type)
    {
        previousType = this.type;
        this.type = type;

        switch (this.type)
        {
            case COG:
                setUnits(Unit.TRUE);
                break;
            case SOG:
                setUnits(Unit.KN);
                break;
            case SWS:
                setUnits(Unit.KN);
                break;
            case SWD:
                setUnits(Unit.TRUE);
                break;
            case HDG:
                setUnits(Unit.MAG);
                break;
            case WCT_DIRECTION:
                setUnits(Unit.TRUE);
                break;

            case WCT_SPEED:
                setUnits(Unit.KN);

            case TWS:
                setUnits(Unit.KN);
                break;
            case TWD:
                setUnits(Unit.TRUE);
                break;
            case TIME:
                setUnits(Unit.TIME_LOCAL);
                break;
            case DISTANCE_TO_LINE:
                setUnits(Unit.M);
                break;
            case TIME_TO_LINE:
                setUnits(Unit.SECONDS);
                break;
            case AWS:
                setUnits(Unit.KN);
                break;
            case AWD:
                setUnits(Unit.TRUE);
                break;
            case POSITION:
                setUnits(Unit.LATLON);
                break;

            case ERROR:
                setUnits(Unit.NIL);
                break;
        }
    }

    @Override
    public String toString()
    {
        return "Type: " + UnitConversion.typeLabel(this.type) +
                " Units: " + UnitConversion.unitSymbol(this.units);
    }
}
