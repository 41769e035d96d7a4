/*
 * Static helpers that convert display values between speed, distance, magnetic/true direction and
 * local/UTC time units, classify and label data fields, and do navigation maths on a sphere.
 * convertUnits and convertUnitsAtIndex route by the source unit to a family converter, which then
 * picks a factor by the target unit. A failed conversion logs a severe message and returns -999.9;
 * convertTime returns 0 instead. Direction conversions read either the shared static declination
 * or a per-index declination from DataStore. Geometry works on the package's GeoPoint, with
 * wrappers accepting common-model points; distances are in metres and bearings in degrees.
 */
package com.mivetec.windbotdisplay.Helper;

import com.mivetec.common.model.Measurement;
import com.mivetec.common.model.ReferenceFrame;
import com.mivetec.common.model.Unit;
import com.mivetec.common.model.WindVector;
import com.mivetec.windbotdisplay.api.DataStore;
import com.mivetec.windbotdisplay.enums.ValueKind;
import com.mivetec.windbotdisplay.enums.DataField;
import com.mivetec.windbotdisplay.enums.WctConvention;
import java.util.TimeZone;

public class UnitConversion {

    /**
     * Shared fallback declination in degrees, used when no data index is given; -999.9 means not
     * set and makes MAG/TRUE conversions without an index fail.
     */
    private static double declination = -999.9;

    /**
     * Returns the value untouched when both units match, otherwise delegates on the source unit to
     * a convertFrom method; switching on a null unit throws NullPointerException. Example: KN to
     * MS with 10 goes to convertFromKnots and yields 5.14444.
     */
    public static double convertSpeed(Unit currentUnit, Unit newUnit, double value) {
        if (currentUnit != newUnit) {
            switch (currentUnit) {
                case KN:
                    value = convertFromKnots(newUnit, value);
                    break;
                case MS:
                    value = convertFromMs(newUnit, value);
                    break;
                case KPH:
                    value = convertFromKph(newUnit, value);
                    break;
                case MPH:
                    value = convertFromMph(newUnit, value);
                    break;
                case MMIN:
                    value = convertFromMmin(newUnit, value);
                    break;
                default:
                    // -999.9 is the failure value used throughout the class, so callers must test
                    // for it before displaying a result.
                    Logger.logSevere("Units", "Unknown Unit Conversion from " + currentUnit.toString() + " to " + newUnit.toString());
                    value = -999.9;
                    break;
            }
        }
        return value;
    }

    /**
     * Multiplies by a fixed factor chosen by the target unit. The source unit itself has no case,
     * so convertFromKnots(KN, 5) returns -999.9; callers must test equality first, as convertSpeed
     * does, and the same holds for every convertFrom method.
     */
    public static double convertFromKnots(Unit newUnit, double value) {
        switch (newUnit) {
            case MS:
                value *= 0.514444; // To Metres per second
                break;
            case KPH:
                value *= 1.852; // To km per hour
                break;
            case MPH:
                value *= 1.152; // To Miles Per Hour
                break;
            case MMIN:
                // 1852 metres per hour divided by 60 minutes per hour.
                value *= 30.8666666664; // To meter per minute
                break;
            default:
                Logger.logSevere("Units", "Unknown Unit Conversion from Knots to " + unitSymbol(newUnit));
                value = -999.9;
                break;
        }
        return value;
    }

    public static double convertFromKph(Unit newUnit, double value) {
        switch (newUnit) {
            case KN:
                value *= 0.539957; // To Knots
                break;
            case MS:
                value *= 0.277778; // To Metres per second
                break;
            case MPH:
                value *= 0.621371; // To Miles Per Hour
                break;
            case MMIN:
                // 1000 metres per hour over 60 minutes, so 10 km/h becomes about 166.67 m/min.
                value *= 16.666666666667; // To meters per minute
                break;
            default:
                Logger.logSevere("Units", "Unknown Unit Conversion from KPH to " + newUnit.toString());
                value = -999.9;
                break;
        }
        return value;
    }

