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
                // The hemisphere letter follows the sign of degrees only, so a negative minutes
                // value with zero degrees still shows N or E.
                return String.format(Locale.getDefault(), "%d° %.04f' %c", Math.abs(degrees), Math.abs(minutes), degrees >= 0 ? 'N' : 'S');
            }
            return String.format(Locale.getDefault(), "%d° %.04f' %c", Math.abs(degrees), Math.abs(minutes), degrees >= 0 ? 'E' : 'W');
        }
        // Without a hemisphere the signs are printed as they are.
        return String.format(Locale.getDefault(), "%d° %.04f'", degrees, minutes);
    }
}
