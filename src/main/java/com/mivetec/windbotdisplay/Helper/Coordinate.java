package com.mivetec.windbotdisplay.Helper;

import java.util.Locale;

public class Coordinate {
    public int degrees;
    public double minutes;

    public Coordinate(int degrees, double minutes) {
        this.degrees = degrees;
        this.minutes = minutes;
    }

    public String formatCoordinate(boolean addHemisphere, boolean latitude) {
        if (addHemisphere) {
            if (latitude) {
                // The sign is carried on both parts, so a value between -1 and 0 has zero degrees
                // and negative minutes, and is still south (or west).
                return String.format(Locale.getDefault(), "%d° %.04f' %c", Math.abs(degrees), Math.abs(minutes), (degrees >= 0 && minutes >= 0) ? 'N' : 'S');
            }
            return String.format(Locale.getDefault(), "%d° %.04f' %c", Math.abs(degrees), Math.abs(minutes), (degrees >= 0 && minutes >= 0) ? 'E' : 'W');
        }
        // Without a hemisphere the signs are printed as they are.
        return String.format(Locale.getDefault(), "%d° %.04f'", degrees, minutes);
    }
}