    public static double convertFromMph(Unit newUnit, double value) {
        switch (newUnit) {
            case KN:
                value *= 0.868976; // To Knots
                break;
            case MS:
                value *= 0.447040; // To Metres per second
                break;
            case KPH:
                value *= 1.609340; // To km per hour
                break;
            case MMIN:
                value *= 26.822400; // To meters per minute
                break;
            default:
                Logger.logSevere("Units", "Unknown Unit Conversion from MPH to " + newUnit.toString());
                value = -999.9;
                break;
        }
        return value;
    }

    public static double convertFromMs(Unit newUnit, double value) {
        switch (newUnit) {
            case KN:
                value *= 1.943840; // To Knots
                break;
            case KPH:
                value *= 3.600000; // To km per hour
                break;
            case MPH:
                value *= 2.236940; // To Miles Per Hour
                break;
            case MMIN:
                value *= 60.000000; // To meters per minute
                break;
            default:
                Logger.logSevere("Units", "Unknown Unit Conversion from MS to " + newUnit.toString());
                value = -999.9;
                break;
        }
        return value;
    }

    public static double convertFromMmin(Unit newUnit, double value) {
        switch (newUnit) {
            case KN:
                value *= 0.0323974; // To Knots
                break;
            case MS:
                value *= 0.0166667; // To Metres per second
                break;
            case KPH:
                // 1 m/min is 60 m per hour, which is 0.06 km/h.
                value *= 0.06; // To km per hour
                break;
            case MPH:
                value *= 0.0372823; // To Miles Per Hour
                break;
            default:
                Logger.logSevere("Units", "Unknown Unit Conversion from MMIN to " + newUnit.toString());
                value = -999.9;
                break;
        }
        return value;
    }

    /**
     * Only M and NMI are handled as sources; equal units return the value unchanged and any other
     * source logs and returns -999.9.
     */
    public static double convertDistance(Unit currentUnit, Unit newUnit, double value) {
        if (currentUnit != newUnit) {
            switch (currentUnit) {
                case M:
                    value = convertFromMetres(newUnit, value);
                    break;
                case NMI:
                    value = convertFromNauticalMiles(newUnit, value);
                    break;
                default:
                    Logger.logSevere("Units", "Unknown Unit Conversion from " + currentUnit.toString() + " to " + newUnit.toString());
                    value = -999.9;
                    break;
            }
        }
        return value;
    }

    public static double convertFromMetres(Unit newUnit, double value) {
        switch (newUnit) {
            case NMI:
                // Divides by 1852 metres per nautical mile, so 3704 m gives 2 nmi.
                value /= 1852; // To Nautical Miles
                break;
            default:
                Logger.logSevere("Units", "Unknown Unit Conversion from M to " + newUnit.toString());
                value = -999.9;
                break;
        }
        return value;
    }

    public static double convertFromNauticalMiles(Unit newUnit, double value) {
        switch (newUnit) {
            case M:
                value *= 1852; // To Metres
                break;
            default:
                Logger.logSevere("Units", "Unknown Unit Conversion from NMI to " + newUnit.toString());
                value = -999.9;
                break;
        }
        return value;
    }


    public static double convertDeclination(int indexFrom, Unit currentUnit, Unit newUnit, double value) {
        // indexFrom -999 selects the static declination, and any other index asks DataStore for
        // that item's declination. Magnetic to true adds the declination and true to magnetic
        // subtracts it, and both results wrap into 0..360. Example with declination 5: MAG 358
        // gives 363, normalised to 3; TRUE 3 gives -2, normalised to 358. A declination of -999.9,
        // or any unit pair other than MAG/TRUE, yields -999.9.
        if (currentUnit != newUnit) {
            double currentDeclination = declination;
            if (indexFrom != -999) {
                currentDeclination = DataStore.getInstance().getDeclination(indexFrom);
            }
            switch (currentUnit) {
                case MAG:
                    switch (newUnit) {
                        case TRUE:
                            if (currentDeclination == -999.9) {
                                Logger.logSevere("Units", "No declination set");
                                value = -999.9;
                            } else {
                                value = normalizeDegrees(currentDeclination + value);
                            }
                            break;
                        default:
                            Logger.logSevere("Units", "Unknown Dec Calculation MAG");
                            value = -999.9;
                            break;
                    }
                    break;
                case TRUE:
                    switch (newUnit) {
                        case MAG:
                            if (currentDeclination == -999.9) {
                                Logger.logSevere("Units", "No declination set");
                                value = -999.9;
                            } else {
                                value = normalizeDegrees(value - currentDeclination);
                            }
                            break;
                        default:
                            value = -999.9;
                            break;
                    }
                    break;
                default:
                    Logger.logSevere("Units", "Unknown Dec Calculation");
                    value = -999.9;
                    break;
            }
        }
        return value;
    }

