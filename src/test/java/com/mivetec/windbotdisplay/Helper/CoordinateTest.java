/*
 * Checks conversion between decimal degrees and degrees with decimal minutes, in both directions,
 * with Locale.UK set so the decimal separator is a point. For 50.5, the minutes are 0.5 × 60 = 30.
 * Without the hemisphere letter, a negative value carries its sign on both parts.
 */
package com.mivetec.windbotdisplay.Helper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Locale;

public class CoordinateTest
{
    @Test
    public void degreesAndMinutesConvertBothWaysAndShowTheHemisphere()
    {
        Locale.setDefault(Locale.UK);
        Coordinate north = UnitConversion.toDegreesMinutes(50.5);
        assertEquals("50° 30.0000' N", north.formatCoordinate(true, true));
        assertEquals(50.5, UnitConversion.degMinToDecimal(north.degrees, north.minutes), 1e-9);

        Coordinate west = UnitConversion.toDegreesMinutes(-1.25);
        assertEquals("1° 15.0000' W", west.formatCoordinate(true, false));
        assertEquals("-1° -15.0000'", west.formatCoordinate(false, false));
        assertEquals(-1.25, UnitConversion.degMinToDecimal(-1, 15), 1e-9);
        // The magnitude is 1 + 15/60 + 45/3600 = 1.2625, taken negative.
        assertEquals(-1.2625, UnitConversion.dmsToDecimal(-1, 15, 45), 1e-9);

        // under one degree the sign is only on the minutes
        assertEquals("0° 30.0000' S", UnitConversion.toDegreesMinutes(-0.5).formatCoordinate(true, true));
    }
}
