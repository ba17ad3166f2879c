/*
 * Computes the great-circle distance in meters between two points given in degrees, longitude
 * before latitude, with the haversine formula; e.g. one degree of longitude on the equator gives
 * about 111,319 m.
 */
package com.mivibex.utility.tool;

// CALC DISTANCE TOOL
public class DoLbs {
    // get distance by meters
    public static double distance(double long1, double lat1, double long2,
                                  double lat2) {
        double a, b, R;
        R = 6378137; // earth radius (m)
        lat1 = lat1 * Math.PI / 180.0;
        lat2 = lat2 * Math.PI / 180.0;
        a = lat1 - lat2;
        b = (long1 - long2) * Math.PI / 180.0;
        double sb2 = Math.sin(b / 2);
        double sa2 = Math.sin(a / 2);
        return 2 * R * Math.asin(Math.sqrt(sa2 * sa2 + Math.cos(lat1)
                * Math.cos(lat2) * sb2 * sb2));
    }
}