    /**
     * Adds the current vector to the wind vector as east/north components and turns the sum back
     * into speed and direction. No unit conversion happens, so both speeds must share a unit. A
     * null argument or a NIL wind frame returns a NIL vector with speed and direction -999.0 and
     * timestamp 0.
     */
    public static WindVector combineVelocity(WindVector wind, Measurement current) {
        WindVector newWind;
        if (wind != null && current != null && wind.getReferenceFrame() != ReferenceFrame.NIL) {
            double direction;
            // When DataStore's default convention is FROM, the current's direction is turned 180
            // degrees before summing; the wind direction is always used as given.
            if (DataStore.getInstance().getDefaultReference() == WctConvention.FROM) {
                direction = normalizeDegrees(current.getDirection() + 180.0);
            } else {
                direction = normalizeDegrees(current.getDirection());
            }
            // x = sin and y = cos because compass bearings run clockwise from north, so x is east
            // and y is north.
            double xCurrent = Math.sin(Math.toRadians(direction)) * current.getSpeed();
            double yCurrent = Math.cos(Math.toRadians(direction)) * current.getSpeed();

            double directionCurWind = Math.toRadians(wind.getDirection());
            double xTWind = Math.sin(directionCurWind) * wind.getSpeed();
            double yTWind = Math.cos(directionCurWind) * wind.getSpeed();

            double xVector = xCurrent + xTWind;
            double yVector = yCurrent + yTWind;

            double newSpeed = Math.sqrt(xVector * xVector + yVector * yVector);
            // atan2(x, y) gives a compass angle from north, and adding 360 before the remainder
            // maps it into 0..360. Example: wind 10 at 90 and current 10 at 0 (not FROM) give x =
            // 10 and y = 10, so speed 14.14 and direction 45.
            double newDirection = (Math.toDegrees(Math.atan2(xVector, yVector)) + 360.0) % 360.0;

            // The result is tagged SAILING and keeps the wind's timestamp.
            newWind = new WindVector(ReferenceFrame.SAILING, wind.getTimestamp(), newSpeed, newDirection);
        } else {
            newWind = new WindVector(ReferenceFrame.NIL, 0, -999.0, -999.0);
        }

        return newWind;
    }

    /**
     * Replaces the shared declination used by every conversion made without an index; passing
     * -999.9 returns it to the unset state.
     */
    public static void setDeclination(double newDeclination) {
        declination = newDeclination;
    }

    /**
     * Drives the routing in convertUnitsAtIndex and tells unwrapAngle which values to leave
     * unshifted.
     */
    public static boolean isSpeedUnit(Unit unit) {
        return (unit == Unit.KN || unit == Unit.MS || unit == Unit.KPH || unit == Unit.MPH || unit == Unit.MMIN);
    }

    public static boolean isDistanceUnit(Unit unit) {
        return (unit == Unit.NMI || unit == Unit.M);
    }

    public static boolean isPositionType(DataField type) {
        return typeCategory(type) == ValueKind.POSITION;
    }

    public static boolean isSpeedType(DataField type) {
        return typeCategory(type) == ValueKind.SPEED;
    }

    public static boolean isDirectionType(DataField type) {
        return typeCategory(type) == ValueKind.DIRECTION;
    }

    public static boolean isTimeType(DataField type) {
        // TIME_TO_LINE maps to TIME_SPAN rather than TIME, so this returns false for it.
        return typeCategory(type) == ValueKind.TIME;
    }

    public static boolean isDistanceType(DataField type) {
        return typeCategory(type) == ValueKind.DISTANCE;
    }

    /**
     * Takes in a data field and returns the category in which it is in, e.g. SOG is in Speed Category.
     *
     * @param dataField Field used in the app.
     * @return The category the data field fits into.
     */
    public static ValueKind typeCategory(DataField dataField) {
        // Any field not listed falls to NIL, and a null field throws NullPointerException at the
        // switch.
        switch (dataField) {
            case HDG:
            case COG:
            case WCT_DIRECTION:
            case TWD:
            case SWD:
            case AWD:
                return ValueKind.DIRECTION;
            case SOG:
            case SWS:
            case TWS:
            case AWS:
            case WCT_SPEED:
                return ValueKind.SPEED;
            case TIME:
                return ValueKind.TIME;
            case TIME_TO_LINE:
                return ValueKind.TIME_SPAN;
            case DISTANCE_TO_LINE:
                return ValueKind.DISTANCE;
            case POSITION:
                return ValueKind.POSITION;
            default:
                return ValueKind.NIL;
        }
    }

    public static String unitSymbol(Unit unit) {
        // A null unit logs every frame of the current stack at severe level, which shows the
        // caller, and then returns the text null instead of throwing. Units without a symbol get a
        // single space.
        if (unit == null) {
            StackTraceElement[] steeleArray = Thread.currentThread().getStackTrace();
            for (StackTraceElement steele : steeleArray
                    ) {
                Logger.logSevere("Units", steele.toString());
            }
            return "null";
        } else {
            switch (unit) {
                case KN:
                    return "kt";
                case MS:
                    return "m/s";
                case KPH:
                    return "km/h";
                case MPH:
                    return "mph";
                case MMIN:
                    return "m/min";
                case M:
                    return "m";
                case NMI:
                    return "nmi";
                case TIME_LOCAL:
                    return "LOCAL";
                case TIME_UTC:
                    return "UTC";
                case MAG:
                    return "º M";
                case TRUE:
                    return "º T";
                case SECONDS:
                    return "seconds";
                case MILLISECONDS:
                    return "milliseconds";
                case LATLON:
                    return "LAT/LON";
                default:
                    return " ";
            }
        }
    }

    public static String typeLabel(DataField dataField) {
        // Gives the on-screen caption for a field; unlisted fields get a single space rather than
        // null.
        switch (dataField) {
            case HDG:
                return "HDG";
            case COG:
                return "COG";
            case WCT_DIRECTION:
                return "WATER CURRENT DIRECTION";
            case TWD:
                return "TWD";
            case SWD:
                return "SWD";
            case AWD:
                return "AWA";
            case SOG:
                return "SOG";
            case SWS:
                return "SWS";
            case TWS:
                return "TWS";
            case AWS:
                return "AWS";
            case WCT_SPEED:
                return "WATER CURRENT SPEED";
            case TIME:
                return "TIME";
            case POSITION:
                return "POSITION";
            case DISTANCE_TO_LINE:
                return "DISTANCE TO LINE (BETA)";
            case TIME_TO_LINE:
                return "TIME TO LINE (BETA)";
            default:
                return " ";
        }
    }

    /**
     * Wraps the raw coordinates in GeoPoints and returns the great-circle midpoint from
     * intermediatePoint.
     */
    public static GeoPoint midpoint(double lat1, double lng1, double lat2, double lng2) {
        return intermediatePoint(new GeoPoint(lat1, lng1), new GeoPoint(lat2, lng2));
    }

    /**
     * Same as projectPoint for raw coordinates; the distance is in metres and the bearing in
     * degrees from north.
     */
    public static GeoPoint projectFromCoords(double latitude, double longitude, double bearing, double distance) {
        return projectPoint(new GeoPoint(latitude, longitude), bearing, distance);
    }

    // Destination point from a start point, bearing and distance; longitude is wrapped to -180..180
    public static GeoPoint projectPoint(GeoPoint point, double bearing, double distanceInMetres) {
        double lat, lng;

        double lat1 = Math.toRadians(point.latitude);
        double lng1 = Math.toRadians(point.longitude);
        double brng = Math.toRadians(bearing);
        // The distance becomes km so that dividing by RADIUS_KM gives the angular distance in
        // radians; the next two lines are the spherical destination-point formulas.
        double d = distanceInMetres / 1000;

        lat = Math.asin(Math.sin(lat1) * Math.cos(d / RADIUS_KM) + Math.cos(lat1) * Math.sin(d / RADIUS_KM) * Math.cos(brng));
        lng = lng1 + Math.atan2(Math.sin(brng) * Math.sin(d / RADIUS_KM) * Math.cos(lat1), Math.cos(d / RADIUS_KM) - Math.sin(lat1) * Math.sin(lat));

        lat = Math.toDegrees(lat);
        lng = Math.toDegrees(lng);

        // Shifts longitude into -180..180: 190 gives (190 + 540) % 360 - 180 = -170.
        lng = (lng + 540) % 360 - 180;

        return new GeoPoint(lat, lng);
    }

    public static GeoPoint intermediatePoint(GeoPoint point1, GeoPoint point2) {
        double lat1 = Math.toRadians(point1.latitude);
        double lat2 = Math.toRadians(point2.latitude);
        double lng2 = Math.toRadians(point2.longitude);
        double lng1 = Math.toRadians(point1.longitude);

        // Computes the great-circle midpoint of the two points. Unlike projectPoint the longitude
        // is not wrapped, so longitudes 175 and -165 on the equator give a midpoint longitude of
        // 185.
        double deltaLongitude = lng2 - lng1;
        double Bx = Math.cos(lat2) * Math.cos(deltaLongitude);
        double By = Math.cos(lat2) * Math.sin(deltaLongitude);
        double latMid = Math.atan2(Math.sin(lat1) + Math.sin(lat2), Math.sqrt((Math.cos(lat1) + Bx) * (Math.cos(lat1) + Bx) + By * By));
        double lngMid = lng1 + Math.atan2(By, Math.cos(lat1) + Bx);

        return new GeoPoint(Math.toDegrees(latMid), Math.toDegrees(lngMid));
    }

    //Measured in Degrees
    public static double initialBearing(GeoPoint pointFrom, GeoPoint pointTo) {
        // Forward azimuth along the great circle from the first point to the second, in degrees
        // 0..360; x1 is reused to hold the longitude difference in radians. Example: heading east
        // along the equator, atan2(sin of the difference, 0) gives 90.
        double x1 = pointFrom.longitude;
        double x2 = pointTo.longitude;
        double lat1 = Math.toRadians(pointFrom.latitude);
        double lat2 = Math.toRadians(pointTo.latitude);
        x1 = Math.toRadians(x2 - x1);
        double result = Math.toDegrees(Math.atan2(Math.sin(x1) * Math.cos(lat2), Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(x1)));

        return normalizeDegrees(result);
    }

    public static double bearingBetweenPoints(com.mivetec.common.model.GeoPoint pointFrom, com.mivetec.common.model.GeoPoint pointTo) {
        // Bridges common-model points to the package GeoPoint for initialBearing.
        return initialBearing(new GeoPoint(pointFrom.getLatitude(), pointFrom.getLongitude()), new GeoPoint(pointTo.getLatitude(), pointTo.getLongitude()));
    }

    //Measured in Metres
    public static double distanceFromLine(GeoPoint pointFrom, GeoPoint pointTo, GeoPoint myPosition) {

        // Returns the shortest distance in metres from myPosition to the segment from pointFrom to
        // pointTo. d13 is the segment's bearing and d1x the bearing from pointFrom to the
        // position. If the two differ by more than 90 degrees the position lies behind the start,
        // so the distance to pointFrom is returned.
        double d13 = initialBearing(pointFrom, pointTo);
        double radian13 = Math.toRadians(d13);

        double d1x = initialBearing(pointFrom, myPosition);
        double radian1x = Math.toRadians(d1x);

        double dist13 = haversineDistance(pointFrom, myPosition);

        double t;

        // unwrapAngle puts d1x within 180 of d13 so the difference is never taken across north:
        // bearings 350 and 10 differ by 20, not 340.
        if (!(Math.abs(Math.toRadians(unwrapAngle(d13, d1x, Unit.TRUE)) - radian13) > Math.PI / 2)) {
            double t1 = Math.sin(dist13 / RADIUS);
            // t1 is the signed cross-track distance asin(sin(d/R) * sin(bearing difference)) * R,
            // in metres because RADIUS is in metres. Example: a position 1000 m away at 30 degrees
            // off the line gives about 500 m.
            t1 = Math.asin(t1 * Math.sin(radian1x - radian13)) * RADIUS;

            double dist12 = haversineDistance(pointFrom, pointTo);
            double t2 = Math.cos(dist13 / RADIUS) / Math.cos(t1 / RADIUS);
            // t2 is the along-track distance from pointFrom to the foot of the perpendicular; the
            // example above gives about 866 m.
            t2 = Math.acos(t2) * RADIUS;

            // A foot beyond pointTo means the segment's nearest point is its end, so the distance
            // to pointTo replaces the cross-track distance.
            if (t2 > dist12) {
                t = haversineDistance(pointTo, myPosition);
            } else {

                t = Math.abs(t1);
            }
        } else
            t = dist13;

        return (t);
    }


    public static double distanceBetweenPoints(com.mivetec.common.model.GeoPoint start, com.mivetec.common.model.GeoPoint end) {

        // Converts common-model points and returns their haversine distance in metres.
        return haversineDistance(new GeoPoint(
                start.getLatitude(), start.getLongitude()),
                new GeoPoint(end.getLatitude(),
                        end.getLongitude()));
    }

    /**
     * Uses the same destination formula as projectPoint with the distance in metres, but leaves
     * the longitude unwrapped.
     */
    public static GeoPoint projectPointSimple(GeoPoint point, double bearing, double distance) {
        double lat, lng;
        double lat1 = Math.toRadians(point.latitude);
        double lng1 = Math.toRadians(point.longitude);
        double brng = Math.toRadians(bearing);
        double d = distance;
        d /= 1000; // km

        lat = Math.asin(Math.sin(lat1) * Math.cos(d / RADIUS_KM) + Math.cos(lat1) * Math.sin(d / RADIUS_KM) * Math.cos(brng));
        lng = lng1 + Math.atan2(Math.sin(brng) * Math.sin(d / RADIUS_KM) * Math.cos(lat1), Math.cos(d / RADIUS_KM) - Math.sin(lat1) * Math.sin(lat));

        lat = Math.toDegrees(lat);
        lng = Math.toDegrees(lng);

        return new GeoPoint(lat, lng);
    }

    //Measured in Degrees
    public static double bearingFromLine(GeoPoint pointFrom, GeoPoint pointTo, GeoPoint myPosition) {

        // Uses the same case split as distanceFromLine, but returns the bearing in degrees from
        // myPosition to the segment's nearest point. That point is pointFrom when the position is
        // behind the start, pointTo when the foot lies past the end, and otherwise the foot of the
        // perpendicular.
        double d13 = initialBearing(pointFrom, pointTo);
        double radian13 = Math.toRadians(d13);

        double d1x = initialBearing(pointFrom, myPosition);
        double radian1x = Math.toRadians(d1x);

        double dist13 = haversineDistance(pointFrom, myPosition);

        if (Math.abs(Math.toRadians(unwrapAngle(d13, d1x, Unit.TRUE)) - radian13) > Math.PI / 2) {
            return initialBearing(myPosition, pointFrom);
        } else {
            double t1 = Math.sin(dist13 / RADIUS);
            t1 = Math.asin(t1 * Math.sin(radian1x - radian13)) * RADIUS;

            double dist12 = haversineDistance(pointFrom, pointTo);
            double t2 = Math.cos(dist13 / RADIUS) / Math.cos(t1 / RADIUS);
            t2 = Math.acos(t2) * RADIUS; // Distance to intersection

            if (t2 > dist12) {
                return initialBearing(myPosition, pointTo);
            } else {

                // Recomputes the along-track distance, the same value as t2, and projects it from
                // pointFrom along the segment's bearing to find the foot point.
                double distanceToIntersect = Math.acos(Math.cos(dist13 / RADIUS) / Math.cos(t1 / RADIUS)) * RADIUS;

                GeoPoint intersectedPoint = projectPointSimple(pointFrom, Math.toDegrees(radian13), distanceToIntersect);

                return initialBearing(myPosition, intersectedPoint);


            }
        }
    }

    /**
     * distanceFromLine for common-model points, in metres.
     */
    public static double distanceFromLinePoints(com.mivetec.common.model.GeoPoint pointFrom, com.mivetec.common.model.GeoPoint pointTo, com.mivetec.common.model.GeoPoint myPosition) {
        return distanceFromLine(new GeoPoint(pointFrom.getLatitude(), pointFrom.getLongitude()), new GeoPoint(pointTo.getLatitude(), pointTo.getLongitude()), new GeoPoint(myPosition.getLatitude(), myPosition.getLongitude()));
    }


    /**
     * calculate the distance between two lat+long pairs, in metres
     */
    public static double haversineDistance(GeoPoint point1, GeoPoint point2) {
        // Haversine formula on a sphere of radius 6371 km: a is the squared half-chord and c the
        // central angle in radians.
        Double latDistance = Math.toRadians(point2.latitude - point1.latitude);
        Double lonDistance = Math.toRadians(point2.longitude - point1.longitude);
        Double a = Math.sin(latDistance / 2) *
                Math.sin(latDistance / 2) +
                Math.cos(Math.toRadians(point1.latitude)) *
                        Math.cos(Math.toRadians(point2.latitude)) *
                        Math.sin(lonDistance / 2) *
                        Math.sin(lonDistance / 2);
        Double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        // Example: one degree of latitude gives c = 0.017453, and 6371 * 0.017453 * 1000 is about
        // 111,195 m.
        return RADIUS_KM * c * 1000.0; // km -> m
    }

    /**
     * @param decimalLatLon Lat or Lon to be convert to degrees and minutes.
     */
    public static Coordinate toDegreesMinutes(double decimalLatLon) {
        // The cast truncates toward zero, so the minutes keep the input's sign: -33.5 gives -33
        // degrees and -30 minutes, and 12.25 gives 12 and 15.
        int degrees = (int) decimalLatLon;
        double minutes = (decimalLatLon - degrees) * 60;

        return new Coordinate(degrees, minutes);
    }

    /**
     * @param degrees Degrees component of coordinate.
     * @param minutes Minutes component of coordinate.
     * @return Converted degrees and minutes into decimal representation.
     */
    public static double degMinToDecimal(int degrees, double minutes) {
        // For negative degrees the minutes are subtracted, so they are given as a positive amount:
        // (-33, 30) gives -33.5 and (12, 15) gives 12.25.
        return degrees < 0 ? degrees - (minutes / 60) : degrees + (minutes / 60);
    }

    public static double dmsToDecimal(int degrees, int minutes, double seconds) {
        // minutes / 60.0 forces floating division on the int minutes, and negative degrees
        // subtract both parts, so (-12, 30, 36) gives -12.51.
        return degrees < 0 ? degrees - (minutes / 60.0) - (seconds / 3600) : degrees + (minutes / 60.0) + (seconds / 3600);
    }

    /**
     * Makes sure degrees are between 0 and 360.
     *
     * @param degrees Degrees to be normalized.
     * @return Normalized degrees value.
     */
    public static double normalizeDegrees(double degrees) {
        // Adding 3600 lifts negative inputs above zero before the remainder, because Java's %
        // keeps the dividend's sign: -30 gives 3570 % 360 = 330, and 725 gives 5. Results lie in
        // 0..360 only for inputs of -3600 or more.
        return (degrees + 3600) % 360;
    }

    public static int normalizeDegreesInt(int degrees) {
        // Integer form of normalizeDegrees with the same -3600 lower bound.
        return (degrees + 3600) % 360;
    }

    public static double convertUnits(Unit from, Unit to, double value) {
        // -999 tells convertDeclination to use the shared static declination rather than a
        // DataStore index.
        return convertUnitsAtIndex(-999, from, to, value);
    }

    public static double convertUnitsAtIndex(int indexFrom, Unit from, Unit to, double value) {
        // Routing uses the source unit only: speeds first, then MAG/TRUE, then distances. Anything
        // else, time units included, logs and returns -999.9, while equal units return the value
        // unchanged even when no converter exists for them.
        if (from != to) {
            if (isSpeedUnit(from)) {
                return convertSpeed(from, to, value);
            } else {
                if (from == Unit.MAG || from == Unit.TRUE) {
                    return UnitConversion.convertDeclination(indexFrom, from, to, value);
                }
                if (isDistanceUnit(from)) {
                    return UnitConversion.convertDistance(from, to, value);
                } else {
                    Logger.logSevere("Units", "Unknown Unit Calculation from " + UnitConversion.unitSymbol(from) + " to " + UnitConversion.unitSymbol(to));
                    return -999.9;
                }
            }
        }
        return value;
    }

    // Shifts a direction so it lies within 180 degrees of the reference; speed values are returned unchanged.
    public static double unwrapAngle(double reference, double angle, Unit unit) {
        // Any non-speed unit is treated as angular. Example with reference 350: angle 10 gives a
        // difference of -340 and becomes 370; with reference 10, angle 350 gives a difference of
        // 340 and becomes -10.
        if (!isSpeedUnit(unit)) {
            double difference = (angle + 360.0) % 360.0 - reference;
            if (Math.abs(difference) < 180.0) {
                angle = reference + difference;
            } else if (difference > 0.0) {
                angle = reference - (360.0 - Math.abs(difference));
            } else {
                angle = reference + (360.0 - Math.abs(difference));
            }
        }
        return angle;
    }

    // Gets the number of milliseconds since the epoch you should provide UTC or local time to convert.
    public static long convertTime(Unit from, Unit to, long timeInMs) {
        if (from != to) {
            // The offset is the default zone's offset at the current moment, not at timeInMs, so a
            // time across a daylight-saving change shifts by the present offset. Example: with an
            // offset of 3,600,000, UTC 0 becomes local 3,600,000 and back; unsupported units give
            // 0.
            long tzOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
            switch (from) {
                case TIME_LOCAL:
                    switch (to) {
                        case TIME_UTC:
                            timeInMs = timeInMs - tzOffset;
                            break;
                        case TIME_LOCAL:
                            break;
                        default:
                            Logger.logSevere("Units", "Unknown Time Conversion from local");
                            timeInMs = 0;
                            break;
                    }
                    break;
                case TIME_UTC:
                    switch (to) {
                        case TIME_UTC:
                            break;
                        case TIME_LOCAL:
                            timeInMs = timeInMs + tzOffset;
                            break;
                        default:
                            Logger.logSevere("Units", "Unknown Time Conversion from UTC");
                            timeInMs = 0;
                            break;
                    }
                    break;
                default:
                    Logger.logSevere("Units", "Unknown Time Conversion");
                    timeInMs = 0;
                    break;
            }

        }
        return timeInMs;
    }

    /**
     * Earth's mean radius as an int in metres, and RADIUS_KM divides exactly to 6371. The line
     * methods pair RADIUS with metre distances, while the projection methods pair RADIUS_KM with
     * km.
     */
    private static final int RADIUS = 6371000;//Earth radius in meters
    private static final int RADIUS_KM = RADIUS / 1000;//Earth radius in km
}
